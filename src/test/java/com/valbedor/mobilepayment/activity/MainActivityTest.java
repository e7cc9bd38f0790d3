/*
 * Runs the payment MainActivity with the order Intents built by PayStart against servers.pay.
 * start builds and sets up the activity with an order, and control waits for the activity it
 * starts next, which must be PayActivity. The tests leave that control through
 * PayStart.leaveControl and read the shown result and the code from Utils.getResultInfo. An unpaid
 * order answers 3002, an order set paid answers 0000 with its order info, and failures while
 * starting end with 1001, 9810 or 9801.
 */
package com.valbedor.mobilepayment.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.unionpay.uppay.PayActivity;
import com.valbedor.mobilepayment.global.CPGlobalInfo;
import com.valbedor.mobilepayment.global.ResultInfo;
import com.valbedor.mobilepayment.utils.Utils;
import com.valletix.student.Pad;
import com.valletix.student.PayStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private static MainActivity start(Intent order) {
        return Robolectric.buildActivity(MainActivity.class, order).setup().get();
    }

    private static Intent control() {
        // The one-element array lets the lambda keep the Intent it took, because a captured local
        // can't be reassigned. The first non-null result from Pad.nextStarted is the one returned.
        Intent[] started = new Intent[1];
        Pad.waitUntil("the UnionPay control", () -> (started[0] = Pad.nextStarted()) != null);
        return started[0];
    }

    @Test
    public void aKnownMerchantsOrderGetsItsTnToTheControlAndTheQueryAnswersUnpaid() throws Exception {
        MainActivity main = start(PayStart.order(PayStart.MERCHANT, "PAD-0001"));
        Intent control = control();
        assertEquals(PayActivity.class.getName(), control.getComponent().getClassName());
        // The tn the activity obtained is kept in CPGlobalInfo.TN and passed to the control as its
        // tn extra; only its first eight characters are checked against a fixed prefix.
        assertTrue(CPGlobalInfo.TN.startsWith("20261218"));
        assertEquals(CPGlobalInfo.TN, control.getStringExtra("tn"));
        assertEquals("正在支付", MainActivity.statusText.getText().toString());

        // Without the order set paid, leaving the control ends in the unpaid text with code 3002,
        // and the activity finishes.
        PayStart.leaveControl(main, control);
        assertEquals("商户签名失败，订单未支付", PayStart.tapResult());
        assertEquals("3002", Utils.getResultInfo().getRespCode());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anOrderSetPaidAnswers0000AndItsOrderInfo() throws Exception {
        MainActivity main = start(PayStart.order(PayStart.MERCHANT, "PAD-0001"));
        Intent control = control();
        // Marking the merchant's order paid on the server before the control is left turns the
        // answer into 0000. The order info JSON must then name the order and the status paid.
        servers.pay.setPaid(PayStart.MERCHANT, PayStart.ORDER);

        PayStart.leaveControl(main, control);
        assertEquals("支付成功！", PayStart.tapResult());
        assertEquals("0000", Utils.getResultInfo().getRespCode());
        assertTrue(ResultInfo.getOrderInfo().contains("\"merOrderNo\":\"" + PayStart.ORDER + "\""));
        assertTrue(ResultInfo.getOrderInfo().contains("\"status\":\"paid\""));
    }

    @Test
    public void initFailuresEndThePaymentWithTheirCode() {
        // Each start in this test builds a fresh activity, and only the latest result is read
        // after it. An unregistered merchant number ends with 1001.
        start(PayStart.order("800310000000999", "PAD-0001"));
        assertEquals("初始化失败，商户800310000000999未注册", PayStart.tapResult());
        assertEquals("1001", Utils.getResultInfo().getRespCode());

        // the merchant's config file hash was made for PAD-0001
        start(PayStart.order(PayStart.MERCHANT, "PAD-0002"));
        assertEquals("配置文件验证失败", PayStart.tapResult());
        assertEquals("9810", Utils.getResultInfo().getRespCode());

        // nothing answers on that port
        start(PayStart.order(PayStart.MERCHANT, "PAD-0001").putExtra("httpURL", "https://pay.school.example:9"));
        assertEquals("网络连接超时", PayStart.tapResult());
        assertEquals("9801", Utils.getResultInfo().getRespCode());
    }
}

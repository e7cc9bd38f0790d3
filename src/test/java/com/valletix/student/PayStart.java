package com.valletix.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.valbedor.mobilepayment.activity.MainActivity;
import com.valbedor.mobilepayment.global.ResultInfo;
import com.valbedor.mobilepayment.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.StandInServers;

/**
 * The host app's part of a payment: starts the payment plug-in's MainActivity with an order of
 * stubs/data/pay.json, against the stand-in pay server, leaves the UnionPay control as a user
 * does, taps the result, and prints what happens. Run by build/pay.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class PayStart {
    public static final String MERCHANT = "800310000000001";
    public static final String ORDER = "20261218000001";

    /** The order the host starts the plug-in with, on the pad with the physical number given. */
    public static Intent order(String merchantId, String terminalPhysicalNo) {
        String info = "{\"merId\":\"" + merchantId + "\",\"merOrderNo\":\"" + ORDER
                + "\",\"merDate\":\"20261218\",\"amount\":\"1200\"}";
        return new Intent().setClassName("com.valletix.student", MainActivity.class.getName())
                .putExtra("merchantId", merchantId).putExtra("merOrderNo", ORDER).putExtra("tranDate", "20261218")
                .putExtra("orderInfo", Base64.getEncoder().encodeToString(info.getBytes(StandardCharsets.UTF_8)))
                .putExtra("terminalModel", Build.MODEL).putExtra("terminalOs", "Android " + Build.VERSION.RELEASE)
                .putExtra("terminalPhysicalNo", terminalPhysicalNo).putExtra("httpURL", "https://pay.school.example");
    }

    /** The user leaves the UnionPay control; its answer goes back to the plug-in. */
    public static Activity leaveControl(Activity main, Intent control) throws ClassNotFoundException {
        Activity pay = Pad.open(control);
        pay.onBackPressed();
        shadowOf(main).receiveResult(control, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        return pay;
    }

    /** Waits for the plug-in's result dialog and taps it as the user does; returns its message. */
    public static String tapResult() {
        AlertDialog[] shown = new AlertDialog[1];
        Pad.waitUntil("the result", () -> {
            shown[0] = ShadowAlertDialog.getLatestAlertDialog();
            return shown[0] != null && shown[0].isShowing() && !(shown[0] instanceof ProgressDialog);
        });
        String message = shadowOf(shown[0]).getMessage().toString();
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pad.waitUntil("the tap", () -> !shown[0].isShowing());
        return message;
    }

    @Test
    public void pay() throws Exception {
        StandInServers.start();
        System.out.println("Order " + ORDER + " of merchant " + MERCHANT + ", pad PAD-0001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, order(MERCHANT, "PAD-0001")).setup().get();
        String[] status = {""};
        Intent[] control = new Intent[1];
        Pad.waitUntil("the UnionPay control", () -> {
            if (!status[0].equals(MainActivity.statusText.getText().toString())) {
                status[0] = MainActivity.statusText.getText().toString();
                System.out.println("Plug-in: " + status[0]);
            }
            return (control[0] = Pad.nextStarted()) != null;
        });
        Activity pay = leaveControl(main, control[0]);
        System.out.println("UnionPay control: " + String.join(" ", Pad.visibleTexts(pay)).replace('\n', ' '));
        System.out.println("The user leaves it: pay_result=" + shadowOf(pay).getResultIntent().getStringExtra("pay_result"));
        System.out.println("Plug-in: " + MainActivity.statusText.getText());
        System.out.println("Result dialog: " + tapResult());
        ResultInfo result = Utils.getResultInfo();
        System.out.println("Result to the host: " + result.getRespCode() + " " + result.getRespDesc()
                + ", orderInfo \"" + ResultInfo.getOrderInfo() + "\"");
    }
}

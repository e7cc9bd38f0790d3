package com.valletix.student.ui.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalrorix.commonlib.dialog.DialogUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    private static final int[] KEYS = {R.id.bt_key0, R.id.bt_key1, R.id.bt_key2, R.id.bt_key3, R.id.bt_key4,
            R.id.bt_key5, R.id.bt_key6, R.id.bt_key7, R.id.bt_key8, R.id.bt_key9};
    private static final int[] HOLDERS = {R.id.tv_holder1, R.id.tv_holder2, R.id.tv_holder3, R.id.tv_holder4,
            R.id.tv_holder5};

    private InviteActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
        activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private String holders() {
        StringBuilder shown = new StringBuilder();
        for (int id : HOLDERS) {
            shown.append(((TextView) activity.findViewById(id)).getText());
        }
        return shown.toString();
    }

    @Test
    public void digitsFillTheHoldersInOrderAndTheDeleteKeysEmptyThem() {
        String empty = activity.getString(R.string.invite_key_placeholder);
        type("042");
        assertEquals("042" + empty + empty, holders());

        type("176");
        assertEquals("a sixth digit is ignored", "04217", holders());

        activity.findViewById(R.id.bt_delete_item).performClick();
        assertEquals("0421" + empty, holders());

        activity.findViewById(R.id.bt_delete_all).performClick();
        assertEquals(empty + empty + empty + empty + empty, holders());
    }

    @Test
    public void anUnknownCodeToastsTheServersMessageAndClosesTheLoadingDialog() {
        type("99999");
        Pad.waitUntil("the server's answer", () -> ShadowToast.getLatestToast() != null);

        assertEquals("邀请码99999无效，请核对后重新输入", ShadowToast.getTextOfLatestToast());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertNull("the loading dialog is gone", fragment instanceof DialogUtil.LoadingDialog ? fragment : null);
        }
    }
}

/*
 * Robolectric tests of the invite keypad: digits filling the five holders, the delete keys, and
 * the server's answers to a typed code. The answers range from an unknown code to a pad already
 * registered, which goes straight to the classroom. type is shared with FigureActivityTest, and
 * identity gives the id a test registers on the server for this pad.
 */
package com.valletix.student.ui.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.util.DeviceUuidFactory;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.valletix.student.Pad;
import com.valletix.student.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    /**
     * Indexed by digit, so KEYS[3] is the 3 key; type relies on this.
     */
    private static final int[] KEYS = {R.id.bt_key0, R.id.bt_key1, R.id.bt_key2, R.id.bt_key3, R.id.bt_key4,
            R.id.bt_key5, R.id.bt_key6, R.id.bt_key7, R.id.bt_key8, R.id.bt_key9};
    private static final int[] HOLDERS = {R.id.tv_holder1, R.id.tv_holder2, R.id.tv_holder3, R.id.tv_holder4,
            R.id.tv_holder5};

    private StandInServers servers;
    private InviteActivity activity;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
        activity = Pad.open(new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class));
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /** Taps the digits on the keypad. */
    static void type(InviteActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into its index, e.g. '4' - '0' = 4. Any other
            // character falls outside KEYS and throws ArrayIndexOutOfBoundsException.
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /** This pad's identity, as the app sends it. */
    static String identity() {
        return new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
    }

    private String holders() {
        // Concatenates the five holder texts, so an empty holder contributes the placeholder
        // string.
        StringBuilder shown = new StringBuilder();
        for (int id : HOLDERS) {
            shown.append(((TextView) activity.findViewById(id)).getText());
        }
        return shown.toString();
    }

    @Test
    public void digitsFillTheHoldersInOrderAndTheDeleteKeysEmptyThem() {
        String empty = activity.getString(R.string.invite_key_placeholder);
        type(activity, "042");
        assertEquals("042" + empty + empty, holders());

        type(activity, "176");
        // Only 1 and 7 fit after 042; the 6 would be a sixth digit and is dropped.
        assertEquals("a sixth digit is ignored", "04217", holders());

        activity.findViewById(R.id.bt_delete_item).performClick();
        // Delete removes the last digit and puts the placeholder back in its holder.
        assertEquals("0421" + empty, holders());

        activity.findViewById(R.id.bt_delete_all).performClick();
        assertEquals(empty + empty + empty + empty + empty, holders());
    }

    @Test
    public void anUnknownCodeToastsTheServersMessageAndClosesTheLoadingDialog() {
        type(activity, "99999");
        Pad.waitUntil("the server's answer", () -> ShadowToast.getLatestToast() != null);

        assertEquals("邀请码99999无效，请核对后重新输入", ShadowToast.getTextOfLatestToast());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A LoadingDialog still among the fragments fails the check; other fragments map to
            // null and pass.
            assertNull("the loading dialog is gone", fragment instanceof DialogUtil.LoadingDialog ? fragment : null);
        }
    }

    @Test
    public void aFullClassToastsTheServersDescription() {
        // Another pad's registration fills class 31415, so the code is refused with the server's
        // description.
        servers.school.register("31415", "another-pad", "小狗");
        type(activity, "31415");
        Pad.waitUntil("the server's answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("班级人数已满", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisteredIdentityEntersTheClassroomDirectly() throws Exception {
        // Registering this pad's own identity for 20481 first means the code skips the figure
        // screen. The classroom then gets isInvite and welcomes the registered figure.
        servers.school.register("20481", identity(), "小鹿");
        type(activity, "20481");
        Pad.waitUntil("the classroom to open", () -> Pad.nextStartedPeek() != null);

        WangXiaoActivity classroom = Pad.openNext();
        assertTrue(classroom.getIntent().getBooleanExtra("isInvite", false));
        Pad.waitUntil("the classroom's welcome", () -> classroom.welcome != null);
        assertEquals("小鹿", classroom.welcome.name);
    }
}

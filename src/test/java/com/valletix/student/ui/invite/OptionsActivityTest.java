/*
 * Drives the options screen in Robolectric. It opens the screen from a figure intent, taps cells
 * of its grid, and answers the confirm dialog: first with cancel, then with confirm. It then
 * checks that the classroom activity opens with the welcome of the figure that was confirmed, and
 * that the options screen finishes. Each test starts and resets StandInServers first, and
 * Pad.endProcess runs after it.
 */
package com.valletix.student.ui.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.valletix.student.Pad;
import com.valletix.student.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resetting before every test means each one starts from the same server state, whatever
        // an earlier test logged in or changed.
        StandInServers.start().reset();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /**
     * The looper is idled first so that a dialog fragment shown by the last click is attached.
     * Returns the dialog of the first JalrorixNiceDialog among the fragments, or null when none is
     * attached, which is how the cancel check below sees the dialog gone.
     */
    private static Dialog confirmDialog(OptionsActivity options) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : options.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof JalrorixNiceDialog) {
                return ((JalrorixNiceDialog) fragment).getDialog();
            }
        }
        return null;
    }

    /**
     * Idles the looper so that a rebind posted by a click is drawn before tvLogin is read. The
     * position is a child index, so only cells that are laid out can be read.
     */
    private static String state(RecyclerView grid, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) grid.getChildAt(position).findViewById(R.id.tvLogin)).getText().toString();
    }

    @Test
    public void cancelUnselectsAndConfirmRegistersTheFigureAndEnters() throws Exception {
        // The figure intent of FigureActivityTest is aimed at OptionsActivity with setClass, so it
        // keeps that test's extras.
        OptionsActivity options = Pad.open(FigureActivityTest.figureIntent("20481")
                .setClass(RuntimeEnvironment.getApplication(), OptionsActivity.class));
        RecyclerView grid = options.findViewById(R.id.rv_header);
        assertEquals(4, grid.getAdapter().getItemCount());

        // Selecting a cell marks it and asks for confirmation. Cancel clears the mark back to the
        // prompt and dismisses the dialog.
        grid.getChildAt(0).performClick();
        assertEquals("已选中", state(grid, 0));
        Dialog dialog = confirmDialog(options);
        assertEquals("确认以小熊身份开始上课吗？", ((TextView) dialog.findViewById(R.id.tv_tip)).getText().toString());
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertEquals("请选择", state(grid, 0));
        assertNull(confirmDialog(options));

        grid.getChildAt(1).performClick();
        confirmDialog(options).findViewById(R.id.bt_confirm).performClick();
        Pad.waitUntil("the classroom to open", () -> Pad.nextStartedPeek() != null);
        WangXiaoActivity classroom = Pad.openNext();
        Pad.waitUntil("the classroom's welcome", () -> classroom.welcome != null);
        // The name is that of the second cell, the one confirmed, not the first one that was
        // cancelled.
        assertEquals("小兔", classroom.welcome.name);
        assertTrue(options.isFinishing());
    }
}

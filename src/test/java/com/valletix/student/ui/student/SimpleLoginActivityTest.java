/*
 * Tests the student picker that comes before a lesson. Its grid shows the class's students with a
 * login state, and a confirmed pick logs that student in on the school server and opens the lesson
 * screen. Login and logout messages sent to the pad lock and unlock rows, and a student locked
 * after being picked is refused at confirmation. Its helpers open the picker from the logged-out
 * home or straight from a schedule, and find a student's cell by name, for LessonStartActivityTest
 * too.
 */
package com.valletix.student.ui.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.util.FileUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class SimpleLoginActivityTest {
    /**
     * Kept so that tests can set up and read the school server's login state.
     */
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

    /** The logged-out home of a pad assigned class 501; a tap on today's lesson opens the student pick. */
    static SimpleLoginActivity openPickerFromHome() throws Exception {
        // With class 501 in the classIds cache, the logged-out home shows that class's lesson. Its
        // first card opens the picker, which is returned only once 李小红 is listed.
        FileUtil.StringToFile("[\"501\"]", FileUtil.getCachedFile(RuntimeEnvironment.getApplication(), "classIds"),
                "utf-8");
        TodaySchedulesActivity home = TodaySchedulesActivityTest.openHome();
        TodaySchedulesActivityTest.waitForText(home, "Unit 2 Colours");
        RecyclerView cards = home.findViewById(R.id.discreteScrollView);
        cards.getChildAt(0).findViewById(R.id.cardView).performClick();
        SimpleLoginActivity picker = Pad.openNext();
        TodaySchedulesActivityTest.waitForText(picker, "李小红");
        return picker;
    }

    /** The student pick of a lesson, as the home or the calendar opens it. */
    static SimpleLoginActivity openPicker(long classId, long scheduleId) throws Exception {
        // Only the class and schedule ids are set; every other field keeps its default.
        VsCacheEntity schedule = new VsCacheEntity();
        schedule.vs_class_id = classId;
        schedule.schedule_id = scheduleId;
        SimpleLoginActivity picker = Pad.open(new Intent(RuntimeEnvironment.getApplication(), SimpleLoginActivity.class)
                .putExtra("schedule", schedule));
        RecyclerView grid = picker.findViewById(R.id.userList);
        Pad.waitUntil("the class's students", () -> grid.getChildCount() > 0);
        return picker;
    }

    /** The grid cell of the student of that name. */
    static View cell(SimpleLoginActivity picker, String name) {
        RecyclerView grid = picker.findViewById(R.id.userList);
        // Only cells that are laid out are searched. An unknown name fails the test with that name
        // in the message.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                return cell;
            }
        }
        throw new AssertionError("no student " + name);
    }

    static String state(SimpleLoginActivity picker, String name) {
        return ((TextView) cell(picker, name).findViewById(R.id.tvLogin)).getText().toString();
    }

    @Test
    public void aConfirmedStudentIsLoggedInAndTheLessonScreenOpens() throws Exception {
        SimpleLoginActivity picker = openPickerFromHome();
        // The header shows the class name with its id.
        assertTrue(Pad.visibleTexts(picker).contains("三年级英语A班（班级ID：501）"));
        assertEquals("未登录", state(picker, "王小明"));

        // Tapping ivUserBg marks the student as selected and raises the dialog, whose right button
        // confirms.
        cell(picker, "李小红").findViewById(R.id.ivUserBg).performClick();
        assertEquals("已选中", state(picker, "李小红"));
        TodaySchedulesActivityTest.tapDialog(picker, R.id.bt_dialog_right);
        Pad.waitUntil("the lesson screen", () -> Pad.nextStartedPeek() != null);

        Intent lesson = Pad.nextStarted();
        assertEquals(LessonStartActivity.class.getName(), lesson.getComponent().getClassName());
        // The lesson screen receives the picked student 1002, schedule 50102 and the class's two
        // students.
        assertEquals("1002", ((User) lesson.getSerializableExtra("user")).user_id);
        assertEquals(50102, ((VsCacheEntity) lesson.getParcelableExtra("schedule")).schedule_id);
        assertEquals(2, ((List<?>) lesson.getSerializableExtra("user_list")).size());
        // The school server now counts 1002 as logged in, and the picker is finishing.
        assertTrue(servers.school.home.loggedIn().contains("1002"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void anotherPadsLoginAndLogoutLockAndUnlockARowAndALockedStudentIsRefused() throws Exception {
        // Logging 1002 in on the server before the picker opens makes that row show as logged in,
        // with its mask visible.
        servers.school.lessons.logIn("1002");
        SimpleLoginActivity picker = openPickerFromHome();
        assertEquals("已登录", state(picker, "李小红"));
        assertEquals(View.VISIBLE, cell(picker, "李小红").findViewById(R.id.mask).getVisibility());

        // A logout message for 1002 sent to the pad unlocks the row again, with no reload of the
        // picker.
        TodaySchedulesActivityTest.sendToPad("{\"type\":\"logout\",\"data\":{\"userId\":\"1002\"}}");
        Pad.waitUntil("李小红 unlocked", () -> state(picker, "李小红").equals("未登录"));

        // 王小明 is selected first, and the login message for 1001 arrives before the pick is
        // confirmed.
        cell(picker, "王小明").findViewById(R.id.ivUserBg).performClick();
        TodaySchedulesActivityTest.sendToPad("{\"type\":\"login\",\"data\":{\"userId\":\"1001\"}}");
        Pad.waitUntil("王小明 locked", () -> state(picker, "王小明").equals("已登录"));
        TodaySchedulesActivityTest.tapDialog(picker, R.id.bt_dialog_right);

        // Confirming a student locked since the selection is refused with a toast: no screen
        // starts, and the server never logs 1001 in.
        assertEquals("该用户已被锁定", ShadowToast.getTextOfLatestToast());
        assertNull(Pad.nextStartedPeek());
        assertFalse(servers.school.home.loggedIn().contains("1001"));
    }
}

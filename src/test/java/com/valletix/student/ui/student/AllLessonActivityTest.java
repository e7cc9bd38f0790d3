/*
 * Pages a student's lesson calendar week by week and opens a lesson from it, in two cases. In the
 * first, a logged-in student reaches the lesson screen with their user, the class's user list and
 * the schedule. In the second, a logged-out pad with class 501 written to its classIds cache
 * reaches the student picker instead. Both reach the calendar through the home screen helpers of
 * TodaySchedulesActivityTest, and each paging step waits for a lesson name or for the empty-day
 * view before the next tap.
 */
package com.valletix.student.ui.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

import java.util.List;

import standin.StandInServers;

/**
 * A 1024 by 768 dp landscape mdpi screen, so the tablet layouts with these view ids are inflated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AllLessonActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /**
     * The calendar is opened from the home's iv_all_bg button, and Pad.openNext hands back the
     * activity that this click started.
     */
    private static AllLessonActivity openCalendar(TodaySchedulesActivity home) throws ClassNotFoundException {
        home.findViewById(R.id.iv_all_bg).performClick();
        return Pad.openNext();
    }

    /** Taps the arrow or today button, and waits for the week's lessons. */
    private static void tap(AllLessonActivity calendar, int button, String shown) {
        calendar.findViewById(button).performClick();
        // A null name means the week is expected to have no lessons, so the wait is for
        // gp_no_lesson to become visible instead of for a text.
        if (shown != null) {
            TodaySchedulesActivityTest.waitForText(calendar, shown);
        } else {
            Pad.waitUntil("an empty day", () -> calendar.findViewById(R.id.gp_no_lesson).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Only the first laid-out row is used. The click goes to its iv_op_bg button, not to the row
     * itself.
     */
    private static void tapFirstLesson(AllLessonActivity calendar) {
        RecyclerView list = calendar.findViewById(R.id.rl_lesson);
        list.getChildAt(0).findViewById(R.id.iv_op_bg).performClick();
    }

    @Test
    public void aStudentPagesWeeksOfTheirScheduleAndALessonOpensWithItsMembers() throws Exception {
        TodaySchedulesActivity home = TodaySchedulesActivityTest.logIn(TodaySchedulesActivityTest.openHome(),
                "13800000001", "xiaoming1");
        AllLessonActivity calendar = openCalendar(home);
        TodaySchedulesActivityTest.waitForText(calendar, "两位数乘法");
        assertTrue(Pad.visibleTexts(calendar).contains("Unit 2 Colours"));
        // The today button is disabled while the current week is already shown.
        assertFalse("today is shown already", calendar.findViewById(R.id.tv_today).isEnabled());

        // From the current week, one step right shows Unit 3 and hides Unit 2. Two steps left
        // reach the week of Unit 1, a past lesson with a replay. Today then jumps straight back to
        // the starting week.
        tap(calendar, R.id.iv_right, "Unit 3 Animals");
        assertFalse(Pad.visibleTexts(calendar).contains("Unit 2 Colours"));
        tap(calendar, R.id.iv_left, "Unit 2 Colours");
        tap(calendar, R.id.iv_left, "Unit 1 Hello");
        assertTrue("a past lesson offers its replay", Pad.visibleTexts(calendar).contains("课程回放"));
        tap(calendar, R.id.tv_today, "两位数乘法");

        tapFirstLesson(calendar);
        Pad.waitUntil("the lesson screen", () -> Pad.nextStartedPeek() != null);
        Intent lesson = Pad.nextStarted();
        assertEquals("com.valletix.student.ui.student.LessonStartActivity", lesson.getComponent().getClassName());
        // The intent carries the logged-in user 1001, the two students of the class and the
        // schedule of class 501.
        assertEquals("1001", ((User) lesson.getSerializableExtra("user")).user_id);
        assertEquals(2, ((List<?>) lesson.getSerializableExtra("user_list")).size());
        assertEquals(501, ((VsCacheEntity) lesson.getParcelableExtra("schedule")).vs_class_id);
    }

    @Test
    public void aLoggedOutPadPagesWeeksOfItsCachedLessonsAndALessonOpensTheStudentPicker() throws Exception {
        // Writing class 501 into the classIds cache file before the home opens is what gives the
        // logged-out pad lessons to show.
        FileUtil.StringToFile("[\"501\"]", FileUtil.getCachedFile(RuntimeEnvironment.getApplication(), "classIds"),
                "utf-8");
        TodaySchedulesActivity home = TodaySchedulesActivityTest.openHome();
        TodaySchedulesActivityTest.waitForText(home, "Unit 2 Colours");
        AllLessonActivity calendar = openCalendar(home);
        TodaySchedulesActivityTest.waitForText(calendar, "Unit 2 Colours");

        tap(calendar, R.id.iv_right, "Unit 3 Animals");
        tap(calendar, R.id.iv_right, "Unit 4 Food");
        tap(calendar, R.id.tv_today, "Unit 2 Colours");
        // Going one week left of today shows no lessons, unlike the logged-in case, where the week
        // before held Unit 1.
        tap(calendar, R.id.iv_left, null);

        tap(calendar, R.id.tv_today, "Unit 2 Colours");
        tapFirstLesson(calendar);
        // With no one logged in, the lesson opens the student picker for schedule 50102 rather
        // than the lesson screen.
        Intent picker = Pad.nextStarted();
        assertEquals("com.valletix.student.ui.student.SimpleLoginActivity", picker.getComponent().getClassName());
        assertEquals(50102, ((VsCacheEntity) picker.getParcelableExtra("schedule")).schedule_id);
    }
}

/*
 * Opens the lesson screen the way a pad user does: pick a student in SimpleLoginActivity and
 * confirm the dialog. It then checks what that screen shows and starts, by lesson timing. An ended
 * lesson offers its replay from a cached video file; a later one refuses entry and leaves out the
 * after-class homework menus; one running now starts the classroom by itself; and the pager
 * buttons move between lessons. Some tests set the local time with
 * ScheduleControllerTest.localTime, and tearDown puts the default time zone back after
 * Pad.endProcess.
 */
package com.valletix.student.ui.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrorix.videocache.VideoCache;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.valletix.student.Pad;
import com.valletix.student.cache.ScheduleControllerTest;
import com.valletix.student.R;
import com.valletix.student.model.LessonMenu;
import com.valletix.student.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class LessonStartActivityTest {
    /**
     * The default zone when the test instance is created, restored after every test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
        TimeZone.setDefault(zone);
    }

    /** Picks the student for the lesson and confirms: the lesson screen with its pager filled. */
    static LessonStartActivity openLesson(long classId, long scheduleId, String student) throws Exception {
        // The cell's ivUserBg selects the student, and the right dialog button confirms the
        // choice.
        SimpleLoginActivity picker = SimpleLoginActivityTest.openPicker(classId, scheduleId);
        SimpleLoginActivityTest.cell(picker, student).findViewById(R.id.ivUserBg).performClick();
        TodaySchedulesActivityTest.tapDialog(picker, R.id.bt_dialog_right);
        Pad.waitUntil("the lesson screen", () -> Pad.nextStartedPeek() != null);
        LessonStartActivity lesson = Pad.openNext();
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        // The lesson screen is returned only once its pager holds at least one page.
        Pad.waitUntil("the class's lessons", () -> pager.getChildCount() > 0);
        return lesson;
    }

    /** The pager's page of that lesson. */
    public static View page(LessonStartActivity lesson, String name) {
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        // Pages bind after the class's lessons arrive, so the search is retried until a child
        // carries that name. The loop after it then returns the first such child. Only pages that
        // are the pager's children at that moment count.
        Pad.waitUntil(name + "'s page", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (text(pager.getChildAt(i), R.id.tvLessonName).equals(name)) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.tvLessonName).equals(name)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id that the image's drawable was created from, or 0 when the image has no
     * drawable.
     */
    static int imageOf(LessonStartActivity lesson, int id) {
        // None yet while the list is bound anew.
        android.graphics.drawable.Drawable image = ((ImageView) lesson.findViewById(id)).getDrawable();
        return image == null ? 0 : shadowOf(image).getCreatedFromResId();
    }

    @Test
    public void anEndedLessonShowsItsScoreAndPagesAndEntersItsReplayFromTheCachedVideo() throws Exception {
        String video = "https://school.example/media/en-u1.mp4?fmt=mp4";
        // A one-byte file at the name VideoCache gives this URL counts as a cached copy, which is
        // what sends the replay to this URL.
        File cached = new File(VideoCache.getCacheDir(RuntimeEnvironment.getApplication()), VideoCache.getFileName(video));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        LessonStartActivity lesson = openLesson(501, 50101, "王小明");
        ViewPager pager = lesson.findViewById(R.id.viewPager);
        View ended = page(lesson, "Unit 1 Hello");
        // The pager opens on the picked lesson, which is also its first page.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("观看回放", text(ended, R.id.tvStartLesson));
        assertEquals("+5学分", text(ended, R.id.tvLessonDuration));
        List<String> texts = Pad.visibleTexts(lesson);
        assertTrue(texts.contains("王小明") && texts.contains("李小红"));
        // The wait ends once the after-class prepare icon shows its error image. By then the
        // before-class icon has been set as well.
        Pad.waitUntil("the homework icons", () -> imageOf(lesson, R.id.ivAfterPrepare) == R.drawable.stu_lesson_prepare_error);
        assertEquals("homework before class done", R.drawable.stu_lesson_prepare, imageOf(lesson, R.id.ivBeforePrepare));

        // Left on page 0 stays at 0. Two steps right reach page 2, the not-yet-started Unit 3, and
        // two steps left come back to page 0.
        lesson.findViewById(R.id.ivLeft).performClick();
        assertEquals(0, pager.getCurrentItem());
        lesson.findViewById(R.id.ivRight).performClick();
        lesson.findViewById(R.id.ivRight).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("未开始", text(page(lesson, "Unit 3 Animals"), R.id.tvStartLesson));
        lesson.findViewById(R.id.ivLeft).performClick();
        lesson.findViewById(R.id.ivLeft).performClick();
        assertEquals(0, pager.getCurrentItem());

        ended.findViewById(R.id.ivStartLesson).performClick();
        Pad.waitUntil("the replay", () -> Pad.nextStartedPeek() != null);
        Intent replay = Pad.nextStarted();
        assertEquals(ReviewActivity.class.getName(), replay.getComponent().getClassName());
        // The classroom test below gets a URL with vga=HD appended; the replay keeps the bare URL
        // that the cached file was named from.
        assertEquals("the cached file's URL, not the HD stream", video, replay.getStringExtra("video_url"));
        // The replay's data extra is JSON that carries the review_video command.
        assertTrue(replay.getStringExtra("data").contains("\"command\":\"review_video\""));
    }

    @Test
    public void aLaterLessonCannotBeEnteredAndItsMenusOpenWithoutTheHomeworkAfterClass() throws Exception {
        LessonStartActivity lesson = openLesson(501, 50103, "王小明");
        View later = page(lesson, "Unit 3 Animals");
        assertEquals("未开始", text(later, R.id.tvStartLesson));
        // A lesson that has not started shows its date, as four digits, two and two, in place of a
        // duration.
        assertTrue(text(later, R.id.tvLessonDuration).matches("\\d{4}-\\d\\d-\\d\\d"));
        later.findViewById(R.id.ivStartLesson).performClick();
        assertEquals("课程未开始", ShadowToast.getTextOfLatestToast());

        // The error image on ivStartPrepare marks the menus as loaded.
        Pad.waitUntil("the menus", () -> imageOf(lesson, R.id.ivStartPrepare) == R.drawable.stu_lesson_prepare_error);
        lesson.findViewById(R.id.ivWork).performClick();
        Intent info = Pad.nextStarted();
        assertEquals(LessonInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("课前作业", info.getStringExtra("select_title"));
        assertEquals("Unit 3 Animals", info.getStringExtra("lesson_name"));
        assertEquals(501L, info.getLongExtra("vs_class_id", 0));
        assertEquals("1001", ((User) info.getSerializableExtra("user")).user_id);
        List<?> menus = (List<?>) info.getSerializableExtra("menus");
        // Of the lesson's menus, five are passed on, and none of them is in the 课后作业 group.
        assertEquals(5, menus.size());
        for (Object menu : menus) {
            assertFalse(((LessonMenu) menu).group.equals("课后作业"));
        }
    }

    @Test
    public void theHomeworkAfterClassLeftOutBeforeALessonEndsIsThereOnceItEnded() throws Exception {
        // Unit 2 Colours began at 00:05 where it is 01:00 now, and has ended where it is 01:30.
        ScheduleControllerTest.localTime(1, 0);
        LessonStartActivity lesson = openLesson(501, 50102, "王小明");
        // A running lesson starts the classroom without a tap. The wait goes through nextStarted,
        // so the menu screen is the next start read after it.
        Pad.waitUntil("the classroom", () -> Pad.nextStarted() != null);
        Pad.waitUntil("the menus", () -> imageOf(lesson, R.id.ivStartPrepare) == R.drawable.stu_lesson_prepare);
        lesson.findViewById(R.id.ivWork).performClick();
        // While the lesson is still running, five menus are passed, as for the later lesson.
        assertEquals(5, ((List<?>) Pad.nextStarted().getSerializableExtra("menus")).size());

        // Back on the lesson screen half an hour later.
        ScheduleControllerTest.localTime(1, 30);
        // Pausing and resuming through Instrumentation has the screen check the lesson again at
        // the new time, and ivAfterWork shows once the lesson has ended.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(lesson);
        host.callActivityOnResume(lesson);
        Pad.waitUntil("the ended lesson", () -> lesson.findViewById(R.id.ivAfterWork).isShown());
        lesson.findViewById(R.id.ivAfterWork).performClick();
        // Once the lesson has ended, the after-class homework adds a sixth menu.
        assertEquals(6, ((List<?>) Pad.nextStarted().getSerializableExtra("menus")).size());
    }

    @Test
    public void withoutALessonTheScreenStaysEmptyAndClosesCleanly() {
        // No intent extras are given, so the screen has no schedule at all. It is still taken
        // through its whole lifecycle and must end destroyed.
        LessonStartActivity lesson = Robolectric.buildActivity(LessonStartActivity.class).setup()
                .pause().stop().destroy().get();
        assertTrue(lesson.isDestroyed());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void onAPhoneTheSharedPagesOpenTheirPageAndTheHomeworkTheMenuList() throws Exception {
        LessonStartActivity lesson = openLesson(501, 50101, "王小明");
        Pad.waitUntil("the menus", () -> imageOf(lesson, R.id.ivAfterPrepare) == R.drawable.stu_lesson_prepare_error);
        // On this layout the after-class work button shows the stu_lesson_after_bg2 image.
        assertEquals(R.drawable.stu_lesson_after_bg2, imageOf(lesson, R.id.ivAfterWork));

        // The rank menu opens its page in BaseWebViewActivity, with the menu's URL for schedule
        // 50101.
        lesson.findViewById(R.id.ivRank).performClick();
        Intent page = Pad.nextStarted();
        assertEquals("com.valletix.student.ui.web.BaseWebViewActivity", page.getComponent().getClassName());
        assertEquals("https://web.app.example/lesson/rank?schedule_id=50101", page.getStringExtra("url"));

        // The after-class homework opens LessonInfoActivity2, the phone menu list, with that group
        // selected.
        lesson.findViewById(R.id.ivAfterWork).performClick();
        Intent info = Pad.nextStarted();
        assertEquals(LessonInfoActivity2.class.getName(), info.getComponent().getClassName());
        assertEquals("课后作业", info.getStringExtra("select_title"));
        assertEquals("an ended lesson keeps its homework after class", 6,
                ((List<?>) info.getSerializableExtra("menus")).size());
    }

    @Test
    public void aLessonLaterTodayCountsDownAndItsPupilEntersTheClassroom() throws Exception {
        // 两位数乘法 starts at 23:50: the pad and the school keep the time of a zone where it is noon now.
        ScheduleControllerTest.localTime(12, 0);
        LessonStartActivity lesson = openLesson(502, 50201, "王小明");
        View today = page(lesson, "两位数乘法");
        // Either start label may be shown, as long as the time shown is a countdown in hours,
        // minutes and seconds.
        assertTrue(text(today, R.id.tvStartLesson).matches("开始上课|去上课"));
        assertTrue(text(today, R.id.tvLessonDuration).matches("\\d\\d:\\d\\d:\\d\\d"));

        // A lesson starting within the day opens the classroom by itself. Its intent carries the
        // socket URL for class 502 and the HD video URL.
        Pad.waitUntil("the classroom", () -> Pad.nextStartedPeek() != null);
        Intent intent = Pad.nextStartedPeek();
        assertEquals(WangXiaoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("ws_url").startsWith("wss://class.school.example/classroom/502?"));
        assertEquals("https://school.example/media/ma-1.mp4?fmt=mp4&vga=HD", intent.getStringExtra("video_url"));
        WangXiaoActivity classroom = Pad.openNext();
        Pad.waitUntil("the classroom's welcome", () -> classroom.welcome != null);
        // The classroom welcomes the student picked in the picker.
        assertEquals("王小明", classroom.welcome.name);
    }
}

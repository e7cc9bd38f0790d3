/*
 * Tests the pad's video pre-caching when it works alone, without the LAN session. Each test sets
 * the local clock with localTime, the disk size with Pad.disk and the kept class ids in the
 * "classIds" file. It then opens the home screen and waits for cached files, partial ".download"
 * files, lesson card icons and the ready reports the school server receives. Other tests reuse the
 * localTime and cached helpers. tearDown ends the pad's process and restores the JVM time zone
 * that localTime changed.
 */
package com.valletix.student.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.util.FileUtil;
import com.jalrorix.videocache.VideoCache;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.ui.student.AutoStateActivity;
import com.valletix.student.ui.student.TodaySchedulesActivity;
import com.valletix.student.ui.student.TodaySchedulesActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServers;
import standin.LessonVideos;

/** A pad on its own (mode 1) pre-caches the lesson videos of today from its home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ScheduleControllerTest {
    /**
     * One gibibyte, 1,073,741,824 bytes; the tests give disk sizes as multiples of it.
     */
    private static final long GB = 1L << 30;
    /**
     * Captured at construction and put back in tearDown, because localTime changes the default
     * zone for the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Kept as a field because tests change the video server's range support and read the school's
     * ready reports.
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
        TimeZone.setDefault(zone);
    }

    /** Sets the pad's time zone so that its clock (and the school's, in this JVM) reads about hh:mm. */
    public static void localTime(int hour, int minute) {
        // The current minute of the UTC day, 0 to 1439, since epoch milliseconds count from a UTC
        // midnight.
        long utcMinutes = System.currentTimeMillis() / 60_000 % 1440;
        // The offset that turns the UTC minute into the wanted minute. It is taken modulo 1440,
        // then 1440 is added and it is taken modulo 1440 again, so a negative difference wraps
        // into 0..1439. For example, UTC 23:00 (1380) with 00:20 wanted (20) gives (20 − 1380) %
        // 1440 = −1360, then +1440 = 80, so GMT+01:20.
        long offset = ((hour * 60 + minute - utcMinutes) % 1440 + 1440) % 1440;
        // Offsets above twelve hours turn negative, keeping the zone between −11:59 and +12:00;
        // for example, 800 minutes becomes −640, which is GMT-10:40.
        offset = offset > 720 ? offset - 1440 : offset;
        // TimeZone parses custom ids such as "GMT+01:30"; hours and minutes come from the absolute
        // offset, and the sign is written separately.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** The file a video of the seed data is cached as. */
    public static File cached(String video) {
        return new File(VideoCache.getCacheDir(RuntimeEnvironment.getApplication()),
                VideoCache.getFileName("https://school.example/media/" + video + ".mp4?fmt=mp4"));
    }

    private static TodaySchedulesActivity openHome(String classIds) throws Exception {
        // The class ids are written as a JSON array of strings, such as ["502"], into the app's
        // cached "classIds" file before the home opens.
        FileUtil.StringToFile(classIds, FileUtil.getCachedFile(RuntimeEnvironment.getApplication(), "classIds"), "utf-8");
        return TodaySchedulesActivityTest.openHome();
    }

    /**
     * The lesson's name must be on screen, since findText gives null otherwise. The method climbs
     * from the name's text view to the nearest ancestor that holds a prepare icon, then returns
     * the drawable resource that icon was created from.
     */
    private static int prepareIcon(TodaySchedulesActivity home, String lesson) {
        View name = findText(home.getWindow().getDecorView(), lesson);
        while (name.findViewById(R.id.ivLessonPrepare) == null) {
            name = (View) name.getParent();
        }
        ImageView icon = name.findViewById(R.id.ivLessonPrepare);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Searches depth-first in child order, starting at the given view. The first TextView whose
     * characters equal the text wins, whatever CharSequence type it holds; the result is null when
     * none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void todaysLessonVideoIsFetchedWithRangeAfterItsPartialFileAndReportedReady() throws Exception {
        localTime(12, 0);
        Pad.disk(8 * GB);
        byte[] video = LessonVideos.video("ma-1", true);
        // The partial file is the cached path with ".download" appended; here it holds 100,000
        // zero bytes.
        File partial = new File(cached("ma-1") + ".download");
        partial.getParentFile().mkdirs();
        byte[] kept = new byte[100_000];
        Files.write(partial.toPath(), kept);

        TodaySchedulesActivity home = openHome("[\"502\"]");
        TodaySchedulesActivityTest.waitForText(home, "两位数乘法");
        Pad.waitUntil("the video", () -> cached("ma-1").exists());
        byte[] got = Files.readAllBytes(cached("ma-1").toPath());
        // The whole file must have the video's length, but only the bytes after the first 100,000
        // are compared with the video. The kept part is zeros, so a match there means the rest was
        // fetched from offset 100,000 onward.
        assertEquals(video.length, got.length);
        assertArrayEquals("the kept bytes, then the rest", Arrays.copyOfRange(video, kept.length, video.length),
                Arrays.copyOfRange(got, kept.length, got.length));
        // The file is whole before the main thread hears so; the card shows once it has.
        Pad.waitUntil("the card", () -> prepareIcon(home, "两位数乘法") == R.drawable.stu_lesson_prepare);
        // The cache entry found by schedule id 50201 must report progress 100 once the card shows
        // ready.
        assertEquals(100, CacheManager.getInstance().findByScheduleId(50201).progress);

        // The report comes in asynchronously, so its arrival is awaited before the fields are
        // read.
        Pad.waitUntil("the ready report", () -> !servers.school.caches.readyReports().isEmpty());
        Map<String, String> report = servers.school.caches.readyReports().get(0);
        assertEquals("502", report.get("vs_class_id"));
        assertEquals("150201", report.get("milesson_item_id"));
        assertEquals("1", report.get("status"));
    }

    @Test
    public void aServerIgnoringTheRangeGivesTheWholeVideoInPlaceOfThePartialFile() throws Exception {
        localTime(12, 0);
        Pad.disk(8 * GB);
        // With ranges off, the video server answers with the whole file. The full comparison below
        // then shows the zeros were not kept in front of it.
        servers.school.videos.ranges = false;
        File partial = new File(cached("ma-1") + ".download");
        Files.write(partial.toPath(), new byte[100_000]);

        openHome("[\"502\"]");
        Pad.waitUntil("the video", () -> cached("ma-1").exists());
        assertArrayEquals(LessonVideos.video("ma-1", true), Files.readAllBytes(cached("ma-1").toPath()));
    }

    @Test
    public void aLessonStartingWithinTheWindowHoldsTheDownload() throws Exception {
        localTime(0, 20);
        Pad.disk(8 * GB);
        TodaySchedulesActivity home = openHome("[\"501\",\"502\"]");
        TodaySchedulesActivityTest.waitForText(home, "Unit 2 Colours");
        TodaySchedulesActivityTest.waitForText(home, "两位数乘法");
        // An absent file proves something only after the pad has had time to start a download. So
        // a one-second sleep and one pass of the main thread's pending work come before the checks
        // that neither the file nor its partial exist.
        Thread.sleep(1000);
        Pad.waitUntil("the main thread", () -> true);
        assertFalse(cached("ma-1").exists());
        assertFalse(new File(cached("ma-1") + ".download").exists());
    }

    @Test
    public void shortOfSpaceItDeletesStrayAndLaterVideosThenCachesWhatFits() throws Exception {
        localTime(8, 0);
        // 1.5 GiB of disk: the asserts below require room for demo-1 but not also for ma-1.
        Pad.disk(GB + 512 * (1L << 20));
        // A file in the video cache that no lesson names.
        File stray = new File(VideoCache.getCacheDir(RuntimeEnvironment.getApplication()), "stray.mp4");
        stray.getParentFile().mkdirs();
        Files.write(stray.toPath(), new byte[10]);
        Files.write(cached("en-u3").toPath(), LessonVideos.video("en-u3", true));

        TodaySchedulesActivity home = openHome("[\"501\",\"502\",\"901\"]");
        Pad.waitUntil("the first video", () -> cached("demo-1").exists());
        assertFalse("a file of no lesson", stray.exists());
        assertFalse("a video of a later lesson", cached("en-u3").exists());
        // As in the window test, the sleep and main-thread pass give a download of ma-1 time to
        // appear before its absence is checked.
        Thread.sleep(1000);
        Pad.waitUntil("the main thread", () -> true);
        assertFalse("the video that does not fit", cached("ma-1").exists());
        assertFalse(new File(cached("ma-1") + ".download").exists());
        // The lesson stays listed on the home even though its video was not cached.
        assertTrue(Pad.visibleTexts(home).contains("两位数乘法"));
    }

    @Test
    public void aFullDiskStopsWithTheStorageTipAndAFreedDiskDownloadsNextTime() throws Exception {
        localTime(12, 0);
        // With only 1 GiB, the pad reaches the state screen carrying the storage tip instead of
        // caching ma-1.
        Pad.disk(GB);
        TodaySchedulesActivity home = openHome("[\"502\"]");
        Pad.waitUntil("the state screen", () -> Pad.nextStartedPeek() != null);
        AutoStateActivity state = Pad.openNext();
        assertTrue(Pad.visibleTexts(state).contains(state.getString(R.string.stu_error_space_tip)));

        // The disk grows before the "today" button is tapped, so the next home finds room. The old
        // home is finished and destroyed before a new one opens.
        Pad.disk(8 * GB);
        state.findViewById(R.id.stu_today_button).performClick();
        home.finish();
        Pad.destroyFinished();
        TodaySchedulesActivityTest.openHome();
        Pad.waitUntil("the video", () -> cached("ma-1").exists());
    }
}

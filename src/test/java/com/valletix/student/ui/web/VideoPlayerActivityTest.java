/*
 * Tests the video player opened by the page's videoplay command. The page's call yields an Intent,
 * and Pad.open starts the player from it; the looper's clock is advanced with play while the shown
 * time, hearts and labels are checked as visible text. back taps 返回, finishes the player and hands
 * its result Intent to the page, which then answers videoplay with what was watched. Watch ranges
 * and positions are stored through JalrorixPreferenceUtil, keyed by the URL's path, so a test can
 * seed them to make a video resume.
 */
package com.valletix.student.ui.web;

import static com.valletix.student.ui.web.PageMedia.call;
import static com.valletix.student.ui.web.PageMedia.lastAnswer;
import static com.valletix.student.ui.web.PageMedia.play;
import static com.valletix.student.ui.web.PageMedia.tap;
import static com.valletix.student.ui.web.PageMedia.waitForAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.exoplayer.lib.MediaPlayerFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.util.JalrorixPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import standin.StandInServers;

/** A page plays a video in the video player and gets what was watched. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String CLIPS = "https://web.app.example/clips/";
    private BaseWebViewActivity page;

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
        page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/video");
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private Intent playVideo(String extra) {
        // Every videoplay call shares the same title and notify_url; extra supplies the remaining
        // fields as JSON members, without a leading comma.
        call(page.getWebFragment(), "{\"command\":\"videoplay\",\"title\":\"第一课\",\"notify_url\":\"https://web.app.example/lesson/notify\"," + extra + "}");
        return Pad.nextStarted();
    }

    private static void waitForTime(Activity video, String time) {
        // Polls until the player shows the given elapsed / total time text.
        Pad.waitUntil("the time " + time, () -> Pad.visibleTexts(video).contains(time));
    }

    /** Back from the player: its result, and the page's answer once the result is in. */
    private Intent back(VideoPlayerActivity video, Intent started) {
        tap(video, "返回");
        // On the pad, Activity.onBackPressed finishes through the activity's finish(); Robolectric's
        // only marks it finishing.
        video.finish();
        // The player has set RESULT_OK and its result Intent by the time it finishes;
        // receiveResult then delivers that Intent to the page for the Intent that started the
        // player.
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        Intent result = shadowOf(video).getResultIntent();
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void aVideoWatchedToItsEndEarnsItsHeartsAndGivesItsRangesBack() throws Exception {
        Intent started = playVideo("\"mp4\":\"" + CLIPS + "lesson1.mp4\",\"duration\":30,\"hearts_got\":0");
        // videoplay passes mp4 on as video_uri and hearts_got as heart_num.
        assertEquals(CLIPS + "lesson1.mp4", started.getStringExtra("video_uri"));
        assertEquals(0, started.getIntExtra("heart_num", -1));
        VideoPlayerActivity video = Pad.open(started);
        waitForTime(video, "00:00 / 00:30");
        assertTrue(Pad.visibleTexts(video).contains("♡♡♡"));

        // The clock runs 2 s before the tap that starts playback.
        play(2);
        tap(video, "播放");
        play(9);
        // The hearts fill one at a time: one after 9 s of playback, two after 17 s, and all three
        // at the end after 31 s, where the time stops at 00:30 and the play label shows again.
        assertTrue(Pad.visibleTexts(video).contains("♥♡♡"));
        play(8);
        assertTrue(Pad.visibleTexts(video).contains("♥♥♡"));
        play(14);
        assertTrue(Pad.visibleTexts(video).containsAll(java.util.Arrays.asList("♥♥♥", "00:30 / 00:30", "播放")));

        Intent result = back(video, started);
        assertTrue(result.getBooleanExtra("result_state", false));
        // result_duration is a string of milliseconds, and a full watch gives result_complete 100.
        // The watched range (0,29000) and the 30000 ms position are also stored under the path
        // /clips/lesson1.mp4.
        assertEquals("30000", result.getStringExtra("result_duration"));
        assertEquals(100f, result.getFloatExtra("result_complete", 0), 0.01f);
        assertEquals("(0,29000)", result.getStringExtra("integrity"));
        assertEquals("(0,29000)", JalrorixPreferenceUtil.getActualWatchProgress(page).get("/clips/lesson1.mp4"));
        assertEquals(30000.0, JalrorixPreferenceUtil.getVideoProgress(page).get("/clips/lesson1.mp4"), 0.1);

        JsonObject answer = waitForAnswer(page.getWebFragment(), "videoplay", null, null);
        // The page's answer is a close event with notify true, and it carries the watched range
        // and completion as a JSON string in interrupt.
        assertEquals("close", answer.get("event_type").getAsString());
        assertTrue(answer.get("notify").getAsBoolean());
        JsonObject watched = new JsonParser().parse(answer.get("interrupt").getAsString()).getAsJsonObject();
        assertEquals("(0,29000)", watched.get("integrity").getAsString());
        assertEquals(100, watched.get("complete").getAsInt());
    }

    @Test
    public void anInterruptPausesTheVideoAtItsTimeUntilItIsClosed() throws Exception {
        // The interrupt asks for the quiz page at web_url to be shown over the video at 5000 ms,
        // with data_id 7.
        Intent started = playVideo("\"mp4\":\"" + CLIPS + "lesson1.mp4\",\"duration\":30,\"auto_play\":true,"
                + "\"interrupt\":{\"web_url\":\"https://web.app.example/lesson/quiz\",\"data\":[{\"interrupt_time\":5000,\"data_id\":7}]}");
        VideoPlayerActivity video = Pad.open(started);
        waitForTime(video, "00:00 / 00:30");
        View panel = video.findViewById(R.id.interrupt_layout);
        // The video plays once it is ready, so by the time its length shows it may be a little way in.
        MediaPlayerFragment player = ReflectionHelpers.getField(video, "mediaFragment");
        // Advances to 4.9 s of video time from wherever playback already is, so the two checks
        // land just before and just after 5 s.
        play(4.9 - player.getTime() / 1000.0);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        play(0.3);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The quiz is a web fragment tagged interrupt_fragment, and its first message from the app
        // is an interrupt command carrying data_id 7.
        AbsWebViewFragment quiz = (AbsWebViewFragment) video.getSupportFragmentManager().findFragmentByTag("interrupt_fragment");
        JsonObject shown = lastAnswer(quiz);
        assertEquals("interrupt", shown.get("command").getAsString());
        assertEquals(7, shown.get("data_id").getAsInt());
        // The quiz page sets the panel's title through the same bridge.
        call(quiz, "{\"command\":\"settitle\",\"title\":\"小测验\"}");
        play(3);
        // The spring has come to rest: the close button shows; the video waits.
        assertEquals(1f, video.findViewById(R.id.interrupt_view).getScaleX(), 0.001f);
        assertTrue(Pad.visibleTexts(video).containsAll(java.util.Arrays.asList("小测验", "×", "00:05 / 00:30")));

        // Closing hides the panel and sends interrupt_hide to the quiz page; playback then goes on
        // from 00:05 and reaches 00:07 after 2 s.
        tap(video, "×");
        play(0.5);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("interrupt_hide", lastAnswer(quiz).get("command").getAsString());
        play(2);
        assertTrue(Pad.visibleTexts(video).contains("00:07 / 00:30"));
    }

    @Test
    public void aLongVideoResumesWhereItWasWithItsRangesWhole() throws Exception {
        // Watched before: the first 1500 s of a video of 1800.5 s, stopped at 1500 s.
        HashMap<String, String> ranges = new HashMap<>();
        // Seeds the range and the position under the URL's path, the same key the player reads and
        // writes.
        ranges.put("/clips/lesson9.mp4", "(0,1499000)");
        JalrorixPreferenceUtil.setActualWatchProgress(page, ranges);
        HashMap<String, Double> positions = new HashMap<>();
        positions.put("/clips/lesson9.mp4", 1500000.0);
        JalrorixPreferenceUtil.setVideoProgress(page, positions);

        Intent started = playVideo("\"mp4\":\"" + CLIPS + "lesson9.mp4\",\"duration\":1800,\"hearts_got\":2");
        VideoPlayerActivity video = Pad.open(started);
        // The player resumes at the stored 1500000 ms, shown as 25:00 of the 30:00 duration.
        waitForTime(video, "25:00 / 30:00");
        play(2);
        assertTrue(Pad.visibleTexts(video).contains("♥♥♥"));

        Intent result = back(video, started);
        // The result reports the stored position and range unchanged. The expected completion
        // divides by 1801 s: 1500 × 100 / 1801 ≈ 83.29.
        assertEquals("1500000", result.getStringExtra("result_duration"));
        assertEquals("(0,1499000)", result.getStringExtra("integrity"));
        assertEquals(1500 * 100f / 1801, result.getFloatExtra("result_complete", 0), 0.01f);
    }
}

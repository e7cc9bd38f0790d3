/*
 * Covers story recording over a background sound. setUp turns the microphone on, resets the
 * servers and makes each played media last 3000 ms. The first test opens StoryRecordActivity
 * through a freeaudio modifywork command, picks a background sound, records about 3 s, plays the
 * take back, cuts it to 1 s, saves, and submits from SaveAudioActivity. It then checks the
 * uploaded size and that the local file is gone. The second test checks that a tab of
 * LinkPageAudioActivity starts the story screen with the audio id and closes itself.
 */
package com.jalrorix.hfx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.valletix.student.Pad;
import com.valletix.student.Microphone;
import com.valletix.student.ui.web.BaseWebViewActivity;
import com.valletix.student.ui.web.BaseWebViewActivityTest;
import com.valletix.student.ui.web.WorksUploadTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import standin.StandInServers;

/** A story recorded over a background sound, played, cut, saved and handed in. */
@RunWith(RobolectricTestRunner.class)
public class StoryRecordActivityTest {
    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        Microphone.on();
        servers = StandInServers.start();
        servers.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /**
     * Permissions are granted after the click because the click is what asks for them. The main
     * looper is then drained so that work posted by the click has run before the next assert.
     */
    private static void tap(android.app.Activity activity, View view) {
        view.performClick();
        Pad.grantPermissions(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock, running everything due in that span, such as timers and
     * playback ends.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aStoryIsRecordedPlayedCutSavedAndHandedIn() throws Exception {
        WorksUploadTest.logIn();
        BaseWebViewActivity page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/report");
        BaseWebViewActivityTest.call(page, "{\"command\":\"modifywork\",\"content_type\":\"freeaudio\",\"bookid\":\"55\","
                + "\"work_name\":\"我的故事\",\"introduce\":\"讲给妈妈听\",\"subtype\":\"童话故事\",\"icon\":\"\",\"direct_upload\":true}");
        StoryRecordActivity story = Pad.openNext();
        // Two background sounds must be listed before one is picked. Measuring and laying out the
        // list makes position 1 a view holder that can be clicked.
        Pad.waitUntil("the background sounds", () -> story.voiceBgRecyclerView.getAdapter().getItemCount() == 2);
        story.voiceBgRecyclerView.measure(0, 0);
        story.voiceBgRecyclerView.layout(0, 0, 800, 100);
        tap(story, story.voiceBgRecyclerView.findViewHolderForAdapterPosition(1).itemView);

        // The first tap starts recording together with the chosen background sound, so recText
        // switches to 暂停 and the player reports playing.
        tap(story, story.recBtn);
        assertEquals("暂停", story.recText.getText().toString());
        assertTrue(story.getExoUtil().isPlaying());
        // After 3 s of looper time and Microphone.caughtUp, the second recBtn tap stops the
        // recording, and the time reads 0:03.
        idle(3);
        Microphone.caughtUp();
        tap(story, story.recBtn);
        assertEquals("0:03", story.recordTimeTv.getText().toString());
        // The take is kept under the id 1001_55. At 4000 bytes a second, 3 s give 12000 bytes, and
        // the delta of 1600 accepts 10400 to 13600.
        File audio = HfxFileUtil.getStoryAudioFile(story, "1001_55");
        // An MP3 of 32 kbps: 4000 bytes a second, and the encoder's start and end.
        assertEquals(3 * 4000, audio.length(), 1600);

        // The take is played as 3000 ms media. The control reads 停止 while playing, and after 4 s
        // it is back to 播放.
        tap(story, story.playController);
        assertEquals("停止", story.playControllerTv.getText().toString());
        idle(4);
        assertEquals("播放", story.playControllerTv.getText().toString());

        // Cut mode shows confirmCutLayout. Confirming after 1 s of looper time leaves 0:01, and
        // the file shrinks to about 4000 bytes (3400 to 4600 accepted), which is the length the
        // server must later hold.
        tap(story, story.enterCutMode);
        assertEquals(View.VISIBLE, story.confirmCutLayout.getVisibility());
        idle(1);
        tap(story, story.findViewById(R.id.confirmCutBtn));
        assertEquals("0:01", story.recordTimeTv.getText().toString());
        long cut = audio.length();
        assertEquals(4000, cut, 600);

        tap(story, story.saveImg);
        // Saving stores the length in whole seconds under story_record_time_1001_55, and that 1
        // becomes the work's record_time.
        assertEquals(1, PreferenceUtil.getSharePref(RuntimeEnvironment.getApplication(), "story_record_time_1001_55", 0));
        SaveAudioActivity save = Pad.openNext();
        // Title and subtype come from work_name and subtype in the command.
        assertEquals("我的故事", save.titleEt.getText().toString());
        assertEquals("童话故事", save.subtypeTv.getText().toString());
        tap(save, save.submitBtn);
        Pad.waitUntil("the story handed in", save::isFinishing);
        JsonObject work = servers.school.works.works().get(0);
        assertEquals("audio_work", work.get("upload_type").getAsString());
        assertEquals("1", work.get("record_time").getAsString());
        // The object under audio_key must be exactly as long as the cut file, and the local file
        // must be gone after the upload.
        assertEquals(cut, servers.oss.object(work.get("audio_key").getAsString()).length);
        assertFalse(audio.exists());
    }

    @Test
    public void theLinkPageOpensTheStoryRecording() throws Exception {
        // The link page is opened directly with audioId. Tapping tab_item_text2 starts
        // StoryRecordActivity with that id as workId and finishes the link page.
        LinkPageAudioActivity link = Pad.open(new Intent(RuntimeEnvironment.getApplication(), LinkPageAudioActivity.class)
                .putExtra("audioId", "1001_56"));
        tap(link, link.findViewById(R.id.tab_item_text2));
        Intent story = Pad.nextStarted();
        assertEquals(StoryRecordActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("1001_56", story.getStringExtra("workId"));
        assertTrue(link.isFinishing());
    }
}

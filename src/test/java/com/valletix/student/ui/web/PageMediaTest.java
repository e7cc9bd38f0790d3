/*
 * Tests the page's audio commands end to end: background music, clip playback with its status
 * messages, recording, and reading-aloud scoring. setUp resets StandInServers and installs
 * PageMedia.speaker before opening the page. From then on, each MediaPlayer gets the duration read
 * from its clip's container, and unreadable media fails as it starts. Tests send commands with
 * PageMedia.call, wait for the app's onAppMessage answers with waitForAnswer, and advance the main
 * looper's clock with play. The microphone tests first install PageMedia.microphone, so the
 * recorder reads a 300 Hz tone and then silence, at 16000 samples a second.
 */
package com.valletix.student.ui.web;

import static com.valletix.student.ui.web.PageMedia.call;
import static com.valletix.student.ui.web.PageMedia.play;
import static com.valletix.student.ui.web.PageMedia.waitForAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.audioplay.AudioPlayReceiver;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.util.FileUtil;
import com.valletix.student.Pad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.MediaHost;
import standin.StandInServers;

/** A page plays music, sounds and audio clips, records the pupil and scores reading aloud. */
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {
    private static final String CLIPS = "https://web.app.example/clips/";
    private BaseWebViewActivity page;
    private AbsWebViewFragment web;

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
        PageMedia.speaker();
        page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/prepare");
        web = page.getWebFragment();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    @Test
    public void backgroundMusicPlaysOnlyFromTheCache() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, so the test can show that an uncached track
        // creates none.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String music = "{\"command\":\"playbgmusic\",\"url\":\"" + CLIPS + "song.mp3\",\"repeats\":2,\"volume\":0.5}";
        call(web, music);
        // With the network up but the track not yet cached, playbgmusic creates no player.
        assertEquals(0, players.size());
        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app shows a toast instead of playing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        call(web, music);
        assertEquals("当前无网络", ShadowToast.getTextOfLatestToast());

        // Downloaded earlier, the music is in the cache: it plays offline too.
        File cached = FileUtil.getCachedFile(page, CLIPS + "song.mp3");
        // Writes the track to the cache path FileUtil derives from its URL, so the next
        // playbgmusic finds it and plays even though the network is still off.
        Files.write(cached.toPath(), MediaHost.file("song.mp3"));
        call(web, music);
        ShadowMediaPlayer speaker = shadowOf(players.get(0));
        Pad.waitUntil("the music", speaker::isReallyPlaying);
        // The duration comes from the speaker's media info provider reading the file, 20000 ms
        // give or take 100 for this track.
        assertEquals(20000, players.get(0).getDuration(), 100);
        assertEquals(0.5f, speaker.getLeftVolume(), 0.001f);
        // controlbgmusic addresses the player by its URL: volume changes the level, and stop
        // leaves the player in the END state.
        call(web, "{\"command\":\"controlbgmusic\",\"url\":\"" + CLIPS + "song.mp3\",\"operation\":\"volume\",\"volume\":0.2}");
        assertEquals(0.2f, speaker.getLeftVolume(), 0.001f);
        call(web, "{\"command\":\"controlbgmusic\",\"url\":\"" + CLIPS + "song.mp3\",\"operation\":\"stop\"}");
        assertEquals(ShadowMediaPlayer.State.END, speaker.getState());
    }

    @Test
    public void anAudioClipTellsThePageHowItPlays() {
        // A clickread clip; the index 3 given here comes back later in the playcontrol answer.
        call(web, "{\"command\":\"playaudio\",\"url\":\"" + CLIPS + "words.mp3\",\"mode\":\"clickread\",\"tipname\":\"第一句\",\"index\":3}");
        waitForAnswer(web, "playstatus", "status", "play");
        play(1.6);
        // After 1.6 s of the looper's clock, a playupdate reports a position of 1300 ms, with 300
        // ms allowed either way.
        assertEquals(1300, waitForAnswer(web, "playupdate", null, null).get("position").getAsLong(), 300);
        call(web, "{\"command\":\"playoperate\",\"playstatus\":\"pause\"}");
        waitForAnswer(web, "playstatus", "status", "pause");

        // The notification's buttons: play/pause, and pause told to the page.
        page.sendBroadcast(new Intent(AudioPlayReceiver.ACTION).setPackage(page.getPackageName()).putExtra("operation", 4));
        // After the broadcast with operation 4, the paused clip reports play again.
        waitForAnswer(web, "playstatus", "status", "play");
        // Operation 0 produces a playcontrol answer, not a playstatus, and it carries the index
        // from the first call.
        page.sendBroadcast(new Intent(AudioPlayReceiver.ACTION).setPackage(page.getPackageName()).putExtra("operation", 0));
        JsonObject control = waitForAnswer(web, "playcontrol", null, null);
        assertEquals(3, control.get("index").getAsInt());
        // Seven more seconds run the clip to its end, and the stop status names the clip's URL.
        play(7);
        assertEquals(CLIPS + "words.mp3", waitForAnswer(web, "playstatus", "status", "stop").get("url").getAsString());

        // A part of it, 2 s to 3.5 s, ends after 1.5 s.
        call(web, "{\"command\":\"playaudio\",\"url\":\"" + CLIPS + "words.mp3\",\"begintime\":\"2\",\"endtime\":\"3.5\"}");
        // With begintime 2 and endtime 3.5, the clip plays for 1.5 s: it is still playing at 1.4 s
        // and stopped by 1.6 s.
        waitForAnswer(web, "playstatus", "status", "play");
        play(1.4);
        assertEquals("play", PageMedia.lastAnswer(web).get("status").getAsString());
        play(0.2);
        waitForAnswer(web, "playstatus", "status", "stop");

        // missing.mp3 cannot be read, so the speaker's media info schedules an error at start and
        // the page gets playerror.
        call(web, "{\"command\":\"playaudio\",\"url\":\"" + CLIPS + "missing.mp3\"}");
        waitForAnswer(web, "playstatus", "status", "playerror");
    }

    @Test
    public void aRecordingIsRefusedWithoutTheMicrophoneThenEndsByItselfWithItsLength() throws Exception {
        String start = "{\"command\":\"startrecord\",\"activityid\":\"a1\",\"maxduration\":3}";
        // Without the microphone permission, startrecord answers errorcode 1 at once.
        assertEquals(1, json(call(web, start)).get("errorcode").getAsInt());
        Pad.grantPermissions(page);

        // 1.2 s of tone plus 0.3 s of silence is 24000 samples at 16000 a second, after which
        // reads return nothing. The recording is expected to end at 1.5 s, well before maxduration
        // 3.
        PageMedia.microphone(1.2, 0.3);
        assertEquals(0, json(call(web, start)).get("errorcode").getAsInt());
        // Real time for the recording thread to read the samples before the looper's clock is
        // advanced.
        Thread.sleep(500);
        play(3);
        JsonObject ended = waitForAnswer(web, "endrecord", null, null);
        assertEquals("a1", ended.get("activityid").getAsString());
        assertEquals(0, ended.get("errorcode").getAsInt());
        // The file is named after the activityid, and its length, read back through ExoPlayer's
        // extractor, is also 1.5 s.
        File record = new File(ended.get("localpath").getAsString());
        assertEquals("record_a1.mp3", record.getName());
        assertEquals(1.5, ended.get("duration").getAsDouble(), 0.1);
        long us = new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(page, "pad"))
                .createMediaSource(Uri.fromFile(record)).read().durationUs;
        assertEquals(1.5, us / 1e6, 0.1);
    }

    @Test
    public void readingAloudIsScoredFromWhatTheMicrophoneHeardOrCancelled() throws Exception {
        call(web, "{\"command\":\"audioscoreinit\",\"coreType\":\"en.sent.score\",\"type\":\"sent\",\"enginetype\":\"cloud\","
                + "\"userid\":\"u1\",\"content\":\"good morning teacher\"}");
        // Scoring is initialised with its core type, engine and content before any
        // startaudioscore.
        assertTrue(waitForAnswer(web, "audioscoreinit", null, null).get("success").getAsBoolean());

        // 1.2 s of voice, then 0.4 s of silence: the 3 words take 1.2 s, the voice is 75 % of it.
        PageMedia.microphone(1.2, 0.4);
        call(web, "{\"command\":\"startaudioscore\",\"content\":\"good morning teacher\"}");
        // The permission is granted after the start command; the first audioscorevolume shows that
        // the recorder is running.
        Pad.grantPermissions(page);
        waitForAnswer(web, "audioscorevolume", null, null);
        Thread.sleep(300);
        // Stopping ends the recording, and the score arrives later as audioscoreresult.
        call(web, "{\"command\":\"stopaudioscore\"}");
        JsonObject answer = waitForAnswer(web, "audioscoreresult", null, null).getAsJsonObject("result");
        assertEquals("sent", answer.get("type").getAsString());
        JsonObject score = answer.getAsJsonObject("result");
        assertEquals(100, score.get("integrity").getAsInt());
        assertEquals(75, score.get("fluency").getAsInt());
        assertEquals(93, score.get("overall").getAsInt());
        // The saved audio must hold more than the 1.6 s heard: at 16000 samples a second of two
        // bytes each, that is 1.6 × 32000 = 51200 bytes.
        assertTrue(new File(Uri.parse(answer.get("localpath").getAsString()).getPath()).length() > 1.6 * 32000);

        // Five seconds of silence only; cancelling right after the start answers audioscorecancel
        // with the content that was being scored.
        PageMedia.microphone(0, 5);
        call(web, "{\"command\":\"startaudioscore\",\"content\":\"good morning teacher\"}");
        call(web, "{\"command\":\"cancelaudioscore\"}");
        assertEquals("good morning teacher",
                waitForAnswer(web, "audioscorecancel", null, null).getAsJsonObject("result").get("content").getAsString());
    }
}

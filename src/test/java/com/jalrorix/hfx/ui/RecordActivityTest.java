/*
 * Drives the picture-book recording screen end to end. setUp turns on the microphone, resets the
 * servers, makes every played media last 2000 ms, logs in, and sends a createpicbook command from
 * a web page, which opens RecordActivity on a three-page book. The test records each page through
 * recordPage, plays the recordings back, deletes one to check the progress count and the blocked
 * submit, then records it again and submits. It then reads the work the school server received and
 * unzips the uploaded object to check for the book JSON and one MP3 per page.
 */
package com.jalrorix.hfx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalrorix.hfx.R;
import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.StandInServers;

/** A picture book recorded page by page and handed in. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private StandInServers servers;
    private RecordActivity record;

    @Before
    public void setUp() throws Exception {
        Microphone.on();
        servers = StandInServers.start();
        servers.reset();
        // Every media source reports a duration of 2000 ms with no preparation delay, so the
        // playback started by listenBtn ends within the 3 s the test later idles for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        WorksUploadTest.logIn();
        BaseWebViewActivity page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/report");
        BaseWebViewActivityTest.call(page, "{\"command\":\"appaction\",\"name\":\"createpicbook\",\"bookid\":\"1001_b101\","
                + "\"url\":\"https://web.app.example/hfx/book/b101.json\",\"matchid\":\"m7\",\"matchname\":\"春季朗读赛\"}");
        record = Pad.openNext();
        // The countdown starts with "current/total", so waiting for "1/3" means the book has been
        // read and its first of three pages is shown before any tap.
        Pad.waitUntil("the book's pages", () -> record.countdownText.getText().toString().startsWith("1/3"));
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /**
     * Tapping recordBtn must show recordingLayout, and the stop button inside it ends the take;
     * callers rely on each call raising recordProgressText by one.
     */
    private void recordPage() {
        Pad.tap(record, record.recordBtn);
        assertEquals(View.VISIBLE, record.recordingLayout.getVisibility());
        Pad.tap(record, record.findViewById(R.id.recording_stop));
    }

    @Test
    public void eachPageIsRecordedListenedToAndTheBookIsSubmitted() throws Exception {
        // Before each take the countdown names the page, and after it recordProgressText counts
        // recorded pages, so page 2 ends at "2/3". pageNext is not tapped after page 3, which
        // leaves the screen on the last page.
        for (int page = 1; page <= 3; page++) {
            assertTrue(record.countdownText.getText().toString().startsWith(page + "/3"));
            recordPage();
            assertEquals(page + "/3", record.recordProgressText.getText().toString());
            if (page < 3) {
                Pad.tap(record, record.pageNext);
            }
        }
        Pad.tap(record, record.listenBtn);
        assertEquals(View.VISIBLE, record.listeningLayout.getVisibility());
        // With 2000 ms media, 3 s of main-looper time lets playback finish, and the listening
        // layout is then hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, record.listeningLayout.getVisibility());

        // The screen is still on page 3, so deleteBtn drops its take: progress falls to "2/3" and
        // submitBtn is disabled. Going back shows that page 2 still has a take, because recordBtn
        // reads 重录.
        Pad.tap(record, record.deleteBtn);
        assertEquals("2/3", record.recordProgressText.getText().toString());
        assertFalse(record.submitBtn.isEnabled());
        Pad.tap(record, record.pagePrev);
        assertTrue(record.countdownText.getText().toString().startsWith("2/3"));
        assertEquals("重录", record.recordBtn.getText().toString());
        // submit() is called directly because the button is disabled; with one page unrecorded it
        // only shows the toast and the activity does not finish.
        record.submit();
        assertEquals("还有1页没有录音", ShadowToast.getTextOfLatestToast());

        Pad.tap(record, record.pageNext);
        recordPage();
        Pad.tap(record, record.submitBtn);
        Pad.waitUntil("the book handed in", record::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // match_info must carry the match name given in the createpicbook command.
        JsonObject work = servers.school.works.works().get(0);
        assertEquals("huiben_work", work.get("upload_type").getAsString());
        assertTrue(work.get("match_info").getAsString().contains("春季朗读赛"));
        Set<String> entries = new HashSet<>();
        // work_key names the uploaded object in servers.oss. Its bytes are read as a zip and every
        // entry name is collected; containsAll lets the zip hold other entries as well.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(servers.oss.object(work.get("work_key").getAsString())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.containsAll(Arrays.asList("book.json", "page_1.mp3", "page_2.mp3", "page_3.mp3")));
    }
}

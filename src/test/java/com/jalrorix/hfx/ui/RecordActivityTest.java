package com.jalrorix.hfx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.jalrorix.hfx.R;
import com.valletix.student.Pad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/** A picture book recorded page by page and handed in. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private RecordActivity record;

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        record = Pad.open(new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("record_url", "https://web.app.example/hfx/book/b101.json").putExtra("workId", "1001_b101"));
        Pad.waitUntil("the book's pages", () -> record.countdownText.getText().toString().startsWith("1/3"));
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private void tap(View view) {
        view.performClick();
        Pad.grantPermissions(record);
        Pad.waitUntil("the main thread", () -> true);
    }

    private void recordPage() {
        tap(record.recordBtn);
        assertEquals(View.VISIBLE, record.recordingLayout.getVisibility());
        tap(record.findViewById(R.id.recording_stop));
    }

    @Test
    public void eachPageIsRecordedListenedToAndTheBookIsSubmitted() {
        for (int page = 1; page <= 3; page++) {
            assertTrue(record.countdownText.getText().toString().startsWith(page + "/3"));
            recordPage();
            assertEquals(page + "/3", record.recordProgressText.getText().toString());
            if (page < 3) {
                tap(record.pageNext);
            }
        }
        tap(record.listenBtn);
        assertEquals(View.VISIBLE, record.listeningLayout.getVisibility());
        Pad.waitUntil("the page's reading played", () -> record.listeningLayout.getVisibility() == View.GONE);

        tap(record.deleteBtn);
        assertEquals("2/3", record.recordProgressText.getText().toString());
        assertFalse(record.submitBtn.isEnabled());
        tap(record.pagePrev);
        assertTrue(record.countdownText.getText().toString().startsWith("2/3"));
        assertEquals("重录", record.recordBtn.getText().toString());
        record.submit();
        assertEquals("还有1页没有录音", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Follows a free video from a web page's modifywork command through cutting and the save form to
 * its upload. The test registers metadata for the picked file so the decoder reports a 4000 ms,
 * 320x240 video, and hands the file back as the result of the activity the page started. It then
 * moves the cut bars, picks a subtype in SaveVideoActivity and submits. Last it checks the
 * upload_work_info call the school got and the job on servers.qiniu that the work's persistent_id
 * names.
 */
package com.jalrorix.hfx.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.valletix.student.Pad;
import com.valletix.student.ui.web.BaseWebViewActivity;
import com.valletix.student.ui.web.BaseWebViewActivityTest;
import com.valletix.student.ui.web.WorksUploadTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import standin.StandInServers;

/** A picked video cut, its form filled and handed in. */
@RunWith(RobolectricTestRunner.class)
public class SaveVideoActivityTest {

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    @Test
    public void aVideoIsCutAndHandedInFromItsForm() throws Exception {
        StandInServers servers = StandInServers.start();
        servers.reset();
        WorksUploadTest.logIn();
        File video = new File(WorksUploadTest.video("1001_camera", 4), "video.mp4");
        // What the pad's decoder reads of the video.
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        BaseWebViewActivity page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/report");
        BaseWebViewActivityTest.call(page, "{\"command\":\"modifywork\",\"content_type\":\"freevideo\",\"bookid\":\"freevideo_jump\",\"work_name\":\"跳绳\"}");
        // Answering the page's started activity with RESULT_OK and the file's Uri is what leads to
        // CutVideoActivity.
        shadowOf(page).receiveResult(Pad.nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        CutVideoActivity cut = Pad.openNext();
        ((android.widget.SeekBar) cut.findViewById(com.jalrorix.hfx.R.id.cut_start)).setProgress(1000);
        ((android.widget.SeekBar) cut.findViewById(com.jalrorix.hfx.R.id.cut_end)).setProgress(3000);
        // The bars are set to 1000 and 3000 within the 4000 ms reported above. After cut_next the
        // next screen may start later than the click returns, so the test waits until a start is
        // queued before opening it.
        cut.findViewById(com.jalrorix.hfx.R.id.cut_next).performClick();
        Pad.waitUntil("the video cut", () -> Pad.nextStartedPeek() != null);
        SaveVideoActivity save = Pad.openNext();
        // The title comes from work_name in the modifywork command.
        assertEquals("跳绳", save.titleEt.getText().toString());
        save.subtypeTv.performClick();
        Pad.waitUntil("the main thread", () -> true);
        // The list is measured and laid out by hand at 800x800 so its rows exist as view holders;
        // position 4 holds the subtype 生活记录.
        save.recyclerview.measure(0, 0);
        save.recyclerview.layout(0, 0, 800, 800);
        save.recyclerview.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("生活记录", save.subtypeTv.getText().toString());
        save.submitBtn.performClick();
        Pad.waitUntil("the video handed in", save::isFinishing);

        JsonObject work = servers.school.works.works().get(0);
        assertEquals("upload_work_info", work.get("call").getAsString());
        assertEquals("freevideo_jump", work.get("bookid").getAsString());
        // job[0] is the key the job stored. Bytes 4 to 7 of that file must read ftyp, the box type
        // that opens an MP4 file.
        String[] job = servers.qiniu.job(work.get("persistent_id").getAsString());
        assertEquals("video/1001/1001_freevideo_jump.mp4", job[0]);
        assertEquals("ftyp", new String(servers.qiniu.file(job[0]), 4, 4, "US-ASCII"));
    }
}

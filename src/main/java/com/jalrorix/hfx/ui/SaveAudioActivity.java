/*
 * Completes the shared save form for a recorded story: chooseCover opens a one-image picker,
 * onActivityResult copies the pick into the work's cover file, and upload sends the story either
 * as its audio file or zipped, depending on the work's direct-upload info. The completion action
 * of the upload deletes the story audio and cover files.
 */
package com.jalrorix.hfx.ui;

import android.content.Intent;
import android.view.View;

import com.jalrorix.hfx.R;
import com.jalrorix.hfx.bean.UploadInfo;
import com.jalrorix.hfx.utils.HFXWorksUtil;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxUtil;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.jalrorix.util.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * The form of a recorded story (StoryRecordActivity): its cover is an image the user picks, copied
 * to the work's cover file. The story goes as its audio (the work's direct upload) or zipped.
 */
public class SaveAudioActivity extends SaveWorkActivity {
    /**
     * Request code matched in onActivityResult to recognise the picker's reply.
     */
    private static final int REQUEST_COVER = 1;

    View blankSubTypeView;

    @Override
    int layoutId() {
        return R.layout.hfx_activity_save_audio;
    }

    @Override
    void chooseCover() {
        startActivityForResult(new Intent(this, ImageSelectorActivity.class).putExtra("max_select_count", 1), REQUEST_COVER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick and a missing intent.
        if (requestCode != REQUEST_COVER || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<ImageSelectorActivity.Result> results = data.getParcelableArrayListExtra("result_list");
        if (results == null || results.isEmpty()) {
            return;
        }
        File file = HfxFileUtil.getCoverFile(this, workId);
        try {
            // Copying into the work's own cover file, replacing any earlier cover, keeps the cover
            // independent of the picked original.
            Files.copy(new File(results.get(0).path).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // cover now points at the copy, which the base class's submit passes to
            // saveCommitInfo.
            cover = file.getAbsolutePath();
            showCover();
        } catch (IOException e) {
            toast("封面保存失败");
        }
    }

    @Override
    void upload(String classInfo) {
        UploadInfo info = HfxUtil.getDirectUploadInfo(this, workId);
        WorkUploadCallback callback = new WorkUploadCallback(this, () -> {
            HfxFileUtil.getStoryAudioFile(this, workId).delete();
            HfxFileUtil.getCoverFile(this, workId).delete();
        });
        // Missing upload info counts as not direct, so the zip upload is the fallback.
        if (info != null && info.direct_upload) {
            // The direct upload takes the story length in whole seconds saved by
            // StoryRecordActivity.save, 0 when none was saved.
            HFXWorksUtil.startUploadAudioToOss(this, PreferenceUtil.getSharePref(this, "story_record_time_" + workId, 0), workId,
                    "audio_work", null, null, "freeaudio", workId.split("_"), classInfo, null, null, callback);
        } else {
            HFXWorksUtil.startZipAndUploadToOss(this, workId, "audio_work", null, null, "freeaudio", workId.split("_"),
                    classInfo, null, null, false, callback);
        }
    }
}

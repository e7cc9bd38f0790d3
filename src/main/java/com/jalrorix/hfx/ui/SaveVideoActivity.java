/*
 * Completes the shared save form for a cut video in three asynchronous stages: upload transcodes
 * the mp4 into a temporary file and renames it to the upload file, uploadToStore sends that file
 * and receives a persistent id, and handIn posts the work's details with that id. The class choice
 * passed to upload is kept in a field because handIn runs only after both earlier stages finish.
 * Each failure hides the progress shown by the base class's submit and reports an error; success
 * deletes the local video folder and closes the screen.
 */
package com.jalrorix.hfx.ui;

import android.content.Intent;

import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.bean.VideoInfo;
import com.jalrorix.hfx.utils.HFXWorksUtil;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxPreferenceUtil;
import com.jalrorix.hfx.utils.HfxUtil;
import com.jalrorix.util.FileUtil;

import java.io.File;
import java.io.IOException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MultipartBody;

/**
 * The form of a cut video (CutVideoActivity): its cover is a frame picked in CoverActivity. The
 * video is transcoded, uploaded to the video store and handed in with its persistent id, as the
 * pages' video works are.
 */
public class SaveVideoActivity extends SaveWorkActivity {
    /**
     * Request code for CoverActivity's result.
     */
    private static final int REQUEST_COVER = 700;
    /**
     * The class choice from SaveWorkActivity.submit, kept for handIn.
     */
    private String classInfo;

    @Override
    int layoutId() {
        return R.layout.hfx_activity_save_video;
    }

    @Override
    void chooseCover() {
        CoverActivity.startForResult(this, workId, REQUEST_COVER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COVER && resultCode == RESULT_OK && data != null) {
            // The chosen frame time is stored per work, 500 when the reply lacks it, and
            // uploadToStore later passes it with the upload.
            HfxPreferenceUtil.saveVideoCoverTime(this, workId, data.getIntExtra("RESULT_TIME", 500));
            cover = data.getStringExtra("RESULT_IMGPATH");
            showCover();
        }
    }

    @Override
    void upload(String classInfo) {
        this.classInfo = classInfo;
        VideoInfo info = HfxUtil.getVideoInfo(this, workId);
        if (info == null || !info.getMp4File(this).exists()) {
            hideDeterminateProgress();
            showErrorDialog("视频文件丢失", true);
            return;
        }
        File upload = info.getUpLoadFile(this);
        // A non-empty upload file left by an earlier successful transcode is reused and
        // transcoding is skipped.
        if (upload.length() > 0) {
            uploadToStore(info);
            return;
        }
        File temp = info.getUpLoadTempFile(this);
        // Transcoding writes to a temporary file so an interrupted run never leaves a non-empty
        // upload file for the check above to reuse.
        HFXWorksUtil.startVideoTransCode(info.videoWidth, info.videoHeight, info.getMp4File(this).getAbsolutePath(),
                temp.getAbsolutePath(), new HFXWorksUtil.VideoTransCallback() {
                    @Override
                    public void onTranscodeProgress(int duration) {
                        // Progress as a percent of the video's duration, capped at 100: with
                        // info.duration 40000 and duration 10000 it shows 25; a zero duration
                        // shows 0.
                        updateDeterminateProgress("转码中...", info.duration > 0 ? Math.min(100, duration * 100 / info.duration) : 0);
                    }

                    @Override
                    public void onTranscodeFinished(boolean success) {
                        // Only a successful transcode whose output is renamed into place goes on
                        // to the upload; otherwise the temp file is removed.
                        if (success && FileUtil.renameFile(temp, upload)) {
                            uploadToStore(info);
                        } else {
                            temp.delete();
                            hideDeterminateProgress();
                            showTipsDialog("很抱歉", "转码出现问题");
                        }
                    }
                });
    }

    private void uploadToStore(VideoInfo info) {
        File upload = info.getUpLoadFile(this);
        HFXWorksUtil.startUploadQiNiu(this, HfxPreferenceUtil.getVideoCoverTime(this, workId), workId, upload,
                new HFXWorksUtil.UploadQiNiuCallback() {
                    @Override
                    public void onError(String msg) {
                        hideDeterminateProgress();
                        showErrorDialog(msg, false);
                    }

                    @Override
                    public void onLoginError() {
                        hideDeterminateProgress();
                        // A login failure ends the progress and sends the user to log in rather
                        // than showing an error.
                        login();
                    }

                    @Override
                    public void onUploadProgress(double progress) {
                        // The reported progress is treated as a fraction: 0.37 becomes 37.
                        updateDeterminateProgress("正在上传...", (int) (progress * 100));
                    }

                    @Override
                    public void onSuccess(String persistentId) {
                        handIn(info, persistentId);
                    }
                });
    }

    /**
     * Returns the saved class details as text, or an empty string when the file is absent or
     * unreadable.
     */
    private String classDetails() {
        File file = new File(HfxFileUtil.getUserWorkDir(this, workId), "class_info.json");
        try {
            return file.exists() ? FileUtil.FileToString(file, "UTF-8") : "";
        } catch (IOException e) {
            return "";
        }
    }

    private void handIn(VideoInfo info, String persistentId) {
        String[] parts = workId.split("_");
        // bookid is the second and third underscore parts when the id has at least three: a_b_c_d
        // gives b_c, and shorter ids are sent whole. A null class choice sends the saved class
        // details; an empty one sends an empty class_info.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content_type", "freevideo")
                .addFormDataPart("bookid", parts.length > 2 ? parts[1] + "_" + parts[2] : workId)
                .addFormDataPart("file_size", String.valueOf(info.getUpLoadFile(this).length()))
                .addFormDataPart("persistent_id", persistentId)
                .addFormDataPart("parameters", "")
                .addFormDataPart("class_info", classInfo != null ? classInfo : classDetails())
                .build();
        ApiHandler.getBaseApi(this).uploadWorkInfo(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideDeterminateProgress();
                    // errcode 0 is success and deletes the local video folder before finishing;
                    // 1001 leads to login; any other code is shown as a failure.
                    if (result.errcode == 0) {
                        FileUtil.deleteDir(info.getVideoDir(this));
                        toast("提交成功");
                        finish();
                    } else if (result.errcode == 1001) {
                        login();
                    } else {
                        showErrorDialog("提交失败", false);
                    }
                }, error -> {
                    hideDeterminateProgress();
                    showErrorDialog("提交失败", false);
                });
    }
}

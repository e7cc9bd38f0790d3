package com.jalrorix.hfx.bean;

import android.content.Context;

import com.jalrorix.hfx.utils.HfxFileUtil;

import java.io.File;

/**
 * A video work: its id, size and length (ms), and its files in the work's folder.
 */
public class VideoInfo {
    public String videoId;
    public int videoWidth;
    public int videoHeight;
    public int duration;

    public File getVideoDir(Context context) {
        return HfxFileUtil.getUserWorkDir(context, videoId);
    }

    public File getMp4File(Context context) {
        return new File(getVideoDir(context), "video.mp4");
    }

    public File getUpLoadFile(Context context) {
        return new File(getVideoDir(context), "upload.mp4");
    }

    public File getUpLoadTempFile(Context context) {
        return new File(getVideoDir(context), "upload_temp.mp4");
    }
}

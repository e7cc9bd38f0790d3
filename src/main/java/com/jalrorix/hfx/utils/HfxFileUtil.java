package com.jalrorix.hfx.utils;

import android.content.Context;

import java.io.File;

/**
 * The folders of the user's works: one folder a work, named by its id.
 */
public class HfxFileUtil {

    public static File getUserWorkDir(Context context, String workId) {
        File dir = new File(context.getFilesDir(), "hfx/works/" + workId);
        dir.mkdirs();
        return dir;
    }

    public static File getStoryAudioFile(Context context, String workId) {
        return new File(getUserWorkDir(context, workId), "story.mp3");
    }

    public static File getCoverFile(Context context, String workId) {
        return new File(getUserWorkDir(context, workId), "cover.jpg");
    }
}

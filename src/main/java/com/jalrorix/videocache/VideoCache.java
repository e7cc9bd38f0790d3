package com.jalrorix.videocache;

import android.content.Context;

import com.jalrorix.util.MD5Util;

import java.io.File;

/**
 * The lesson-video cache: one folder and one file name per video URL, shared by the download
 * planner, the downloaders, the FTP server that hands videos to other pads and playback.
 */
public class VideoCache {

    /**
     * The folder "video-cache" in the app's external cache, or in its internal cache when there is
     * no external storage.
     */
    public static File getCacheDir(Context context) {
        File base = context.getExternalCacheDir();
        return new File(base != null ? base : context.getCacheDir(), "video-cache");
    }

    /**
     * The MD5 of the URL, with the extension of the URL's path (e.g. ".mp4") when it has one.
     */
    public static String getFileName(String url) {
        String path = url == null ? "" : url;
        int end = path.length();
        for (char stop : new char[]{'?', '#'}) {
            int index = path.indexOf(stop);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        path = path.substring(0, end);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String extension = dot > slash && path.length() - dot <= 5 ? path.substring(dot) : "";
        return MD5Util.md5(url == null ? "" : url) + extension;
    }
}

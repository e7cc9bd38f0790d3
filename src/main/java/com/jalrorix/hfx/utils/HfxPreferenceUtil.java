package com.jalrorix.hfx.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The works' settings: a video's cover time (ms) and the books a user has handed in.
 */
public class HfxPreferenceUtil {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("hfx_pref", Context.MODE_PRIVATE);
    }

    public static int getVideoCoverTime(Context context, String videoId) {
        return sp(context).getInt("video_cover_time_" + videoId, 500);
    }

    public static void saveVideoCoverTime(Context context, String videoId, int time) {
        sp(context).edit().putInt("video_cover_time_" + videoId, time).apply();
    }

    public static void setRecordBookInWork(Context context, String userId, String workId, boolean inWork) {
        sp(context).edit().putBoolean("book_in_work_" + userId + "_" + workId, inWork).apply();
    }
}

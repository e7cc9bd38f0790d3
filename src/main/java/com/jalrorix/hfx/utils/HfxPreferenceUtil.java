package com.jalrorix.hfx.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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

    /** The ids of the works the user has handed in as books, in order. */
    public static List<String> getRecordBooksInWork(Context context, String userId) {
        String prefix = "book_in_work_" + userId + "_";
        List<String> workIds = new ArrayList<>();
        for (Map.Entry<String, ?> entry : sp(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && Boolean.TRUE.equals(entry.getValue())) {
                workIds.add(entry.getKey().substring(prefix.length()));
            }
        }
        Collections.sort(workIds);
        return workIds;
    }
}

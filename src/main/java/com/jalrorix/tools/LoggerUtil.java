package com.jalrorix.tools;

import android.util.Log;

/**
 * Log helper of the tools package: messages go to logcat under "LoggerUtil".
 */
public class LoggerUtil {
    private static final String TAG = "LoggerUtil";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

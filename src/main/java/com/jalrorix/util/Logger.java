package com.jalrorix.util;

import android.util.Log;

/**
 * Log helper: writes to logcat under the given tag, or under "Logger" when none is given.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }
}

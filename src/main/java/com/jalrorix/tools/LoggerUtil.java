package com.jalrorix.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log helper of the tools package: messages go to logcat under "LoggerUtil" and, once init has
 * named the app, to the app's log file of the day in its "logs" folder (what UploadLogUtil sends).
 */
public class LoggerUtil {
    private static final String TAG = "LoggerUtil";
    private static File logDir;

    /** The app's log files are kept in its files folder, under "logs". */
    public static synchronized void init(Context context) {
        logDir = new File(context.getFilesDir(), "logs");
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        write("E", TAG, msg);
    }

    public static void e(Throwable t, String msg) {
        Log.e(TAG, msg, t);
        write("E", TAG, msg + "\n" + Log.getStackTraceString(t));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
        write("D", TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (logDir == null || (!logDir.isDirectory() && !logDir.mkdirs())) {
            return;
        }
        Date now = new Date();
        File file = new File(logDir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try (OutputStream out = new FileOutputStream(file, true)) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + msg + "\n";
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "cannot write the log file", e);
        }
    }
}

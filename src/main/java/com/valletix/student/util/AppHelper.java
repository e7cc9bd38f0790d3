/*
 * Keeps the Application and a list of tracked activities, both set once by init, which must run
 * before any other call here. getApp fails fast before init. The activity list lets
 * finishAllActivities close every tracked screen before ending the process. It also builds the
 * user agent string and the base URL from the stored environment.
 */
package com.valletix.student.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: App帮助类<br/>
 */
public class AppHelper {
    private static Application app;
    private static List<Activity> activities;

    /**
     * Only the first call stores the application and creates the activity list. Later calls are
     * ignored, so the list is never reset.
     */
    public static void init(Application app) {
        if (AppHelper.app == null) {
            AppHelper.app = app;
            activities = new ArrayList<>();
        }
    }

    public static Application getApp() {
        if (app == null) {
            throw new NullPointerException("u should init first");
        }
        return app;
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Compares the fully qualified class name and returns the first matching tracked instance, or
     * null if none matches.
     */
    public static Activity findActivity(String name) {
        for (Activity activity : activities) {
            if (TextUtils.equals(activity.getClass().getName(), name))
                return activity;
        }
        return null;
    }

    public static void finishAllActivities() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // The Handler is bound to the calling thread's Looper. It kills the process 500 ms later,
        // after finish() has been requested on each activity.
        new Handler().postDelayed(AppHelper::exitProcess, 500);
    }

    private static void exitProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // 测试用代码
    public static File getTestDownloadDir() {
        // Uses the external cache directory when there is one, otherwise the internal cache.
        File dir = new File(app.getExternalCacheDir() == null ? app.getCacheDir() : app.getExternalCacheDir(), "test-download");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static String getUserAgent(Context context) {
        String ua = NetworkUtil.getDefaultUserAgent(context);
        return ua + " NBClassroom/Android/" + Utils.getVersionName(context);
    }

    public static String getBaseUrl() {
        // The host comes from the environment stored in preferences, so the URL follows that
        // setting.
        return Utils.format("https://%s/btob/vschool_class/", PreferenceUtil.getEnv(getApp()));
    }
}

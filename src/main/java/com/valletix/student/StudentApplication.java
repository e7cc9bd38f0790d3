package com.valletix.student;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.utils.Consts;
import com.alibaba.android.arouter.utils.PackageUtils;
import com.jalrorix.tools.LoggerUtil;
import com.valletix.student.util.AppHelper;

import java.util.Arrays;
import java.util.HashSet;

public class StudentApplication extends Application {
    /**
     * The route tables, registered by name: ARouter would otherwise find them by scanning the dex
     * files, which finds nothing where the app runs from plain class files.
     */
    private static final String[] ROUTE_TABLES = {
            "com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$wangxiao",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$student",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$hfx",
            // The stand-ins of the game, evaluation and face check modules (stubs/java).
            "com.alibaba.android.arouter.routes.ARouter$$Root$$standin",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$standin",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$hfx",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$student",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$wangxiao",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.init(this);
        LoggerUtil.init(this);
        registerActivityLifecycleCallbacks(new ActivityTracker());
        initRouter();
    }

    private void initRouter() {
        // ARouter reads its table list from this cache when the app's version is the one it saw
        // last; marking this version as seen makes init read the list instead of scanning.
        getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, Context.MODE_PRIVATE).edit()
                .putStringSet(Consts.AROUTER_SP_KEY_MAP, new HashSet<>(Arrays.asList(ROUTE_TABLES)))
                .commit();
        PackageUtils.isNewVersion(this);
        PackageUtils.updateVersion(this);
        ARouter.init(this);
    }

    /**
     * Keeps AppHelper's list of living activities.
     */
    private static class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            AppHelper.addActivity(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            AppHelper.removeActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}

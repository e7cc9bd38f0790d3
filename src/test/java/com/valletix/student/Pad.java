package com.valletix.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.valletix.student.cache.CacheManager;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.util.AppHelper;
import com.jalrorix.videocache.VideoCache;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the pad's host does for the app under Robolectric: runs the main thread, answers
 * permission requests as a user who grants them, and opens the activities the app starts.
 */
public final class Pad {
    private static final Map<Object, Boolean> answered = new IdentityHashMap<>();
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    /** The wall clock when the main thread's clock last caught up with it. */
    private static long clock;

    private Pad() {
    }

    /**
     * Runs the main thread until the condition holds, its clock going on with the wall clock (for
     * the app's delayed messages); fails after ten seconds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 10_000, condition);
    }

    /** Runs the main thread until the condition holds; fails after the time given. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clock == 0 ? 0 : now - clock));
            clock = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the view as a user does: grants what the tap asks for, then runs the main thread. */
    public static void tap(Activity activity, View view) {
        view.performClick();
        grantPermissions(activity);
        waitUntil("the main thread", () -> true);
    }

    /** Grants each permission request the activity has made, as the user taps "allow". */
    public static void grantPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request;
        while ((request = shadow.getLastRequestedPermission()) != null && !answered.containsKey(request)) {
            answered.put(request, true);
            // As the system does before it delivers the result, so the app may ask again.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            String[] permissions = request.requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, permissions, results);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The intent of the next activity the app started, or null; the host's own permission screens are skipped. */
    public static Intent nextStarted() {
        Intent intent = nextStartedPeek();
        if (intent != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    /** The intent of the next activity the app started, left in place; null when there is none. */
    public static Intent nextStartedPeek() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Opens the activity an intent names, as the system would: a singleTask activity that is
     * running gets the intent in onNewIntent, and the activities above it are finished; so does a
     * singleTop one on top.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> top = runningOnTop(type);
        if (top != null) {
            return top.newIntent(intent).get();
        }
        ActivityController<T> running = runningSingleTask(type);
        if (running != null) {
            for (ActivityController<?> above : opened.subList(opened.indexOf(running) + 1, opened.size())) {
                if (!above.get().isDestroyed()) {
                    above.get().finish();
                    above.pause().stop().destroy();
                }
            }
            return running.newIntent(intent).get();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> runningSingleTask(Class<T> type) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), type), 0);
            if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        for (ActivityController<?> controller : opened) {
            if (controller.get().getClass() == type && !controller.get().isDestroyed()) {
                return (ActivityController<T>) controller;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> runningOnTop(Class<T> type) {
        Activity top = top();
        if (top == null || top.getClass() != type || launchMode(type) != ActivityInfo.LAUNCH_SINGLE_TOP) {
            return null;
        }
        for (ActivityController<?> controller : opened) {
            if (controller.get() == top) {
                return (ActivityController<T>) controller;
            }
        }
        return null;
    }

    private static int launchMode(Class<?> type) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), type), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** The activity on top: the last one opened that is still on screen, or null. */
    public static Activity top() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity activity = opened.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** Destroys the activities that finished, as the system does once they leave the screen. */
    public static void destroyFinished() {
        for (ActivityController<?> controller : opened) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The pad's storage as the host reports it to StatFs: a 32 GB disk with that much free. */
    public static void disk(long freeBytes) {
        File cache = VideoCache.getCacheDir(RuntimeEnvironment.getApplication());
        cache.mkdirs();
        ShadowStatFs.registerStats(cache, (int) ((32L << 30) / ShadowStatFs.BLOCK_SIZE),
                (int) (freeBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
    }

    /** Hands a finished activity's result to the activity that started it for one, as the system does. */
    public static void returnResult(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the next activity the app started; fails when it started none. */
    public static <T extends Activity> T openNext() throws ClassNotFoundException {
        Intent next = nextStarted();
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        return open(next);
    }

    /**
     * Ends the app's process: destroys the activities the host opened and drops the state that
     * lives as long as the process (AppHelper, the router, the device session and the cache
     * database), so the next test's Application starts
     * them anew as a new process would.
     */
    public static void endProcess() throws ClassNotFoundException {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        clock = 0;
        DeviceManager.getInstance().stop();
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppHelper.class, "app", null);
        ReflectionHelpers.setStaticField(ARouter.class, "hasInit", false);
        ReflectionHelpers.setStaticField(Class.forName("com.alibaba.android.arouter.launcher._ARouter"), "hasInit", false);
    }

    /**
     * Runs the app from the activity as the host would: grants what it asks, opens what it starts,
     * until nothing new has happened for the quiet time. Returns the activity on top.
     */
    public static Activity follow(Activity activity, long quietMillis) throws ClassNotFoundException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            grantPermissions(activity);
            waitUntil("the main thread", () -> true);
            destroyFinished();
            Intent next = nextStarted();
            if (next != null) {
                activity = open(next);
                quietSince = System.currentTimeMillis();
            }
        }
        return activity;
    }

    /** The texts a user sees on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a user sees in the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}

/*
 * Runs one pad of the cascade under Robolectric, choosing the assistant or the student flow by
 * PAD, and then lists the video cache's files. Both flows drive the app through Pad: follow and
 * watch open what the app starts, and tap runs the main thread once after a click. show and watch
 * share shown and shownAt, so a screen is printed only when its class or texts change, and watch
 * prints at most once a second.
 */
package com.valletix.student;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.videocache.VideoCache;
import com.valletix.student.device.DeviceInfo;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.ui.assist.AssistDeviceFragment;
import com.valletix.student.ui.assist.AssistDeviceFragmentTest;
import com.valletix.student.ui.assist.AssistMainActivity;
import com.valletix.student.ui.assist.LoginActivity;
import com.valletix.student.ui.assist.LoginActivityTest;
import com.valletix.student.ui.student.TodaySchedulesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * One pad of the LAN cascade (build/cascade.sh), chosen by -Dcascade.pad: "pad1" is the
 * assistant's pad, with the stand-in servers, logged in to the console, adding classes 501 and 502
 * by their QR codes, going through scan, select and prepare, and ending the session with 退出; "pad2" is a
 * student pad's home, showing what the assistant's packets open, until 退出 ends its app. Each
 * prints the screens it reaches and, at the end, the files of its video cache. Not part of the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class CascadeStart {
    /**
     * Any value other than "pad1" runs the student flow; the value also prefixes every printed
     * line.
     */
    private static final String PAD = System.getProperty("cascade.pad", "pad1");
    /**
     * The class name plus visible texts last printed; show compares against it to skip repeats.
     */
    private String shown = "";
    private long shownAt;

    @Test
    public void start() throws Exception {
        // 8L << 30 reports 8 GiB (8,589,934,592 bytes) free, out of 32 GB, for the video cache's
        // directory.
        Pad.disk(8L << 30);
        if (PAD.equals("pad1")) {
            assistant();
        } else {
            student();
        }
        File[] files = VideoCache.getCacheDir(RuntimeEnvironment.getApplication()).listFiles();
        System.out.println(PAD + "> The video cache holds:");
        // listFiles gives null when the directory is missing or unreadable; the empty array then
        // prints no entries instead of failing.
        for (File file : files == null ? new File[0] : files) {
            System.out.println(PAD + ">   " + file.getName() + " (" + file.length() + " bytes)");
        }
    }

    private void assistant() throws Exception {
        StandInServers servers = StandInServers.start();
        AssistDeviceFragmentTest.addBackCamera();
        // A 3000 ms quiet time lets the launcher open whatever it starts before the first screen
        // is printed.
        Activity home = show(Pad.follow(Pad.open(launcher()), 3000));
        say("Tapping 用户登录, logging in the assistant by password:");
        home.findViewById(R.id.iv_login_bg).performClick();
        // The click starts the login activity; follow opens it, and its result is cast on the
        // assumption that it is on top.
        LoginActivity login = (LoginActivity) Pad.follow(home, 1000);
        AssistMainActivity console = (AssistMainActivity) show(Pad.open(LoginActivityTest.logInByPassword(login,
                "13900000001", "zhujiao1")));
        for (long id : new long[]{501, 502}) {
            say("Tapping the add cell, holding the QR code of class " + id + " before the camera:");
            AssistDeviceFragmentTest.scanQrCode(console, servers.school.assist.qrUrl(id));
            show(Pad.follow(console, 2000));
        }

        say("Tapping 下一步: scanning for pads");
        tap(console, R.id.assist_device_right_tip1);
        // Waits until the device page shows the text that two devices were found.
        watch("the student pad", () -> Pad.visibleTexts(console).contains("共发现2台设备"));
        say("Tapping pad 1: it lights up");
        RecyclerView pads = console.findViewById(R.id.assist_scan_device_list);
        // List.contains compares whole texts, so only a row with a text exactly "1" is clicked,
        // not one with "1" inside a longer text.
        for (int i = 0; i < pads.getChildCount(); i++) {
            if (Pad.visibleTexts(pads.getChildAt(i)).contains("1")) {
                pads.getChildAt(i).performClick();
            }
        }
        // The sleep does not run the main thread; the next tap's waitUntil advances its clock by
        // the elapsed 3 s, so delayed messages due meanwhile run then.
        Thread.sleep(3000);
        say("Tapping 下一步: the pads' caches");
        tap(console, R.id.assist_device_right_tip1);
        // True once no registered device has cacheState 0; an empty registry also counts as done.
        watch("the pads' cache states", () -> {
            for (DeviceInfo device : DeviceManager.getInstance().getHandler().getRegistry().getDevices()) {
                if (device.cacheState == 0) {
                    return false;
                }
            }
            return true;
        });
        say("Tapping 开始准备");
        tap(console, R.id.assist_device_right_tip1);
        // The confirmation dialog is looked up once, right after the tap; if none has a view yet,
        // nothing is confirmed and the flow waits for the prepared room directly.
        for (Fragment fragment : ((FragmentActivity) console).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogUtil.ImageDialog && fragment.getView() != null) {
                show(console);
                say("Tapping 确认");
                fragment.getView().findViewById(R.id.bt_dialog_right).performClick();
            }
        }
        watch("the prepared room", () -> Pad.visibleTexts(console).contains("完成"));
        say("Tapping 退出: the student pads' apps end");
        tap(console, R.id.assist_device_right_tip2);
        Thread.sleep(3000);
        say("Tapping 完成");
        tap(console, R.id.assist_device_right_tip1);
        show(console);
    }

    private void student() throws Exception {
        // The student pad only opens its home and lets watch act as host until its own process is
        // marked killed.
        Pad.follow(Pad.open(launcher()), 3000);
        watch("the assistant's 退出", () -> ShadowProcess.wasKilled(Process.myPid()));
        say("The app has ended (its process killed)");
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TodaySchedulesActivity.class.getName());
    }

    private static void tap(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // The always-true condition makes waitUntil run the main thread exactly once, catching its
        // clock up with the wall clock.
        Pad.waitUntil("the main thread", () -> true);
    }

    /**
     * Runs the pad as its host (opening what the app starts) until the condition holds, printing
     * the screen on top whenever it changes, at most once a second; fails after five minutes.
     */
    private void watch(String what, BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + 300_000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Activity top = Pad.top();
            if (top != null) {
                // With a screen on top, follow for 300 ms opens what the app started; with none,
                // the thread sleeps and the main thread runs once.
                Pad.follow(top, 300);
            } else {
                Thread.sleep(300);
                Pad.waitUntil("the main thread", () -> true);
            }
            top = Pad.top();
            // Printing is limited to once a second, counted from the last print that showed
            // something new.
            if (top != null && System.currentTimeMillis() - shownAt > 1000) {
                show(top);
            }
        }
        // Prints the final screen once the condition holds, even inside the one-second limit.
        if (Pad.top() != null) {
            show(Pad.top());
        }
    }

    /** Prints the screen when it shows something new; of the console, its device page. */
    private Activity show(Activity screen) {
        View root = screen.getWindow().getDecorView();
        for (Fragment fragment : screen instanceof FragmentActivity
                ? ((FragmentActivity) screen).getSupportFragmentManager().getFragments() : new ArrayList<Fragment>()) {
            // Of the console, only the device fragment's view is read; the last such fragment in
            // the list wins, and other fragments leave the root unchanged.
            root = fragment instanceof AssistDeviceFragment ? fragment.getView() : root;
        }
        List<String> texts = Pad.visibleTexts(root);
        // For example, the same activity showing the same texts makes an equal string and prints
        // nothing.
        if (!(screen.getClass().getName() + texts).equals(shown)) {
            shown = screen.getClass().getName() + texts;
            shownAt = System.currentTimeMillis();
            say("Screen: " + screen.getClass().getName());
            for (String text : texts) {
                say("  " + text);
            }
        }
        return screen;
    }

    private static void say(String line) {
        System.out.println(PAD + "> " + line);
    }
}

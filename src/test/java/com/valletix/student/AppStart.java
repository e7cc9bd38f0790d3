/*
 * Walks the app through its screens as a person would. start picks one of two runs from the
 * start.code property. Each step taps a view, then Pad.follow gives the screen on top within a
 * limit, and show prints that screen and returns it so calls can be chained. home prepares a back
 * camera and a Wi-Fi connection, launches TodaySchedulesActivity and hands the assistant's console
 * to console; lessonCard and opened handle cards that may pass through a student pick. One
 * TodaySchedulesActivity instance serves the whole home run, so each detour finishes the screens
 * it opened in order to come back to it.
 */
package com.valletix.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valletix.student.ui.SplashActivity;
import com.valletix.student.ui.invite.FigureActivity;
import com.valletix.student.ui.assist.AssistDeviceFragmentTest;
import com.valletix.student.ui.assist.AssistMainActivity;
import com.valletix.student.ui.assist.AssistNetworkFragmentTest;
import com.valletix.student.ui.assist.LoginActivity;
import com.valletix.student.ui.assist.LoginActivityTest;
import com.valletix.student.ui.invite.InviteActivity;
import com.valletix.student.ui.student.LessonStartActivity;
import com.valletix.student.ui.student.LessonStartActivityTest;
import com.valletix.student.ui.student.SimpleLoginActivity;
import com.valletix.student.ui.student.TodaySchedulesActivity;
import com.valletix.student.ui.student.TodaySchedulesActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.HomeApi;
import standin.StandInServers;

/**
 * Starts the app as the pad's launcher does, with the stand-in servers running: grants what it
 * asks, opens what it starts, and prints each screen it reaches. Given an invitation code
 * (-Dstart.code), it types it as a pupil would, takes the figure offered, enters the classroom,
 * goes back and types it again, now entering directly. The last screen is saved as
 * target/start.png. Given "home" (build/start.sh home), it starts the pad's home instead and runs
 * its jobs from it (see home). Run by build/start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = AssistNetworkFragmentTest.NetworkCounters.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServers servers = StandInServers.start();
        // "home" selects the home run. Any other non-empty value is typed as an invitation code,
        // and an empty value only launches and saves.
        if (System.getProperty("start.code", "").equals("home")) {
            save(home(servers));
            return;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.valletix.student", SplashActivity.class.getName());
        // The splash is built with the launcher Intent and followed with a limit of 3000; whatever
        // screen it ends on is the first top.
        Activity top = show(Pad.follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get(), 3000));

        String code = System.getProperty("start.code", "");
        // The code is typed only if the app landed on InviteActivity; otherwise that first screen
        // is saved as it is.
        if (!code.isEmpty() && top instanceof InviteActivity) {
            InviteActivity invite = (InviteActivity) top;
            top = enter(invite, code);
            if (top instanceof FigureActivity) {
                System.out.println("Tapping the figure:");
                top.findViewById(R.id.cl_figure).performClick();
                top = show(Pad.follow(top, 3000));
            }
            System.out.println("Back to the keypad, the same code again:");
            // Finishing the top brings back the keypad. The same InviteActivity is still held in
            // invite, so enter can type into it a second time.
            top.finish();
            top = enter(invite, code);
        }
        save(top);
    }

    /**
     * Starts the pad's home from its own launcher entry, opens the keypad from it, logs a student
     * in by SMS code, pages the week calendar, logs out, then logs in the demo account and an
     * assistant, whose console's jobs it runs.
     */
    private static Activity home(StandInServers servers) throws Exception {
        HomeApi server = servers.school.home;
        // The camera and a connected Wi-Fi named 校园网 are set before the home is opened.
        AssistDeviceFragmentTest.addBackCamera();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("校园网");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.valletix.student", TodaySchedulesActivity.class.getName());
        // This home is kept for the whole run; later steps return to it by finishing what they
        // opened.
        TodaySchedulesActivity home = (TodaySchedulesActivity) show(Pad.follow(Pad.open(launcher), 3000));
        System.out.println("Tapping 输入邀请码:");
        home.findViewById(R.id.ll_lesson_empty).findViewById(R.id.iv_invite).performClick();
        // The keypad opened from the empty-lessons card is only printed, then closed.
        show(Pad.follow(home, 1000)).finish();

        System.out.println("Tapping 用户登录:");
        home.findViewById(R.id.iv_login_bg).performClick();
        LoginActivity login = (LoginActivity) show(Pad.follow(home, 1000));
        String student = "13800000001";
        System.out.println("Typing " + student + ", tapping 获取验证码:");
        ((EditText) login.findViewById(R.id.et_user)).setText(student);
        login.findViewById(R.id.tv_get_code).performClick();
        // The code is read from the home server's record for that number once the request has
        // reached it, and is then typed into et_pwd.
        Pad.waitUntil("the SMS code", () -> server.lastCode(student) != null);
        System.out.println("Typing the code, tapping 登录:");
        ((EditText) login.findViewById(R.id.et_pwd)).setText(server.lastCode(student));
        login.findViewById(R.id.iv_login).performClick();
        show(Pad.follow(login, 3000));
        // After the SMS login the first two lesson cards are tried; the demo account later tries
        // only the first.
        lessonCard(home, 0);
        lessonCard(home, 1);

        System.out.println("Tapping 全部课程, then the next week:");
        home.findViewById(R.id.iv_all_bg).performClick();
        Activity calendar = show(Pad.follow(home, 2000));
        calendar.findViewById(R.id.iv_right).performClick();
        show(Pad.follow(calendar, 2000)).finish();

        System.out.println("Back, tapping 王小明, then 退出登录 and its confirmation:");
        home.findViewById(R.id.iv_login_bg).performClick();
        Activity logout = show(Pad.follow(home, 2000));
        logout.findViewById(R.id.iv_logout).performClick();
        TodaySchedulesActivityTest.tapDialog((FragmentActivity) logout, R.id.bt_dialog_right);
        show(Pad.follow(logout, 3000));

        System.out.println("Tapping 用户登录, logging in the demo account by password:");
        home.findViewById(R.id.iv_login_bg).performClick();
        login = (LoginActivity) Pad.follow(home, 1000);
        Pad.open(LoginActivityTest.logInByPassword(login, "13700000001", "yanshi01"));
        show(Pad.follow(home, 3000));
        lessonCard(home, 0);

        System.out.println("Tapping 用户登录, logging in an assistant by password:");
        home.findViewById(R.id.iv_login_bg).performClick();
        login = (LoginActivity) Pad.follow(home, 1000);
        // The assistant's login leads to the console, and the screen console ends on is what start
        // saves.
        AssistMainActivity console = (AssistMainActivity) show(Pad.open(
                LoginActivityTest.logInByPassword(login, "13900000001", "zhujiao1")));
        return console(console, servers, home);
    }

    /**
     * Runs the assistant console's jobs: adds two classes by their QR codes, deletes one, tests the
     * network, sends the log, leaves, and logs in again to the refreshed class list.
     */
    private static Activity console(AssistMainActivity console, StandInServers servers, TodaySchedulesActivity home)
            throws Exception {
        // For classes 501 and 502, the QR URL from the assist server is scanned on the console,
        // and the console is followed after each scan.
        for (long id : new long[]{501, 502}) {
            System.out.println("Tapping the add cell, holding the QR code of class " + id + " before the camera:");
            AssistDeviceFragmentTest.scanQrCode(console, servers.school.assist.qrUrl(id));
            show(Pad.follow(console, 2000));
        }
        System.out.println("Long-pressing the second class, tapping its delete mark and 确认:");
        // The card at child index 2 is long-pressed so that its delete mark shows, and the removal
        // is then confirmed in the dialog.
        View card = ((RecyclerView) console.findViewById(R.id.assist_device_class_list)).getChildAt(2);
        card.performLongClick();
        card.findViewById(R.id.assist_class_delete).performClick();
        TodaySchedulesActivityTest.tapDialog(console, R.id.bt_dialog_right);
        show(console);

        System.out.println("Tapping 网络检测, then 开始检测 (30 s):");
        console.findViewById(R.id.assist_network_menu).performClick();
        View button = console.findViewById(R.id.assist_network_button);
        Pad.waitUntil("the network page", button::isShown);
        button.performClick();
        // The speed test is done when the button is enabled again; this wait has a limit of
        // 40_000.
        Pad.waitUntil("the speed test", 40_000, button::isEnabled);
        show(console);

        System.out.println("Long-pressing the version, tapping 确定:");
        console.findViewById(R.id.assist_version).performLongClick();
        TodaySchedulesActivityTest.tapDialog(console, R.id.bt_dialog_right);
        // Any toast ends the wait, and the number of log files held by the school web server is
        // printed with it.
        Pad.waitUntil("the upload", () -> ShadowToast.getLatestToast() != null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "; the school kept "
                + servers.school.web.logs().size() + " log file(s)");

        System.out.println("Tapping 去上课, then 确认; logging in again:");
        console.findViewById(R.id.assist_lesson_menu).performClick();
        TodaySchedulesActivityTest.tapDialog(console, R.id.bt_dialog_right);
        show(Pad.follow(home, 1000)).findViewById(R.id.iv_login_bg).performClick();
        LoginActivity login = (LoginActivity) Pad.follow(home, 1000);
        login.findViewById(R.id.tv_password).performClick();
        ((EditText) login.findViewById(R.id.et_user)).setText("13900000001");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("zhujiao1");
        login.findViewById(R.id.iv_login).performClick();
        // The login answers either by starting an activity or by showing a dialog fragment, so the
        // wait accepts either; a dialog is confirmed before the login is followed.
        Pad.waitUntil("the login's answer", () -> Pad.nextStartedPeek() != null
                || !login.getSupportFragmentManager().getFragments().isEmpty());
        if (Pad.nextStartedPeek() == null) {
            // The console's own lock broadcast, heard less than 10 s ago, counts as an assistant online.
            System.out.println("Dialog 登录提醒 (an assistant online on this WIFI); tapping 确认:");
            TodaySchedulesActivityTest.tapDialog(login, R.id.bt_dialog_right);
        }
        return show(Pad.follow(login, 2000));
    }

    /**
     * Taps a lesson card of the home: the lesson screen opens, directly for a logged-in student,
     * else after the student pick (the first student, confirmed). A lesson not ended enters its
     * classroom by itself; an ended one's button opens its replay. Back to the home.
     */
    private static void lessonCard(TodaySchedulesActivity home, int card) throws Exception {
        // The lesson name is read before the tap because LessonStartActivityTest.page uses it to
        // find that lesson's page.
        View view = ((RecyclerView) home.findViewById(R.id.discreteScrollView)).getChildAt(card);
        String name = ((TextView) view.findViewById(R.id.tvLessonName)).getText().toString();
        System.out.println("Tapping the lesson card " + name + ":");
        view.findViewById(R.id.cardView).performClick();
        Activity next = opened();
        // Without a logged-in student, SimpleLoginActivity opens first. Its first student is
        // picked and confirmed, and the screen started after that is the lesson.
        if (next instanceof SimpleLoginActivity) {
            RecyclerView students = next.findViewById(R.id.userList);
            Pad.waitUntil("the students", () -> students.getChildCount() > 0);
            show(next);
            System.out.println("Tapping the first student, then 确认:");
            students.getChildAt(0).findViewById(R.id.ivUserBg).performClick();
            TodaySchedulesActivityTest.tapDialog((FragmentActivity) next, R.id.bt_dialog_right);
            next = opened();
        }
        LessonStartActivity lesson = (LessonStartActivity) next;
        View page = LessonStartActivityTest.page(lesson, name);
        Activity top = Pad.follow(show(lesson), 3000);
        // If following leaves the lesson on top, no classroom opened by itself, so the lesson's
        // button is tapped.
        if (top == lesson) {
            System.out.println("Tapping the lesson's button:");
            page.findViewById(R.id.ivStartLesson).performClick();
            top = Pad.follow(lesson, 3000);
        }
        // Both the reached screen and the lesson are finished, leaving the home on top for the
        // next card.
        show(top).finish();
        lesson.finish();
    }

    /** The activity the app starts next, opened. */
    private static <T extends Activity> T opened() throws ClassNotFoundException {
        // Waiting until a start is queued comes first, so Pad.openNext has a started activity to
        // open; T is whatever type the caller assigns it to.
        Pad.waitUntil("the next screen", () -> Pad.nextStartedPeek() != null);
        return Pad.openNext();
    }

    private static void save(Activity top) throws Exception {
        View root = top.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; under GraphicsMode NATIVE drawing gives
        // real pixels. PNG is lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static Activity enter(InviteActivity invite, String code) throws ClassNotFoundException {
        System.out.println("Typing " + code + ":");
        // bt_delete_all clears earlier digits so that a second entry starts empty. Each digit's
        // button id is looked up by name, so code 20481 taps bt_key2, bt_key0, bt_key4, bt_key8
        // and bt_key1.
        invite.findViewById(R.id.bt_delete_all).performClick();
        for (char digit : code.toCharArray()) {
            invite.findViewById(invite.getResources().getIdentifier("bt_key" + digit, "id", invite.getPackageName()))
                    .performClick();
        }
        return show(Pad.follow(invite, 3000));
    }

    /**
     * Prints the screen's class and each visible text, then returns the same activity so it can
     * wrap Pad.follow calls.
     */
    private static Activity show(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Pad.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        return screen;
    }
}

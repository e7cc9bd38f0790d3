package com.valletix.student.ui.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.FileUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.bean.LoginState;
import com.valletix.student.cache.CacheManager;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.ui.assist.LoginActivity;
import com.valletix.student.ui.assist.LoginActivityTest;
import com.valletix.student.ui.assist.LogoutActivity;
import com.valletix.student.ui.invite.InviteActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.HomeApi;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class TodaySchedulesActivityTest {
    private HomeApi server;

    @Before
    public void setUp() throws Exception {
        StandInServers servers = StandInServers.start();
        servers.reset();
        server = servers.school.home;
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    public static TodaySchedulesActivity openHome() throws ClassNotFoundException {
        // Starts the home as a launcher would, with an explicit class name so the MAIN/LAUNCHER
        // intent resolves to TodaySchedulesActivity.
        return Pad.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TodaySchedulesActivity.class.getName()));
    }

    public static void waitForText(FragmentActivity activity, String text) {
        // Polls the activity's visible texts until one equals text exactly; the label names the
        // wait in the message if it times out.
        Pad.waitUntil(text + " on screen", () -> Pad.visibleTexts(activity).contains(text));
    }

    /** Taps the login button of the home and logs in there by password; back on the home. */
    public static TodaySchedulesActivity logIn(TodaySchedulesActivity home, String username, String password)
            throws ClassNotFoundException {
        // When logged out, the login background opens LoginActivity, which openNext then takes
        // from the started activities.
        home.findViewById(R.id.iv_login_bg).performClick();
        LoginActivity login = Pad.openNext();
        return Pad.open(LoginActivityTest.logInByPassword(login, username, password));
    }

    /** Taps a button of the tip dialog the activity shows. */
    public static void tapDialog(FragmentActivity activity, int button) {
        // The list is declared outside the lambda because the polling lambda can only add to an
        // effectively final holder. Fragments found on each poll are appended, and the first one
        // found is the one tapped.
        List<DialogUtil.ImageDialog> dialogs = new ArrayList<>();
        Pad.waitUntil("the dialog", () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Only a dialog whose view already exists counts, so findViewById below has a
                // layout to search.
                if (fragment instanceof DialogUtil.ImageDialog && fragment.getView() != null) {
                    dialogs.add((DialogUtil.ImageDialog) fragment);
                }
            }
            return !dialogs.isEmpty();
        });
        dialogs.get(0).getView().findViewById(button).performClick();
        Pad.waitUntil("the main thread", () -> true);
    }

    @Test
    public void theAssignedClassesLessonsOfTodayAreSyncedIntoTheCacheAndShown() throws Exception {
        // Seeds the cached class list with class 501 before the home opens, so the home loads that
        // class's schedule with nobody logged in while the login prompt 用户登录 still shows.
        FileUtil.StringToFile("[\"501\"]", FileUtil.getCachedFile(RuntimeEnvironment.getApplication(), "classIds"),
                "utf-8");
        TodaySchedulesActivity home = openHome();
        waitForText(home, "Unit 2 Colours");
        assertTrue(Pad.visibleTexts(home).contains("用户登录"));

        List<VsCacheEntity> cached = CacheManager.getInstance().findByDate(TimeUtil.getDateString(new Date()));
        assertEquals(1, cached.size());
        assertEquals(50102, cached.get(0).schedule_id);
        assertTrue(cached.get(0).filePath.endsWith(".mp4"));
    }

    @Test
    public void aLoggedInStudentSeesTodaysLessonsOfTheirClasses() throws Exception {
        TodaySchedulesActivity home = logIn(openHome(), "13800000001", "xiaoming1");
        waitForText(home, "两位数乘法");
        List<String> texts = Pad.visibleTexts(home);
        assertTrue(texts.contains("Unit 2 Colours"));
        assertTrue(texts.contains("王小明"));
        // "Unit 3 Animals" is expected to be absent, which shows that the list is limited to
        // today's lessons.
        assertFalse("another week's lesson", texts.contains("Unit 3 Animals"));

        // Back on the home, a card tapped while the list is bound anew is let go.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(home);
        host.callActivityOnResume(home);
        // No assertion follows, so the test passes as long as this click, made right after the
        // resume, throws nothing.
        home.findViewById(R.id.cardView).performClick();
    }

    @Test
    public void aDemoAccountSeesItsDemoLessons() throws Exception {
        TodaySchedulesActivity home = logIn(openHome(), "13700000001", "yanshi01");
        waitForText(home, "体验课：认识字母");
        assertTrue(Pad.visibleTexts(home).contains("体验课：自然拼读"));
        // 上课中 is the in-class label that the test takes as the sign that a lesson can be entered.
        assertTrue("a demo lesson can always be entered", Pad.visibleTexts(home).contains("上课中"));
    }

    @Test
    public void aPadClockMoreThan500sOffClosesTheHomeAfterItsDialog() throws Exception {
        // The pad runs ahead, so the time the reply takes can only widen the gap the home sees.
        server.setClockOffset(-501);
        TodaySchedulesActivity home = openHome();
        // The tip dialog is answered with its single button, and the test then expects the home to
        // be finishing.
        tapDialog(home, R.id.bt_dialog_single);
        assertTrue(home.isFinishing());
    }

    /** What the home posts for the student pads' login screens. */
    public static class LoginStates {
        /**
         * Filled in arrival order; the test reads the first entry only after it unregisters.
         */
        final List<LoginState> states = new ArrayList<>();

        /**
         * EventBus finds subscriber methods by this annotation and requires them to be public, as
         * the class is, so register() accepts this object.
         */
        @Subscribe
        public void onLoginState(LoginState state) {
            states.add(state);
        }
    }

    /** Sends a packet of the LAN session to this pad's port, as another pad does. */
    static void sendToPad(String packet) {
        // Each packet gets a fresh unbound socket, and try-with-resources closes it even when send
        // throws.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = packet.getBytes(StandardCharsets.UTF_8);
            // The packet is encoded as UTF-8 and sent as one datagram over the loopback address.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 12345));
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so the calling test fails without
            // declaring the checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPeersLogoutAndTheAssistantsAliasReachTheirHandlers() throws Exception {
        openHome();
        LoginStates subscriber = new LoginStates();
        EventBus.getDefault().register(subscriber);
        try {
            // The logout packet is sent again on every poll because UDP gives no delivery
            // guarantee and the home may not be listening yet when the first packet goes out.
            Pad.waitUntil("the logout packet", () -> {
                sendToPad("{\"type\":\"logout\",\"data\":{\"userId\":\"1002\"}}");
                return !subscriber.states.isEmpty();
            });
        } finally {
            // Unregistering in finally takes the subscriber off the default bus, which outlives
            // this test, even when the wait times out.
            EventBus.getDefault().unregister(subscriber);
        }
        assertEquals("1002", subscriber.states.get(0).getUserId());
        assertFalse(subscriber.states.get(0).isLogin());

        sendToPad("{\"type\":\"assignAlias\",\"data\":{\"alias\":\"3\"}}");
        // The alias packet is sent only once. The test then waits for any started activity and
        // checks that it is ProgressActivity with alias 3.
        Pad.waitUntil("the alias page", () -> Pad.nextStartedPeek() != null);
        Intent page = Pad.nextStarted();
        assertEquals(ProgressActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("3", page.getStringExtra("alias"));
    }

    @Test
    public void logoutReturnsTheHomeToItsLoggedOutModeWhoseInviteOpensTheKeypad() throws Exception {
        TodaySchedulesActivity home = logIn(openHome(), "13800000001", "xiaoming1");
        waitForText(home, "两位数乘法");
        home.findViewById(R.id.iv_login_bg).performClick();
        LogoutActivity logout = Pad.openNext();
        waitForText(logout, "王小明");
        assertTrue(Pad.visibleTexts(logout).contains("13800000001"));

        logout.findViewById(R.id.iv_logout).performClick();
        // bt_dialog_right confirms logout. The home must then come back as the same instance, and
        // the logout screen must be destroyed.
        tapDialog(logout, R.id.bt_dialog_right);
        Pad.waitUntil("the home", () -> Pad.nextStartedPeek() != null);
        assertEquals(home, Pad.openNext());
        assertTrue(logout.isDestroyed());
        assertFalse(server.loggedIn().contains("1001"));

        // ll_lesson_empty is checked for null first because the empty layout may not be attached
        // yet. isShown also requires its parents to be visible.
        Pad.waitUntil("the empty home", () -> home.findViewById(R.id.ll_lesson_empty) != null
                && home.findViewById(R.id.ll_lesson_empty).isShown());
        assertTrue(Pad.visibleTexts(home).contains("用户登录"));
        // The invite button is looked up inside the empty-lesson layout of the logged-out home.
        home.findViewById(R.id.ll_lesson_empty).findViewById(R.id.iv_invite).performClick();
        assertEquals(InviteActivity.class.getName(), Pad.nextStarted().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of the login screen against the home API of the started servers. They cover
 * SMS-code login, the image captcha on a repeated code request, password login with the mode
 * remembered, and an assistant account that opens the console. logIn fills both fields, taps login
 * and hands back the next started intent, or null when the screen answered with a toast.
 * logInByPassword first switches to password mode.
 */
package com.valletix.student.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.ui.student.TodaySchedulesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.HomeApi;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String STUDENT = "13800000001";

    private HomeApi home;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServers servers = StandInServers.start();
        servers.reset();
        home = servers.school.home;
        activity = Pad.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /** Types the username and the code or password, and taps login; returns the screen it starts. */
    static Intent logIn(LoginActivity activity, String username, String secret) {
        ((EditText) activity.findViewById(R.id.et_user)).setText(username);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(secret);
        // The toast is reset first so a toast left from an earlier step cannot end the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.iv_login).performClick();
        // The wait ends on either outcome: an activity start queued, or a toast. A refused login
        // therefore gives null from nextStarted, as the tests assert.
        Pad.waitUntil("the login's answer", () -> Pad.nextStartedPeek() != null || ShadowToast.getLatestToast() != null);
        return Pad.nextStarted();
    }

    /** Logs in on the login screen by password, as a user does. */
    public static Intent logInByPassword(LoginActivity activity, String username, String password) {
        // Switches the screen to password mode before typing.
        activity.findViewById(R.id.tv_password).performClick();
        return logIn(activity, username, password);
    }

    @Test
    public void anSmsCodeLogsAStudentInAndAWrongOneIsRefused() throws Exception {
        ((EditText) activity.findViewById(R.id.et_user)).setText(STUDENT);
        activity.findViewById(R.id.tv_get_code).performClick();
        Pad.waitUntil("the code to be sent", () -> home.lastCode(STUDENT) != null);
        // The get-code button is disabled while the countdown runs, and the success toast confirms
        // the send.
        Pad.waitUntil("the countdown", () -> !activity.findViewById(R.id.tv_get_code).isEnabled()
                && "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));

        String code = home.lastCode(STUDENT);
        // Picks a code that surely differs from the real one: 000000, or 111111 if the real code
        // happens to be 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(null, logIn(activity, STUDENT, wrong));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        Intent next = logIn(activity, STUDENT, code);
        assertEquals(TodaySchedulesActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so the check fails if the extra is missing, not only if it is true.
        assertFalse(next.getBooleanExtra("isDemoProfile", true));
        assertTrue(PreferenceUtil.getSharePref(activity, "user_login", false));
        assertTrue(FileUtil.getCachedFile(activity, "userJson").exists());
        assertEquals(STUDENT, PreferenceUtil.getSharePref(activity, "username", ""));
        assertTrue(home.loggedIn().contains("1001"));
    }

    /** The image captcha dialog's view, once it shows. */
    private View captchaDialog() {
        // Polls the fragments until one has a view holding image_code; views may collect more than
        // one match in that round, and the first is returned.
        List<View> views = new ArrayList<>();
        Pad.waitUntil("the image captcha dialog", () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.getView() != null && fragment.getView().findViewById(R.id.image_code) != null) {
                    views.add(fragment.getView());
                }
            }
            return !views.isEmpty();
        });
        return views.get(0);
    }

    @Test
    public void aRepeatedCodeRequestMustPassTheImageCaptcha() {
        ((EditText) activity.findViewById(R.id.et_user)).setText(STUDENT);
        activity.findViewById(R.id.tv_get_code).performClick();
        Pad.waitUntil("the first code", () -> home.lastCode(STUDENT) != null);
        String first = home.lastCode(STUDENT);
        // The home API's clock is moved on by 61 before the second request, which then asks for
        // the image captcha instead of sending a code at once.
        home.setClockOffset(61);
        activity.findViewById(R.id.tv_get_code).performClick();

        View dialog = captchaDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("abcd");
        dialog.findViewById(R.id.btn1).performClick();
        Pad.waitUntil("the refusal", () -> "图片验证码输入错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong captcha leaves the code on the server unchanged.
        assertEquals(first, home.lastCode(STUDENT));

        // The dialog is looked up again after the refusal, and the right answer is taken from the
        // home API.
        dialog = captchaDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(home.lastImageCaptcha());
        dialog.findViewById(R.id.btn1).performClick();
        Pad.waitUntil("a new code", () -> !first.equals(home.lastCode(STUDENT)));
    }

    @Test
    public void aPasswordLogsAStudentInAndTheModeIsKept() throws Exception {
        EditText secret = activity.findViewById(R.id.et_pwd);
        activity.findViewById(R.id.tv_password).performClick();
        secret.setText("xiaoming1");
        // Switching to code mode and back must not clear the typed password.
        activity.findViewById(R.id.tv_code).performClick();
        activity.findViewById(R.id.tv_password).performClick();
        assertEquals("the password is kept whole", "xiaoming1", secret.getText().toString());
        Intent next = logInByPassword(activity, STUDENT, "xiaoming1");
        assertEquals(TodaySchedulesActivity.class.getName(), next.getComponent().getClassName());
        // A successful login finishes the login screen.
        assertTrue(activity.isFinishing());

        LoginActivity again = Pad.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // A new login screen fills in the stored username and opens in the mode last used, so the
        // get-code button is hidden.
        assertEquals(STUDENT, ((EditText) again.findViewById(R.id.et_user)).getText().toString());
        assertFalse("the password mode is kept", again.findViewById(R.id.tv_get_code).isShown());
        assertNull(logInByPassword(again, STUDENT, "wrong-pass"));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssistantOpensTheConsole() {
        Intent next = logInByPassword(activity, "13900000001", "zhujiao1");
        assertNotNull(next);
        assertEquals("com.valletix.student.ui.assist.AssistMainActivity", next.getComponent().getClassName());
        assertEquals("张助教", next.getStringExtra("name"));
        // The console gets the assistant's name and rate as extras; the rate is compared with zero
        // tolerance.
        assertEquals(45f, next.getFloatExtra("user_rate", 0), 0);
        // An assistant login leaves user_login false, unlike a student's.
        assertFalse("an assistant is no logged-in student", PreferenceUtil.getSharePref(activity, "user_login", false));
    }
}

/*
 * Tests the assistant console's header, menus and log upload. openConsole, which the device page
 * tests also use, first resets the StandInServers and starts the LAN session with the device's
 * UUID. It then logs the seed assistant in by password on the login screen and opens the intent
 * that login returns. Each test gets a fresh console in setUp and ends the pad's process in
 * tearDown.
 */
package com.valletix.student.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RatingBar;

import com.jalrorix.util.PreferenceUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.ui.student.TodaySchedulesActivityTest;
import com.valletix.student.util.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AssistMainActivityTest {
    private AssistMainActivity console;

    /**
     * Logs the seed assistant in on the login screen and opens the console it starts; the pad's
     * home has started the LAN session before, as it does when it opens.
     */
    static AssistMainActivity openConsole() throws Exception {
        StandInServers.start().reset();
        DeviceManager.getInstance().start(DeviceUtil.getDeviceUuid());
        LoginActivity login = Pad.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // logInByPassword gives back the intent the login screen started, and Pad.open turns it
        // into the console.
        return Pad.open(LoginActivityTest.logInByPassword(login, "13900000001", "zhujiao1"));
    }

    @Before
    public void setUp() throws Exception {
        console = openConsole();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    @Test
    public void theHeaderAndMenusShowTheAssistantAndSwitchPages() {
        assertTrue(Pad.visibleTexts(console).contains("张助教"));
        // The rating bar must show the assistant's score of 4.5, to within 0.01.
        assertEquals(4.5f, ((RatingBar) console.findViewById(R.id.assist_rating)).getRating(), 0.01f);
        assertTrue(Pad.visibleTexts(console).contains("版本：V1.0.0"));
        ViewPager pager = console.findViewById(R.id.assist_pager);
        assertEquals(0, pager.getCurrentItem());

        console.findViewById(R.id.assist_network_menu).performClick();
        Pad.waitUntil("the network page", () -> Pad.visibleTexts(console).contains("开始检测"));
        assertEquals(1, pager.getCurrentItem());
        // The device page's indicator is hidden while the network page shows.
        assertEquals(View.GONE, console.findViewById(R.id.assist_device_indicator).getVisibility());

        console.findViewById(R.id.assist_device_menu).performClick();
        Pad.waitUntil("the device page", () -> Pad.visibleTexts(console).contains("下一步"));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theLessonMenuLogsTheAssistantOutOfTheApp() {
        console.findViewById(R.id.assist_lesson_menu).performClick();
        // The left button cancels the logout dialog.
        TodaySchedulesActivityTest.tapDialog(console, R.id.bt_dialog_left);
        assertFalse("cancel keeps the console", console.isFinishing());

        console.findViewById(R.id.assist_lesson_menu).performClick();
        // The right button confirms: the console finishes and the stored session id becomes empty.
        TodaySchedulesActivityTest.tapDialog(console, R.id.bt_dialog_right);
        assertTrue(console.isFinishing());
        assertEquals("", PreferenceUtil.getSessionId(console));
    }

    @Test
    public void aLongPressOnTheVersionSendsTheLog() throws Exception {
        console.findViewById(R.id.assist_version).performLongClick();
        // The right button confirms the upload, and the toast marks its end.
        TodaySchedulesActivityTest.tapDialog(console, R.id.bt_dialog_right);
        Pad.waitUntil("the upload", () -> "日志已上传".equals(ShadowToast.getTextOfLatestToast()));
        List<String[]> logs = StandInServers.start().school.web.logs();
        assertEquals(1, logs.size());
        // The second element of the single uploaded record holds the log text, which must contain
        // the login's line.
        String log = logs.get(0)[1];
        assertTrue("the login's line is in the log: " + log, log.contains("用户信息"));
    }
}

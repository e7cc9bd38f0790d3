/*
 * Robolectric tests that walk the assistant console through preparing class 502, from scanning for
 * pads to each pad's progress. openConsole seeds the cached class list before the console opens.
 * setUp fixes the local time and disk size and opens a UDP socket, and send plays the student
 * pad's JSON reports from that socket to port 12345 on loopback. The next button is tapped once
 * per step, and cell finds a pad's row by alias. The first test also checks the room report the
 * school server receives and the FTP server at localhost:12346; the second runs short of disk.
 */
package com.valletix.student.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.cache.ScheduleControllerTest;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.model.LessonSchedule;
import com.valletix.student.ui.student.TodaySchedulesActivityTest;

import org.apache.commons.net.ftp.FTPClient;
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
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * The assistant's pad prepares a room for its class: its own pad and a student pad, whose packets
 * this test sends from another port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AssistPreparingTest {
    /**
     * Saved when the instance is built and restored in tearDown, so a zone changed during a test
     * does not carry into the next.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StandInServers servers;
    private AssistMainActivity console;
    private DatagramSocket student;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
        ScheduleControllerTest.localTime(12, 0);
        // 8L << 30 is 8 GiB (8,589,934,592 bytes) of disk; the storage test lowers it.
        Pad.disk(8L << 30);
        student = new DatagramSocket();
    }

    @After
    public void tearDown() throws Exception {
        student.close();
        Pad.endProcess();
        TimeZone.setDefault(zone);
    }

    /** The console of the seed assistant (see AssistMainActivityTest), with class 502 kept from an earlier session. */
    static AssistMainActivity openConsole() throws Exception {
        LessonSchedule klass = new LessonSchedule();
        klass.vs_class_id = 502;
        klass.class_name = "三年级数学B班";
        klass.schedule_start = "2026-01-05 09:00:00";
        klass.schedule_end = "2026-01-05 09:40:00";
        // The cached list holds an empty LessonSchedule followed by class 502. It is written
        // before the console opens so the console finds it.
        FileUtil.StringToFile(new Gson().toJson(Arrays.asList(new LessonSchedule(), klass)),
                FileUtil.getCachedFile(RuntimeEnvironment.getApplication(), "classes"), "utf-8");
        return AssistMainActivityTest.openConsole();
    }

    /** Sends the student pad's packet every half second until the condition holds. */
    private void send(String packet, String what, BooleanSupplier until) throws IOException {
        byte[] data = packet.getBytes(StandardCharsets.UTF_8);
        // The deadline is checked only after a round, so a slow last round can run up to about 500
        // ms past ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!until.getAsBoolean()) {
            // Each round sends the packet again, since UDP gives no delivery guarantee and a
            // datagram sent before the app listens is lost. A condition met after the third packet
            // ends the loop after roughly 1 to 1.5 seconds.
            student.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 12345));
            Pad.waitUntil("the main thread", () -> true);
            long next = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < next && !until.getAsBoolean()) {
                Pad.waitUntil("the main thread", () -> true);
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** The cell of the device with that alias in the prepare list. */
    private View cell(String alias) {
        // Looks only at rows the RecyclerView has attached as children. It returns null both for
        // an unknown alias and for a row not laid out yet, so callers poll it.
        RecyclerView list = console.findViewById(R.id.assist_prepare_device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (alias.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.assist_device_alias)).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void tap(View button) {
        button.performClick();
        // A wait whose condition is already true, used after every tap so work posted by the click
        // gets its turn before the next step.
        Pad.waitUntil("the main thread", () -> true);
    }

    private boolean shows(String text) {
        return Pad.visibleTexts(console).contains(text);
    }

    @Test
    public void scanSelectAndPrepareTheOwnPadOverHttpThenTheStudentPadFromItsFtpServer() throws Exception {
        console = openConsole();
        View next = console.findViewById(R.id.assist_device_right_tip1);
        tap(next);
        // The first step finds only the own pad; the student pad is counted once its reportDevice
        // packet arrives, making two.
        Pad.waitUntil("its own pad", () -> shows("共发现1台设备"));
        String device = "{\"deviceId\":\"pad-b\",\"alias\":\"1\"";
        send("{\"type\":\"reportDevice\",\"data\":" + device + ",\"totalSpace\":\"32.0GB\",\"freeSpace\":\"20.0GB\","
                + "\"model\":\"Pad B\",\"os\":\"android\"}}", "the student pad", () -> shows("共发现2台设备"));

        tap(next);
        // Resent until the student pad's row exists and its background turns colorLightRed for
        // cache state 3.
        send("{\"type\":\"reportSchedule\",\"data\":" + device + ",\"cacheState\":3}}", "its cache state",
                () -> cell("1") != null && ((ColorDrawable) cell("1").findViewById(R.id.assist_view_device_background)
                        .getBackground()).getColor() == console.getResources().getColor(R.color.colorLightRed));
        cell("1").findViewById(R.id.assist_device_select).performClick();
        tap(next);
        // Selecting the row and tapping next opens a dialog; its left button keeps the console on
        // the selection step, as the check below shows.
        TodaySchedulesActivityTest.tapDialog(console, R.id.bt_dialog_left);
        assertTrue("still selecting", shows("开始准备"));
        cell("1").findViewById(R.id.assist_device_select).performClick();
        tap(next);

        Pad.waitUntil("the report of the room", () -> servers.school.caches.devices("502") != null);
        JsonArray room = servers.school.caches.devices("502");
        assertEquals(2, room.size());
        assertEquals("1", room.get(1).getAsJsonObject().get("dev_alias").getAsString());
        // The student pad's 20.0GB free space reaches the school server in megabytes: 20.0 × 1024
        // = 20480.0.
        assertEquals("20480.0", room.get(1).getAsJsonObject().get("rom_valid").getAsString());

        // The own pad has alias "0"; its row must reach 100% and its cached copy of ma-1 must
        // exist.
        Pad.waitUntil("its own pad's videos", 30_000, () -> ScheduleControllerTest.cached("ma-1").exists()
                && "100%".contentEquals(((TextView) cell("0")
                .findViewById(R.id.assist_device_text_progress)).getText()));
        FTPClient ftp = new FTPClient();
        // Connection and login are retried until the FTP server accepts the credentials the app
        // keeps in its preferences; an IOException counts as not ready.
        Pad.waitUntil("the FTP server", () -> {
            try {
                ftp.connect("localhost", 12346);
                return ftp.login(PreferenceUtil.getFtpUser(console), PreferenceUtil.getFtpPassword(console));
            } catch (IOException e) {
                return false;
            }
        });
        assertTrue(Arrays.asList(ftp.listNames()).contains(ScheduleControllerTest.cached("ma-1").getName()));
        ftp.disconnect();

        // errorCode 4 shows the network error text on the row, and next stays enabled.
        send("{\"type\":\"reportProgress\",\"data\":" + device + ",\"freeSpace\":\"19.0GB\",\"progress\":40,\"errorCode\":4}}",
                "the student pad's error", () -> shows("网络连接异常"));
        assertTrue(console.findViewById(R.id.assist_device_right_tip1).isEnabled());
        send("{\"type\":\"reportProgress\",\"data\":" + device + ",\"freeSpace\":\"19.0GB\",\"progress\":100,\"errorCode\":1}}",
                "the prepared room", () -> shows("完成"));
        assertTrue(shows("退出"));
        // After progress 100 with errorCode 1 the step is done; next then returns the console to
        // its first step, whose label replaces the done label.
        tap(next);
        assertTrue(shows("下一步"));
        assertFalse(shows("完成"));
    }

    @Test
    public void theOwnPadShortOfSpaceShowsTheStorageDialogAndItsCell() throws Exception {
        // 1L << 30 is 1 GiB, too little for the own pad, which still reaches cache state 3 in
        // DeviceManager's registry.
        Pad.disk(1L << 30);
        console = openConsole();
        View next = console.findViewById(R.id.assist_device_right_tip1);
        tap(next);
        Pad.waitUntil("its own pad", () -> shows("共发现1台设备"));
        Pad.waitUntil("its own cache state", () -> DeviceManager.getInstance().getHandler().getRegistry()
                .getDevices().get(0).cacheState == 3);
        tap(next);
        // Two taps lead from the scan to the start of preparing, which brings up the storage
        // dialog.
        tap(next);
        Pad.waitUntil("the dialog", () -> {
            for (Fragment fragment : console.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogUtil.ImageDialog && fragment.getView() != null
                        && Pad.visibleTexts(fragment.getView()).contains("设备内存不足,请清理系统内存后重新准备")) {
                    return true;
                }
            }
            return false;
        });
        Pad.waitUntil("its cell", () -> shows("设备内存不足"));
        assertTrue("errors may be prepared again", next.isEnabled());
    }
}

/*
 * Tests the student pad's side of the LAN session, with this test acting as the assistant's pad.
 * It sends JSON packets over UDP to loopback port 12345 and serves the assistant's cached videos
 * by FTP on port 12346 from a temporary folder. send repeats one packet while Pad.follow keeps top
 * on the newest screen, until a condition holds or ten seconds pass. setUp fixes the clock at noon
 * and the disk at 8 GiB, which a test may change. tearDown stops the FTP server, ends the process
 * and restores the time zone.
 */
package com.valletix.student.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.videocache.VideoCache;
import com.valletix.student.Pad;
import com.valletix.student.cache.LocalFtpServer;
import com.valletix.student.cache.ScheduleControllerTest;
import com.valletix.student.ui.student.DownloadStateActivity;
import com.valletix.student.ui.student.LightActivity;
import com.valletix.student.ui.student.ProgressActivity;
import com.valletix.student.ui.student.TodaySchedulesActivity;
import com.valletix.student.ui.student.TodaySchedulesActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandInServers;
import standin.LessonVideos;

/**
 * A student pad's home in the LAN session, this test playing the assistant's pad: its packets come
 * from another port of this machine and its FTP server serves the videos of its cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StudentSessionTest {
    /**
     * The root folder acts as the assistant pad's video cache. Files go in under the names
     * VideoCache gives their URLs, the same names the student pad caches under.
     */
    @Rule
    public TemporaryFolder assistantCache = new TemporaryFolder();
    private final TimeZone zone = TimeZone.getDefault();
    private LocalFtpServer ftp;
    /**
     * The top screen as Pad.follow last saw it; send updates it and the tests' conditions read it.
     */
    private Activity top;

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
        ScheduleControllerTest.localTime(12, 0);
        Pad.disk(8L << 30);
    }

    @After
    public void tearDown() throws Exception {
        // ftp stays null in a test that never started the server.
        if (ftp != null) {
            ftp.stop();
        }
        Pad.endProcess();
        TimeZone.setDefault(zone);
    }

    /** Starts the assistant pad's FTP server on its cache folder, with the pads' account. */
    private void startAssistantFtp() {
        ftp = new LocalFtpServer(PreferenceUtil.getFtpUser(RuntimeEnvironment.getApplication()),
                PreferenceUtil.getFtpPassword(RuntimeEnvironment.getApplication()),
                assistantCache.getRoot().getAbsolutePath(), 12346);
        // A false result from start fails the test before any packet is sent.
        assertTrue(ftp.start());
    }

    /** Sends the assistant's packet every half second, following the pad's screens, until the condition holds. */
    private void send(String packet, String what, BooleanSupplier until) throws Exception {
        // One ten-second deadline covers all repeats. It is checked only after the condition, so a
        // condition met on the last pass still counts.
        long end = System.currentTimeMillis() + 10_000;
        // A single socket serves every repeat, so all packets leave from the same local port.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = packet.getBytes(StandardCharsets.UTF_8);
            while (true) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 12345));
                // Between sends, follow moves top to whatever screen the pad has started, spending
                // the 500 ms that spaces the packets.
                top = Pad.follow(top, 500);
                if (until.getAsBoolean()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
            }
        }
    }

    @Test
    public void theAssistantsPacketsDriveTheStateScreensAndTheVideoComesByFtp() throws Exception {
        String url = "https://school.example/media/ma-1.mp4?fmt=mp4";
        byte[] video = LessonVideos.video("ma-1", true);
        // The video exists only in the assistant's folder, so the pad can get it only over FTP.
        Files.write(new File(assistantCache.getRoot(), VideoCache.getFileName(url)).toPath(), video);
        startAssistantFtp();
        TodaySchedulesActivity home = TodaySchedulesActivityTest.openHome();
        top = home;

        // The queue's class ids become non-null once the pad has taken in the assigned lessons.
        send("{\"type\":\"assignSchedule\",\"data\":{\"schedules\":[\"502\"]}}", "the lessons",
                () -> DeviceManager.getInstance().getHandler().getScheduleQueue().getClassIds() != null);
        send("{\"type\":\"assignAlias\",\"data\":{\"alias\":\"1\"}}", "the alias", () -> top instanceof ProgressActivity);
        // The progress screen's one visible text is the alias.
        assertEquals("[1]", Pad.visibleTexts(top).toString());

        send("{\"type\":\"lightDevice\"}", "the light", () -> top instanceof LightActivity);
        // The test closes the light screen so later screens come on top.
        top.finish();

        File cached = new File(VideoCache.getCacheDir(home), VideoCache.getFileName(url));
        // cached::exists is polled after every send; the byte-for-byte comparison below checks the
        // transferred file.
        send("{\"type\":\"schedule\",\"data\":{\"alias\":\"1\"}}", "the video", cached::exists);
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
        top = Pad.follow(top, 500);
        assertTrue(top instanceof DownloadStateActivity);
        // The state screen shows the alias, the ready text and the confirm button, in view order.
        assertEquals("[1, 本设备已准备完成, 确认]", Pad.visibleTexts(top).toString());

        send("{\"type\":\"stopSchedule\"}", "the home", () -> top.isDestroyed());
        // close must end in a killed process, which Robolectric's ShadowProcess records; the home
        // is finishing by then.
        send("{\"type\":\"close\"}", "the end", () -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(home.isFinishing());
    }

    /**
     * Room for one more video: of today's two missing ones (demo-1, ma-1) only the first comes,
     * tomorrow's demo-2 stays cached (next week's en-u3 goes to make room).
     */
    @Test
    public void shortOfSpaceThePadFetchesOnlyTheMissingVideosThatFit() throws Exception {
        // 1.5 GiB of disk, as the comment on this test describes: room for one more video.
        Pad.disk((1L << 30) + (512L << 20));
        for (String video : new String[]{"demo-1", "ma-1"}) {
            Files.write(new File(assistantCache.getRoot(), ScheduleControllerTest.cached(video).getName()).toPath(),
                    LessonVideos.video(video, true));
        }
        // These two are placed in the pad's own cache beforehand; the assistant's folder holds
        // only today's missing two.
        for (String video : new String[]{"demo-2", "en-u3"}) {
            Files.write(ScheduleControllerTest.cached(video).toPath(), LessonVideos.video(video, true));
        }
        startAssistantFtp();
        top = TodaySchedulesActivityTest.openHome();
        // The light screen is awaited first, showing the pad takes in packets before the single
        // assignSchedule below.
        send("{\"type\":\"lightDevice\"}", "the pad listening", () -> top instanceof LightActivity);
        top.finish();

        // Sent once: each packet fetches and plans again, and the host's disk frees nothing.
        send("{\"type\":\"assignSchedule\",\"data\":{\"schedules\":[\"501\",\"502\",\"901\"]}}", "the lessons", () -> true);
        send("{\"type\":\"assignAlias\",\"data\":{\"alias\":\"1\"}}", "the alias", () -> top instanceof ProgressActivity);
        send("{\"type\":\"schedule\",\"data\":{\"alias\":\"1\"}}", "the end of the download",
                () -> Pad.visibleTexts(top).contains("本设备已准备完成"));
        assertTrue(ScheduleControllerTest.cached("demo-1").exists());
        assertTrue("a video kept", ScheduleControllerTest.cached("demo-2").exists());
        assertFalse("a video that does not fit", ScheduleControllerTest.cached("ma-1").exists());
    }
}

/*
 * Robolectric tests of the assistant console's network page. setUp starts the servers, gives the
 * shadow WifiManager a connection with an SSID, opens the console and taps the network menu, so
 * each test begins with the start button shown. One test runs the speed test and checks the
 * button's states, the displayed rate and delay, which rating cells are highlighted and which
 * files the run leaves behind. The other closes the speed test on the server and checks the toast
 * and that the button comes back. NetworkCounters feeds TrafficStats.getTotalRxBytes from the
 * host's real byte counts.
 */
package com.valletix.student.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.TextView;

import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.util.AppHelper;
import com.jalrorix.videocache.VideoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import standin.StandInServers;

/**
 * The shadows entry makes every test in this class see NetworkCounters in place of TrafficStats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = AssistNetworkFragmentTest.NetworkCounters.class)
public class AssistNetworkFragmentTest {
    private StandInServers servers;
    private AssistMainActivity console;
    private Button button;

    /** The device's traffic counters as the host has them: the bytes its network namespace received. */
    @Implements(TrafficStats.class)
    public static class NetworkCounters {
        @Implementation
        protected static long getTotalRxBytes() throws IOException {
            long total = 0;
            // Sums the received-bytes column of /proc/net/dev over every interface listed,
            // loopback included. The first two lines are headers. Each later line reads like "lo:
            // 1234 10 0 ...", so the text after the colon, split on whitespace, has the byte count
            // first, here 1234. A missing file throws IOException.
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
            for (String line : lines.subList(2, lines.size())) {
                total += Long.parseLong(line.substring(line.indexOf(':') + 1).trim().split("\\s+")[0]);
            }
            return total;
        }
    }

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        // The connection is set before the console opens, so the page can show its SSID, which the
        // first test checks.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("校园网");
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        console = AssistMainActivityTest.openConsole();
        console.findViewById(R.id.assist_network_menu).performClick();
        button = console.findViewById(R.id.assist_network_button);
        Pad.waitUntil("the network page", () -> button.isShown());
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private String text(int id) {
        return ((TextView) console.findViewById(id)).getText().toString();
    }

    private boolean highlighted(int id) {
        return ((TextView) console.findViewById(id)).getCurrentTextColor() == console.getResources().getColor(R.color.colorLightRed3);
    }

    @Test
    public void theTestPingsAndMeasuresThirtySecondsOfTheVideoHostsLine() throws Exception {
        assertTrue(Pad.visibleTexts(console).contains("校园网"));
        File video = new File(VideoCache.getCacheDir(console), "lesson.mp4");
        video.getParentFile().mkdirs();
        // A one-byte file goes in the video cache and a stale file in the test download folder;
        // after the run only the stale one must be gone.
        Files.write(video.toPath(), new byte[]{1});
        File old = new File(AppHelper.getTestDownloadDir(), "old");
        Files.write(old.toPath(), new byte[]{1});

        button.performClick();
        assertFalse(button.isEnabled());
        assertEquals("检测中", button.getText().toString());
        // Allows 40 seconds, more than the thirty seconds of measuring the test's name speaks of.
        Pad.waitUntil("the speed test", 40_000, () -> button.isEnabled());
        assertEquals("重新检测", button.getText().toString());
        // One megabyte per second is 8 megabits, so after stripping the Mbps suffix the value must
        // lie within 8 ± 1.5, that is 6.5 to 9.5.
        assertEquals("the line of the video host is 1 MB/s", 8, Float.parseFloat(text(R.id.assist_network_brand_value)
                .replace("Mbps", "")), 1.5f);
        assertEquals("0ms", text(R.id.assist_network_delay_value));
        assertTrue(highlighted(R.id.assist_network_speed_value1) && highlighted(R.id.assist_network_number_value1));
        assertFalse(highlighted(R.id.assist_network_speed_value2));
        assertTrue(highlighted(R.id.assist_network_delay_value1) && highlighted(R.id.assist_network_stable_value1));

        // The downloaded file must exceed 20 × 1024 × 1024 = 20,971,520 bytes.
        assertTrue(new File(AppHelper.getTestDownloadDir(), "speed").length() > 20 * 1024 * 1024);
        assertFalse(old.exists());
        assertTrue("the video cache is another folder", video.exists());
    }

    @Test
    public void aClosedSpeedTestEndsWithTheServersWordAndCanBeRunAgain() throws Exception {
        // With the server's speed test closed, the page shows the server's message as a toast and
        // re-enables the button with its retry label.
        servers.school.assist.setSpeedTestOpen(false);
        button.performClick();
        Pad.waitUntil("the end of the test", () -> button.isEnabled());
        assertEquals("测速服务维护中，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("重新检测", button.getText().toString());
    }
}

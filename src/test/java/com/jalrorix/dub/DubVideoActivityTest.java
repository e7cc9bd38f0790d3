/*
 * Robolectric tests of the video_dub page action. The first test uses a pad with ARM ABIs: it dubs
 * both cards, saves with an intro, hands the dub in, and then checks the uploaded work and its
 * zip. The second test shows that a pad with only x86 ABIs opens no screen and gets a dialog
 * instead. setUp turns the microphone on, starts and resets StandInServers, logs in and opens a
 * report page; tearDown ends the process.
 */
package com.jalrorix.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.hfx.R;
import com.valletix.student.Pad;
import com.valletix.student.Microphone;
import com.valletix.student.ui.web.BaseWebViewActivity;
import com.valletix.student.ui.web.BaseWebViewActivityTest;
import com.valletix.student.ui.web.WorksUploadTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.StandInServers;

/** A video dubbed card by card from a page's video_dub, saved and handed in. */
@RunWith(RobolectricTestRunner.class)
public class DubVideoActivityTest {
    /**
     * The message both tests send from the page: command appaction, name video_dub, and the URL of
     * the dub's JSON.
     */
    private static final String DUB = "{\"command\":\"appaction\",\"name\":\"video_dub\",\"url\":\"https://web.app.example/hfx/dub/d201.json\"}";
    private StandInServers servers;
    private BaseWebViewActivity page;

    @Before
    public void setUp() throws Exception {
        Microphone.on();
        servers = StandInServers.start();
        servers.reset();
        WorksUploadTest.logIn();
        page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/report");
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /**
     * Measures the card list and lays it out at 800 x 400 so its view holders exist, then returns
     * the given child TextView of the card at that adapter position; child 1 is the button whose
     * text goes from 配音中 to 重配.
     */
    private static TextView card(DubVideoActivity dub, int card, int child) {
        dub.cardRecyclerView.measure(0, 0);
        dub.cardRecyclerView.layout(0, 0, 800, 400);
        return (TextView) ((ViewGroup) dub.cardRecyclerView.findViewHolderForAdapterPosition(card).itemView).getChildAt(child);
    }

    @Test
    public void eachCardIsDubbedWhileItsPartPlaysAndTheDubIsHandedIn() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a", "armeabi"});
        BaseWebViewActivityTest.call(page, DUB);
        DubVideoActivity dub = Pad.openNext();
        Pad.waitUntil("the cards", () -> dub.cardRecyclerView.getAdapter().getItemCount() == 2);
        Pad.tap(dub, dub.playpause);
        // Each check idles the main looper by 200 ms so the video moves forward until its progress
        // leaves zero; the second tap pauses it again.
        Pad.waitUntil("the video playing", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return dub.videoProgress.getProgress() > 0;
        });
        Pad.tap(dub, dub.playpause);

        for (int card = 0; card < 2; card++) {
            Pad.tap(dub, card(dub, card, 1));
            assertEquals("配音中", card(dub, card, 1).getText().toString());
            // Idling 2.6 s of looper time lets one card's dub finish, which turns its button to
            // 重配.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            assertEquals("重配", card(dub, card, 1).getText().toString());
            // Each line's part of the 6 s video played: to 2.5 s, then to 5.5 s.
            assertEquals(card == 0 ? 41 : 91, dub.videoProgress.getProgress(), 1);
        }
        Pad.tap(dub, dub.findViewById(R.id.dub_done));
        DubSaveVideoActivity save = Pad.openNext();
        assertEquals("小猫钓鱼", save.videoTitle.getText().toString());
        save.introEt.setText("我给小猫配音");
        Pad.tap(save, save.findViewById(R.id.submitBtn));
        Pad.waitUntil("the dub handed in", save::isFinishing);

        // The first work the school server received must be a dub_work with the intro in its
        // commit_info; its work_key names the zip in the object store.
        JsonObject work = servers.school.works.works().get(0);
        assertEquals("dub_work", work.get("upload_type").getAsString());
        assertTrue(work.get("commit_info").getAsString().contains("我给小猫配音"));
        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(servers.oss.object(work.get("work_key").getAsString())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // The zip must hold at least dub.json and one mp3 per card.
        assertTrue(entries.containsAll(Arrays.asList("dub.json", "line_1.mp3", "line_2.mp3")));
    }

    @Test
    public void aPadWithoutAnArmV7CpuCannotDub() {
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "x86"});
        BaseWebViewActivityTest.call(page, DUB);
        // No activity starts; only a dialog on the page says the device is too old.
        assertNull(Pad.nextStarted());
        Pad.waitUntil("the dialog", () -> dialogTexts().contains("检测到您的设备过于陈旧，不支持本功能"));
    }

    /**
     * Gathers the text of every TextView inside the page's ImageDialog fragments that have a view,
     * walking each view tree depth first through collect.
     */
    private List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogUtil.ImageDialog && fragment.getView() != null) {
                collect(fragment.getView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

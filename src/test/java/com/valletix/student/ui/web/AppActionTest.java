package com.valletix.student.ui.web;

import static com.valletix.student.ui.web.BaseWebViewActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalrorix.hfx.ui.EvalActivity;
import com.jalrorix.hfx.ui.HfxPlayAudioActivity;
import com.jalrorix.hfx.ui.ReadBookActivity;
import com.jalrorix.hfx.ui.ReadBookEvalActivity;
import com.jalrorix.hfx.ui.RecordActivity;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.valletix.student.Pad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import standin.StandInServers;
import standin.kefu.KefuActivity;

/** A page's app actions (appaction) open their screens. */
@RunWith(RobolectricTestRunner.class)
public class AppActionTest {
    private static final String BOOK = "https://web.app.example/hfx/book/b101.json";
    private BaseWebViewActivity page;

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
        // The speaker: every sound lasts 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/report");
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private Intent action(String fields) {
        call(page, "{\"command\":\"appaction\"," + fields + "}");
        return Pad.nextStarted();
    }

    @Test
    public void aPictureBookOpensItsRecordingOrItsScoredReadingWithTheWorkSaved() {
        Intent record = action("\"name\":\"createpicbook\",\"url\":\"" + BOOK + "\",\"bookid\":\"1001_b101\",\"matchid\":\"m7\","
                + "\"matchname\":\"春季朗读赛\",\"submiturl\":\"https://web.app.example/match/7\",\"direct_upload\":false,\"extra\":\"{}\"");
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(BOOK, record.getStringExtra("record_url"));
        assertEquals("1001_b101", record.getStringExtra("workId"));
        File work = HfxFileUtil.getUserWorkDir(page, "1001_b101");
        assertTrue(new File(work, "match_info.json").exists() && new File(work, "upload_info.json").exists());

        Intent eval = action("\"name\":\"createpicbook\",\"url\":\"" + BOOK + "\",\"bookid\":\"1001_b101\",\"support_oral_evaluation\":true,"
                + "\"oral_engine\":\"cloud\",\"extra\":\"{\\\"match_id\\\":\\\"m7\\\"}\"");
        assertEquals(EvalActivity.class.getName(), eval.getComponent().getClassName());
        assertEquals("m7", eval.getStringExtra("match_id"));
        assertEquals("cloud", eval.getStringExtra("oral_engine"));
    }

    @Test
    public void aBookIsReadOrRecordedAsThePageSays() {
        assertEquals(ReadBookActivity.class.getName(), action("\"name\":\"readbook\",\"url\":\"" + BOOK + "\"").getComponent().getClassName());
        assertEquals(RecordActivity.class.getName(), action("\"name\":\"readbook\",\"transcribe\":\"1\",\"url\":\"" + BOOK
                + "\",\"bookid\":\"1001_b101\"").getComponent().getClassName());
        Intent eval = action("\"name\":\"read_picbook_eval\",\"url\":\"" + BOOK + "\"");
        assertEquals(ReadBookEvalActivity.class.getName(), eval.getComponent().getClassName());
        assertEquals(BOOK, eval.getStringExtra("json_url"));
    }

    @Test
    public void aFreeAudioPlaysInTheAudioPlayer() throws Exception {
        String sound = "https://web.app.example/hfx/file/bg_forest.mp3";
        HfxPlayAudioActivity player = Pad.open(action("\"name\":\"freeaudio\",\"url\":\"" + sound + "\""));
        assertEquals(sound, player.getIntent().getStringExtra("url"));
        Pad.waitUntil("the audio playing", () -> Pad.visibleTexts(player).contains("暂停"));
        assertTrue(Pad.visibleTexts(player).contains("播放作品"));
    }

    @Test
    public void customerServiceIsAskedWhatThePageAsks() throws Exception {
        KefuActivity kefu = Pad.open(action("\"name\":\"kefu\",\"scene\":\"order\",\"phonenum\":\"13800000001\","
                + "\"myorder_url\":\"https://web.app.example/order/5\",\"kefu_message\":{\"text\":\"订单5没有发货\"}"));
        assertTrue(Pad.visibleTexts(kefu).contains("客服（order）"));
        assertTrue(Pad.visibleTexts(kefu).contains("phone：13800000001"));
        assertTrue(Pad.visibleTexts(kefu).contains("message：{\"text\":\"订单5没有发货\"}"));

        KefuActivity faq = Pad.open(action("\"name\":\"video_check\",\"video_mp4_url\":\"https://web.app.example/v.mp4\""));
        assertTrue(Pad.visibleTexts(faq).contains("客服（kewai）"));
        assertTrue(Pad.visibleTexts(faq).contains("title：常见问题-视频"));
    }
}

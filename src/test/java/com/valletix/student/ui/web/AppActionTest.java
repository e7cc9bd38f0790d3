/*
 * Checks that each appaction command a web page sends through the app's JavaScript bridge starts
 * the expected native screen with the right extras. Some tests then go on to drive those screens.
 * setUp opens the lesson report page, and action() posts a command through
 * BaseWebViewActivityTest.call and returns the intent of the activity it started. The speaker is
 * fixed so that every sound lasts 4 s, and readAloud feeds the microphone a fixed length of voice
 * before it polls for a score, so page scores repeat from run to run. The book at BOOK has three
 * pages.
 */
package com.valletix.student.ui.web;

import static com.valletix.student.ui.web.BaseWebViewActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.ui.EvalActivity;
import com.jalrorix.hfx.ui.HfxPlayAudioActivity;
import com.jalrorix.hfx.ui.MyWorkActivity;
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
    private StandInServers servers;
    private BaseWebViewActivity page;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
        // The speaker: every sound lasts 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The opened page receives every action and also serves as the context for work
        // directories.
        page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/report");
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private Intent action(String fields) {
        // The fields are spliced into a JSON object after the command key, so callers pass
        // comma-joined "key":value pairs without braces.
        call(page, "{\"command\":\"appaction\"," + fields + "}");
        // Returns the intent of the next activity the action started without opening it; callers
        // that need the screen pass the intent to Pad.open.
        return Pad.nextStarted();
    }

    @Test
    public void aPictureBookOpensItsRecordingOrItsScoredReadingWithTheWorkSaved() {
        // Without support_oral_evaluation the book goes to recording, and the match fields are
        // written into the work directory named after bookid.
        Intent record = action("\"name\":\"createpicbook\",\"url\":\"" + BOOK + "\",\"bookid\":\"1001_b101\",\"matchid\":\"m7\","
                + "\"matchname\":\"春季朗读赛\",\"submiturl\":\"https://web.app.example/match/7\",\"direct_upload\":false,\"extra\":\"{}\"");
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(BOOK, record.getStringExtra("record_url"));
        assertEquals("1001_b101", record.getStringExtra("workId"));
        File work = HfxFileUtil.getUserWorkDir(page, "1001_b101");
        assertTrue(new File(work, "match_info.json").exists() && new File(work, "upload_info.json").exists());

        // extra is a JSON string nested inside the command. The Java literal \\\"match_id\\\"
        // becomes \"match_id\" in the command text and match_id once extra is parsed, which is how
        // m7 reaches the EvalActivity extra.
        Intent eval = action("\"name\":\"createpicbook\",\"url\":\"" + BOOK + "\",\"bookid\":\"1001_b101\",\"support_oral_evaluation\":true,"
                + "\"oral_engine\":\"cloud\",\"extra\":\"{\\\"match_id\\\":\\\"m7\\\"}\"");
        assertEquals(EvalActivity.class.getName(), eval.getComponent().getClassName());
        assertEquals("m7", eval.getStringExtra("match_id"));
        assertEquals("cloud", eval.getStringExtra("oral_engine"));
    }

    private static String pageText(Activity screen) {
        // countdown_text holds the page label, such as "1/3  " followed by the page's words, and
        // after a reading it also holds the score text.
        return ((TextView) screen.findViewById(R.id.countdown_text)).getText().toString();
    }

    /** Reads the page aloud between the two buttons (the microphone hears 2.64 s of voice) until its score shows. */
    private static void readAloud(Activity screen, int start, int stop) throws InterruptedException {
        PageMedia.microphone(2.64, 0);
        // start and stop may be the same view, because the scored-reading test passes read_btn for
        // both.
        Pad.tap(screen, screen.findViewById(start));
        Thread.sleep(300);
        Pad.tap(screen, screen.findViewById(stop));
        Pad.waitUntil("the page's score", () -> pageText(screen).contains("得分："));
    }

    @Test
    public void aPictureBookWithOralScoringIsScoredPageByPageAndHandedInAsAnEvaluation() throws Exception {
        // Logs in so that commitwork lists this pupil's works. Before any work is saved, that list
        // shows 还没有作品.
        WorksUploadTest.logIn();
        call(page, "{\"command\":\"commitwork\"}");
        MyWorkActivity none = Pad.openNext();
        assertTrue(Pad.visibleTexts(none).contains("还没有作品"));

        EvalActivity eval = Pad.open(action("\"name\":\"createpicbook\",\"url\":\"" + BOOK + "\",\"bookid\":\"1001_b101\","
                + "\"support_oral_evaluation\":true,\"oral_engine\":\"cloud\",\"extra\":\"{\\\"match_id\\\":\\\"m7\\\"}\""));
        // Waiting for the 1/3 label makes sure the book's pages are loaded before the record
        // button is tapped.
        Pad.waitUntil("the book's pages", () -> pageText(eval).startsWith("1/3"));
        // Page 1's 11 characters take 3.3 s: integrity 80, fluency 100.
        readAloud(eval, R.id.record_btn, R.id.recording_stop);
        assertTrue(pageText(eval).endsWith("得分：86"));
        Pad.tap(eval, eval.findViewById(R.id.page_next));
        // Scores are kept per page, so turning to page 2 shows no score until that page is read.
        assertFalse("page 2 is not recorded yet", pageText(eval).contains("得分"));
        readAloud(eval, R.id.record_btn, R.id.recording_stop);
        Pad.tap(eval, eval.findViewById(R.id.page_next));
        readAloud(eval, R.id.record_btn, R.id.recording_stop);
        File work = HfxFileUtil.getUserWorkDir(page, "1001_b101");
        // Each page's recording is saved as page_N.mp3 with a page_N.json beside it; page 3's
        // files are the last ones written.
        assertTrue(new File(work, "page_3.mp3").length() > 0 && new File(work, "page_3.json").exists());

        Pad.tap(eval, eval.findViewById(R.id.submit_btn));
        // String.valueOf turns a null last answer into "null", so the poll does not throw before
        // the page has been told anything.
        Pad.waitUntil("the page told", () -> String.valueOf(BaseWebViewActivityTest.lastAnswer(page)).contains("submit_oraltest_result"));
        assertEquals("true", servers.school.works.works().get(0).get("evaluation").getAsString());
        call(page, "{\"command\":\"commitwork\"}");
        assertTrue(Pad.visibleTexts(Pad.openNext()).contains("小熊过河"));
    }

    @Test
    public void aBookIsReadPageByPageOrRecordedAsThePageSays() throws Exception {
        ReadBookActivity read = Pad.open(action("\"name\":\"readbook\",\"url\":\"" + BOOK + "\""));
        // The loaded image shows the page is ready, and the label and button states are read only
        // after that.
        Pad.waitUntil("the book's picture", () -> ((ImageView) read.findViewById(R.id.image)).getDrawable() != null);
        assertEquals("1/3  小熊要到河对岸去看外婆。", pageText(read));
        // The previous button is disabled on page 1, and the next button is disabled on page 3.
        assertFalse(read.findViewById(R.id.page_prev).isEnabled());
        Pad.tap(read, read.findViewById(R.id.page_next));
        Pad.tap(read, read.findViewById(R.id.page_next));
        assertEquals("3/3  小熊过了河，外婆笑了。", pageText(read));
        assertFalse(read.findViewById(R.id.page_next).isEnabled());
        Pad.tap(read, read.findViewById(R.id.page_prev));
        assertTrue(pageText(read).startsWith("2/3"));

        // The same readbook action with transcribe "1" goes to recording instead of the reader.
        assertEquals(RecordActivity.class.getName(), action("\"name\":\"readbook\",\"transcribe\":\"1\",\"url\":\"" + BOOK
                + "\",\"bookid\":\"1001_b101\"").getComponent().getClassName());
    }

    @Test
    public void aBookReadAloudIsScoredPageByPageAndAveragedAfterTheLastPage() throws Exception {
        ReadBookEvalActivity read = Pad.open(action("\"name\":\"read_picbook_eval\",\"url\":\"" + BOOK + "\""));
        Pad.waitUntil("the book's pages", () -> pageText(read).startsWith("1/3"));
        // Here one button both starts and stops the reading.
        readAloud(read, R.id.read_btn, R.id.read_btn);
        assertTrue(pageText(read).endsWith("得分：86"));
        Pad.tap(read, read.findViewById(R.id.page_next));
        // Page 2 is turned past without being read, so it shows no score.
        assertFalse("page 2 is not read", pageText(read).contains("得分"));
        Pad.tap(read, read.findViewById(R.id.page_next));
        // Page 3's 9 characters take 2.7 s: integrity 98, fluency 100.
        readAloud(read, R.id.read_btn, R.id.read_btn);
        assertTrue(pageText(read).endsWith("得分：99"));
        // After the last page is scored, a dialog shows the whole-book average. Each poll checks
        // the first ImageDialog that has a view and keeps polling until its texts include the
        // expected average.
        Pad.waitUntil("the average", () -> {
            for (Fragment dialog : read.getSupportFragmentManager().getFragments()) {
                if (dialog instanceof DialogUtil.ImageDialog && dialog.getView() != null) {
                    return Pad.visibleTexts(dialog.getView()).contains("全书平均分：62");
                }
            }
            return false;
        });
    }

    @Test
    public void aFreeAudioPlaysInTheAudioPlayer() throws Exception {
        String sound = "https://web.app.example/hfx/file/bg_forest.mp3";
        HfxPlayAudioActivity player = Pad.open(action("\"name\":\"freeaudio\",\"url\":\"" + sound + "\""));
        assertEquals(sound, player.getIntent().getStringExtra("url"));
        // 暂停 on the player shows that playback has started; the test waits for it before it checks
        // the other label.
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

        // video_check sends no scene, yet the support screen opens in scene kewai with the video
        // FAQ title.
        KefuActivity faq = Pad.open(action("\"name\":\"video_check\",\"video_mp4_url\":\"https://web.app.example/v.mp4\""));
        assertTrue(Pad.visibleTexts(faq).contains("客服（kewai）"));
        assertTrue(Pad.visibleTexts(faq).contains("title：常见问题-视频"));
    }
}

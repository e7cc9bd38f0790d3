/*
 * Runs the works page's upload and modify commands end to end under Robolectric: each test opens
 * the page, sends a JSON command through BaseWebViewActivityTest.call, then checks what
 * servers.school, servers.qiniu and servers.oss received, or which screen Pad.nextStarted reports.
 * The servers are started and reset before each test, and Pad.endProcess runs after it. The upload
 * tests first write the files that a finished recording or cut leaves on disk, and tap the
 * dialog's right button to go ahead. They then wait until the page's last answer holds the
 * expected result before reading the servers. Tests that need a pupil call logIn first; the
 * logged-out test and the scored-recording test do not.
 */
package com.valletix.student.ui.web;

import static com.valletix.student.ui.web.BaseWebViewActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.jalrorix.hfx.ui.CutVideoActivity;
import com.jalrorix.hfx.ui.MyWorkActivity;
import com.jalrorix.hfx.ui.RecordActivity;
import com.jalrorix.hfx.ui.StoryRecordActivity;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.util.FileUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.ui.assist.LoginActivity;
import com.valletix.student.ui.assist.LoginActivityTest;
import com.valletix.student.ui.student.TodaySchedulesActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WorksUploadTest {
    static final String PAGE = "https://web.app.example/hfx/works";
    /**
     * waitAnswer checks this with contains, so the page's last answer must hold this exact run of
     * characters, key order included.
     */
    private static final String SUCCESS = "{\"command\":\"worksupload\",\"success\":true,\"result\":\"success\"}";
    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        // Reset before every test, because the tests below read works().get(0) and works().size()
        // as if only their own uploads had been recorded.
        servers.reset();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        Pad.endProcess();
    }

    /** Logs the student 13800000001 (user 1001) in on the login screen, as a user does. */
    public static void logIn() throws Exception {
        LoginActivity login = Pad.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertNotNull(LoginActivityTest.logInByPassword(login, "13800000001", "xiaoming1"));
    }

    static BaseWebViewActivity openPage() throws Exception {
        return BaseWebViewActivityTest.openPage(PAGE);
    }

    /** Waits until what the app said last into the page holds the text. */
    private static void waitAnswer(SimpleWebViewActivity page, String text) {
        // String.valueOf turns a null answer (the app has not answered yet) into the text "null",
        // so the check returns false instead of throwing. The text also serves as the wait's
        // label.
        Pad.waitUntil(text, () -> String.valueOf(BaseWebViewActivityTest.lastAnswer(page)).contains(text));
    }

    private static String upload(String id, String type) {
        // The parameters value is itself a JSON string, escaped once for Java and once for JSON,
        // so the command carries "parameters":"{\"grade\":3}", and the first test expects the
        // server to get {"grade":3} back. id and type are pasted in unescaped, so they must
        // contain no quote or backslash.
        return "{\"command\":\"worksupload\",\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"parameters\":\"{\\\"grade\\\":3}\"}";
    }

    /** A video work as the cut screen leaves it: the video and its details. */
    public static File video(String workId, int seconds) throws Exception {
        File dir = HfxFileUtil.getUserWorkDir(RuntimeEnvironment.getApplication(), workId);
        // Makes a real MP4 with the ffmpeg command-line tool: a 320x240 test pattern at 10 frames
        // per second plus a sine tone, both lasting the given seconds. -y overwrites a file left
        // from an earlier run. ProcessBuilder throws an IOException when no ffmpeg program can be
        // found.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=10:duration=" + seconds, "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-pix_fmt", "yuv420p", new File(dir, "video.mp4").getPath()).inheritIO().start();
        // Any exit code other than 0 fails the test before the details file is written.
        assertEquals(0, ffmpeg.waitFor());
        // duration is in milliseconds, so 2 seconds gives 2000. videoId is the full work id, user
        // prefix included.
        FileUtil.StringToFile("{\"videoId\":\"" + workId + "\",\"videoWidth\":320,\"videoHeight\":240,\"duration\":"
                + seconds * 1000 + "}", new File(dir, "video_info.json"), "utf-8");
        // Returns the work directory, not the video; callers add video.mp4 themselves, as the last
        // test does.
        return dir;
    }

    @Test
    public void aFreeVideoIsTranscodedUploadedAndHandedInAndASecondOneIsToo() throws Exception {
        logIn();
        File dir = video("1001_freevideo_20260301100000", 2);
        BaseWebViewActivity page = openPage();
        call(page, upload("1001_freevideo_20260301100000", "freevideo"));
        // The right button goes ahead with the upload; the story test shows that the left one
        // gives uploadcancel instead.
        TodaySchedulesActivityTest.tapDialog(page, R.id.bt_dialog_right);
        waitAnswer(page, SUCCESS);

        JsonObject work = servers.school.works.works().get(0);
        assertEquals("upload_work_info", work.get("call").getAsString());
        // bookid is the work id with its 1001_ user prefix dropped.
        assertEquals("freevideo_20260301100000", work.get("bookid").getAsString());
        assertEquals("{\"grade\":3}", work.get("parameters").getAsString());
        // The work record's persistent_id finds the processing job. As the asserts read it, index
        // 0 is the key the video was stored under and index 1 the operation run on it, a JPEG
        // frame grab at 0.5 seconds.
        String[] job = servers.qiniu.job(work.get("persistent_id").getAsString());
        assertEquals("video/1001/1001_freevideo_20260301100000.mp4", job[0]);
        assertEquals("vframe/jpg/offset/0.5", job[1]);
        // Bytes 4 to 7 of an MP4 spell ftyp, the file-type box an MP4 opens with, so this proves a
        // real video was stored.
        assertEquals("ftyp", new String(servers.qiniu.file(job[0]), 4, 4, "US-ASCII"));
        // A successful upload removes the whole work directory.
        assertFalse(dir.exists());

        video("1001_freevideo_20260301110000", 3);
        call(page, upload("1001_freevideo_20260301110000", "freevideo"));
        TodaySchedulesActivityTest.tapDialog(page, R.id.bt_dialog_right);
        // The wait uses the record count rather than waitAnswer, because the page's last answer
        // already holds SUCCESS from the first upload and would pass at once.
        Pad.waitUntil("the second work", () -> servers.school.works.works().size() == 2);
        String second = servers.school.works.works().get(1).get("persistent_id").getAsString();
        // Each upload gets its own persistent id, so two jobs never share one.
        assertNotEquals(work.get("persistent_id").getAsString(), second);
        assertEquals("video/1001/1001_freevideo_20260301110000.mp4", servers.qiniu.job(second)[0]);
    }

    @Test
    public void aPictureBookOpensItsRecordScreenAndIsZippedUploadedAndHandedIn() throws Exception {
        logIn();
        BaseWebViewActivity page = openPage();
        call(page, "{\"command\":\"modifywork\",\"content_type\":\"audiobook\",\"bookid\":\"1001_7001\","
                + "\"pic_url\":\"https://web.app.example/book/7001.json\",\"viewurl\":\"https://web.app.example/work/7001\","
                + "\"introduce\":\"小熊的故事\",\"matchid\":\"m1\",\"matchname\":\"朗读赛\"}");
        // modifywork for an audiobook opens the record screen, carrying the book's JSON url and
        // the work's page url as extras.
        Intent record = Pad.nextStarted();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("https://web.app.example/book/7001.json", record.getStringExtra("record_url"));
        assertEquals("https://web.app.example/work/7001", record.getStringExtra("user_url"));
        assertEquals("1001_7001", record.getStringExtra("workId"));
        // The getter's default is true, so this passes only when the intent sets need_check to
        // false explicitly.
        assertFalse(record.getBooleanExtra("need_check", true));

        File dir = HfxFileUtil.getUserWorkDir(RuntimeEnvironment.getApplication(), "1001_7001");
        // Plain text files named as recorded pages; the test later checks only the zip's entry
        // names, not their content.
        FileUtil.StringToFile("page one", new File(dir, "page_1.mp3"), "utf-8");
        FileUtil.StringToFile("page two", new File(dir, "page_2.mp3"), "utf-8");
        call(page, upload("1001_7001", "audiobook"));
        TodaySchedulesActivityTest.tapDialog(page, R.id.bt_dialog_right);
        waitAnswer(page, SUCCESS);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());

        JsonObject work = servers.school.works.works().get(0);
        assertEquals("huiben_work", work.get("upload_type").getAsString());
        // As with the video, the 1001_ prefix is dropped from 1001_7001.
        assertEquals("7001", work.get("bookid").getAsString());
        // match_info carries the match name sent in the modifywork command.
        assertTrue(work.get("match_info").getAsString().contains("朗读赛"));
        Set<String> entries = new HashSet<>();
        // work_key names the stored object that holds the zip; its entries are listed straight
        // from the bytes, without extracting them.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(servers.oss.object(work.get("work_key").getAsString())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // containsAll allows extra entries; match_info.json is expected next to the two pages.
        assertTrue(entries.containsAll(java.util.Arrays.asList("page_1.mp3", "page_2.mp3", "match_info.json")));

        call(page, "{\"command\":\"commitwork\"}");
        // commitwork moves the pupil on to MyWorkActivity.
        assertEquals(MyWorkActivity.class.getName(), Pad.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aStoryUploadCancelledAtTheWiFiQuestionOrOnItsWayCanBeUploadedAgain() throws Exception {
        logIn();
        BaseWebViewActivity page = openPage();
        call(page, "{\"command\":\"modifywork\",\"content_type\":\"freeaudio\",\"bookid\":\"55\",\"work_name\":\"我的故事\","
                + "\"introduce\":\"讲给妈妈听\",\"subtype\":\"童话\",\"icon\":\"\",\"direct_upload\":true}");
        Intent story = Pad.nextStarted();
        assertEquals(StoryRecordActivity.class.getName(), story.getComponent().getClassName());
        // The workId is the logged-in user 1001 joined to bookid 55.
        assertEquals("1001_55", story.getStringExtra("workId"));
        File audio = HfxFileUtil.getStoryAudioFile(RuntimeEnvironment.getApplication(), "1001_55");
        // A story has a single audio file at getStoryAudioFile's path, rather than page files in a
        // work directory.
        FileUtil.StringToFile("a story", audio, "utf-8");

        call(page, upload("1001_55", "freeaudio"));
        // The left button cancels before anything is sent, and the page is told uploadcancel.
        TodaySchedulesActivityTest.tapDialog(page, R.id.bt_dialog_left);
        waitAnswer(page, "\"result\":\"uploadcancel\"");

        // A 3000 ms delay on the OSS server keeps this upload running while the test presses
        // cancel below.
        servers.oss.setDelay(3000);
        call(page, upload("1001_55", "freeaudio"));
        TodaySchedulesActivityTest.tapDialog(page, R.id.bt_dialog_right);
        // The negative button of the alert dialog shown during the upload cancels it mid-way; the
        // answer then reads cancel, not uploadcancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitAnswer(page, "\"result\":\"cancel\"");

        servers.oss.setDelay(0);
        call(page, upload("1001_55", "freeaudio"));
        TodaySchedulesActivityTest.tapDialog(page, R.id.bt_dialog_right);
        waitAnswer(page, SUCCESS);
        // Exactly one record after two cancels and one success shows that neither cancelled
        // attempt left a work behind.
        assertEquals(1, servers.school.works.works().size());
        JsonObject work = servers.school.works.works().get(0);
        assertEquals("audio_work", work.get("upload_type").getAsString());
        assertTrue(work.get("commit_info").getAsString().contains("我的故事"));
        // audio_key names an object holding the audio file's bytes unchanged.
        assertEquals("a story", new String(servers.oss.object(work.get("audio_key").getAsString()), "UTF-8"));
        // The local audio is deleted once the upload succeeds.
        assertFalse(audio.exists());
    }

    @Test
    public void aWorkUploadedLoggedOutSendsThePupilToLogIn() throws Exception {
        // No logIn here: the work's files exist, but no one is logged in.
        File dir = HfxFileUtil.getUserWorkDir(RuntimeEnvironment.getApplication(), "1001_7002");
        FileUtil.StringToFile("page one", new File(dir, "page_1.mp3"), "utf-8");
        BaseWebViewActivity page = openPage();
        call(page, upload("1001_7002", "englishbook"));
        TodaySchedulesActivityTest.tapDialog(page, R.id.bt_dialog_right);
        waitAnswer(page, "\"result\":\"uploadfail\"");
        // A logged-out upload answers uploadfail, starts the login screen and records no work.
        assertEquals(LoginActivity.class.getName(), Pad.nextStarted().getComponent().getClassName());
        assertTrue(servers.school.works.works().isEmpty());
    }

    @Test
    public void aScoredRecordingIsUploadedAsMp3AndItsMp3CopyRemoved() throws Exception {
        File recording = new File(FileUtil.getFileCacheDir(RuntimeEnvironment.getApplication()), "record_9.wav");
        FileUtil.StringToFile("recorded voice", recording, "utf-8");
        // The command brings its own OSS token, issued for the audio/1001 folder, with the object
        // key added to it.
        JsonObject token = servers.oss.issueToken("audio/1001");
        token.addProperty("objectKey", "audio/1001/9.mp3");
        BaseWebViewActivity page = openPage();
        call(page, "{\"command\":\"audioscoreupload\",\"localpath\":\"" + Uri.fromFile(recording) + "\",\"activityid\":\"9\","
                + "\"parmers\":" + token + "}");
        waitAnswer(page, "{\"command\":\"audioscoreupload\",\"success\":true,\"activityid\":\"9\"}");
        byte[] mp3 = servers.oss.object("audio/1001/9.mp3");
        // An MP3 frame header starts with eleven set sync bits, so masking the first two bytes
        // gives 0xffe0. For example, 0xff 0xfb gives 0xff00 | 0xe0. This proves the WAV was
        // converted before upload.
        assertEquals("an MP3 frame", 0xffe0, (mp3[0] & 0xff) << 8 | mp3[1] & 0xe0);
        // The intermediate .mp3 written beside the recording is removed after upload.
        assertFalse(new File(recording.getPath() + ".mp3").exists());
    }

    @Test
    public void aFreeVideoToModifyLetsThePupilPickAVideoToCut() throws Exception {
        logIn();
        File video = new File(video("1001_freevideo_20260301100000", 2), "video.mp4");
        BaseWebViewActivity page = openPage();
        // A free video with no cut yet starts a content picker instead of a record screen.
        call(page, "{\"command\":\"modifywork\",\"content_type\":\"freevideo\",\"bookid\":\"freevideo_20260302\",\"work_name\":\"跳绳\"}");
        Intent pick = Pad.nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult hands the picked file's Uri back to the page, as if the picker had
        // returned it.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent cut = Pad.nextStarted();
        assertEquals(CutVideoActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(video.getPath(), cut.getStringExtra("path"));
        // workId is the user 1001 joined to the command's bookid.
        assertEquals("1001_freevideo_20260302", cut.getStringExtra("workId"));
        // The page finishes itself once the cut screen is started.
        assertTrue(page.isFinishing());
    }
}

/*
 * Drives the app's page bridge from tests the way the page's script would. Each test opens a web
 * page activity through BaseWebViewActivityTest.openPage and sends JSON commands with call. It
 * then checks one of three things: the synchronous answer string, the Intent the command started
 * (read with Pad.nextStarted), or the later onAppMessage script the app evaluates into the page
 * (read with lastAnswer). setUp starts and resets StandInServers before opening the page, so the
 * log test can read what the school server received. Activity results are fed back with
 * Robolectric's receiveResult, and asynchronous answers are awaited with Pad.waitUntil.
 */
package com.valletix.student.ui.web;

import static com.valletix.student.ui.web.BaseWebViewActivityTest.call;
import static com.valletix.student.ui.web.BaseWebViewActivityTest.lastAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.wangxiao.ExerciseReviewActivity;
import com.jalrorix.wangxiao.GetMedalActivity;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.VerifyExerciseActivity;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.detect.DetectionActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletix.student.Pad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServers;
import standin.route.ModuleActivity;

/** A page calls the app through its bridge, as the page's script would. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Kept so the log test can query the uploads the school server stored.
     */
    private StandInServers servers;
    private BaseWebViewActivity page;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
        // Every command in this class goes through this one activity, opened on the lesson report
        // URL with schedule_id=50101.
        page = BaseWebViewActivityTest.openPage("https://web.app.example/lesson/report?schedule_id=50101");
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private static JsonObject json(String text) {
        // Parsing the answer into a JsonObject lets comparisons ignore key order and spacing; it
        // throws if the text is not a JSON object, so it suits only answers expected to be valid.
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /**
     * Sends a command and returns the Intent it started, or null if none was started; meant for
     * commands answered by launching an activity.
     */
    private Intent started(String json) {
        call(page, json);
        return Pad.nextStarted();
    }

    @Test
    public void theSystemInfoAndTheUnreadCounts() {
        // Before any login user is set, systeminfo reports an empty user_id.
        JsonObject info = json(call(page, "{\"command\":\"systeminfo\"}"));
        assertEquals("1.0.0", info.get("version").getAsString());
        assertEquals("", info.get("user_id").getAsString());

        // The unread preference keys end in the login user id. With 1001 set, unread_kefu_1001 and
        // unread_im_1001 feed query_csmsg's unread 2 and im_unread 5, and unread_im_grp_g7_1001
        // feeds get_grp_unread for group g7 with 4.
        PreferenceUtil.setLongLoginUserId(page, 1001);
        PreferenceUtil.setSharePref(page, "unread_kefu_1001", 2);
        PreferenceUtil.setSharePref(page, "unread_im_1001", 5);
        PreferenceUtil.setSharePref(page, "unread_im_grp_g7_1001", 4);
        assertEquals(json("{\"command\":\"query_csmsg\",\"unread\":2,\"im_unread\":5}"), json(call(page, "{\"command\":\"query_csmsg\"}")));
        assertEquals(json("{\"command\":\"get_grp_unread\",\"group_id\":\"g7\",\"unread\":4}"),
                json(call(page, "{\"command\":\"get_grp_unread\",\"group_id\":\"g7\"}")));
        // The same systeminfo command now returns the id set above, as a string.
        assertEquals("1001", json(call(page, "{\"command\":\"systeminfo\"}")).get("user_id").getAsString());

        // What the page sends wrong is reported, not acted on.
        assertEquals("", call(page, "{\"command\":\"get_grp_unread\""));
        // An unknown command gets an empty answer, as does the call above whose JSON lacks its
        // closing brace.
        assertEquals("", call(page, "{\"command\":\"fly\"}"));
        // Neither bad call started an activity.
        assertEquals(null, Pad.nextStarted());
    }

    @Test
    public void theUrlTheSettingsAndTheScannerWithItsResult() {
        // openurl hands the URL to an ACTION_VIEW intent instead of loading it in the page.
        Intent browser = started("{\"command\":\"openurl\",\"url\":\"https://web.app.example/lesson/notes\"}");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://web.app.example/lesson/notes", browser.getDataString());
        assertEquals(Settings.ACTION_SETTINGS, started("{\"command\":\"opensetting\"}").getAction());

        Intent scanner = started("{\"command\":\"openscanner\"}");
        assertEquals("com.jalrorix.commonlib.activity.ScannerActivity", scanner.getComponent().getClassName());
        // Delivers the scanner's result to the page as if the scanner activity returned RESULT_OK
        // with the scanned text in its result extra.
        shadowOf(page).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("result", "https://c.school.example/join?code=20481"));
        // The scan's answer arrives later as an evaluated script, so the test polls until it names
        // openscanner.
        Pad.waitUntil("the scan's answer", () -> lastAnswer(page).contains("openscanner"));
        // Strips the onAppMessage( ... ) wrapper so the argument can be parsed. For the scanned
        // link, the answer splits out the query code=20481 and keeps the whole text as content.
        JsonObject answer = json(lastAnswer(page).replaceFirst("^onAppMessage\\((.*)\\)$", "$1"));
        assertEquals("code=20481", answer.get("query").getAsString());
        assertEquals("https://c.school.example/join?code=20481", answer.get("content").getAsString());
    }

    @Test
    public void theLogsGoToTheServerAndTheirPathsToThePage() throws Exception {
        // uploadlog finds its files in the logs folder under the app's files directory, so the log
        // is written there in UTF-8.
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "app.log").toPath(), "课堂日志".getBytes(StandardCharsets.UTF_8));
        call(page, "{\"command\":\"uploadlog\"}");
        // resultcode true appears only once the upload has finished, and that answer lists the
        // uploaded file name.
        Pad.waitUntil("the log answer", () -> lastAnswer(page).contains("\"resultcode\":true"));
        assertTrue(lastAnswer(page).contains("app.log\""));
        // Each stored upload is a pair of file name and content, and the content must arrive
        // unchanged, multibyte characters included.
        String[] kept = servers.school.web.logs().stream().filter(l -> l[0].equals("app.log")).findFirst().get();
        assertEquals("课堂日志", kept[1]);
        // A log that was uploaded no longer exists on the device.
        assertTrue(!new File(logs, "app.log").exists());
    }

    @Test
    public void theClassroomRoutesOpenTheirScreens() {
        // enterclass opens the classroom activity with ws_url as its own extra and the http_urls
        // object passed on as a JSON string, which the test parses back.
        Intent enter = started("{\"command\":\"enterclass\",\"start_at\":\"2026-12-18 09:00:00\","
                + "\"ws_url\":\"wss://class.school.example/classroom/20481\",\"im_group_id\":\"g7\","
                + "\"http_urls\":{\"statistics\":\"https://class.school.example/classroom/20481/statistics\"}}");
        assertEquals(WangXiaoActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals("wss://class.school.example/classroom/20481", enter.getStringExtra("ws_url"));
        assertEquals("https://class.school.example/classroom/20481/statistics",
                json(enter.getStringExtra("http_urls")).get("statistics").getAsString());

        Intent review = started("{\"command\":\"reviewclass\",\"video_url\":\"https://c.school.example/video/20481.mp4\"}");
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // reviewclass passes its data to the review activity as one string extra that includes the
        // video URL.
        assertTrue(review.getStringExtra("data").contains("20481.mp4"));
        Intent verify = started("{\"command\":\"verifyexercise\",\"exercise_info_url\":\"https://c.school.example/exercise/1\"}");
        assertEquals(VerifyExerciseActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("https://c.school.example/exercise/1", verify.getStringExtra("exercise_info_url"));
        // The page's exercises_review field reaches the activity under the extra name
        // exercises_review_url, while exercise_info_url above keeps its name.
        Intent exercises = started("{\"command\":\"exercisereview\",\"exercises_review\":\"https://c.school.example/exercise/2\"}");
        assertEquals(ExerciseReviewActivity.class.getName(), exercises.getComponent().getClassName());
        assertEquals("https://c.school.example/exercise/2", exercises.getStringExtra("exercises_review_url"));
    }

    @Test
    public void theGameEvaluationAndFaceCheckRoutesReachTheirModules() throws Exception {
        // openvocab opens ModuleActivity.OpenLevelCard without the test reading an Intent, so the
        // screen is checked by the route path and parameters it shows.
        call(page, "{\"command\":\"openvocab\",\"type\":\"记语文\",\"vocab_id\":\"v3\",\"url\":\"https://web.app.example/lesson/prepare\"}");
        Activity game = Pad.openNext();
        assertEquals(ModuleActivity.OpenLevelCard.class, game.getClass());
        assertTrue(Pad.visibleTexts(game).containsAll(List.of("/jalrorixGame/openLevelCard", "jyw：true", "vocab_id：v3")));

        call(page, "{\"command\":\"checkface\",\"planId\":\"p9\",\"recognitionFailTitle\":\"没认出来\","
                + "\"recognitionSuccessTitle\":\"认出来了\",\"isFrontCamera\":true}");
        // checkface starts nothing until the permission request is answered; only after
        // Pad.grantPermissions does the face check Intent appear.
        Pad.grantPermissions(page);
        Intent face = Pad.nextStarted();
        assertEquals(ModuleActivity.FaceCheck.class.getName(), face.getComponent().getClassName());
        // The page's planId arrives under the extra key plantId.
        assertEquals("p9", face.getStringExtra("plantId"));
        assertTrue(face.getBooleanExtra("isFrontCamera", false));

        // With RECORD_AUDIO granted beforehand, openchinesetest starts its activity at once, so
        // started can read it right after the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent test = started("{\"command\":\"openchinesetest\",\"coreType\":\"cn.sent\",\"book_id\":\"b1\",\"index\":2,"
                + "\"pages\":[{\"page_no\":\"1\",\"url\":\"https://web.app.example/lesson/prepare\"}]}");
        assertEquals(ModuleActivity.OpenChineseTest.class.getName(), test.getComponent().getClassName());
        assertEquals(2, test.getIntExtra("index", 0));
        // The pages array becomes a parcelable list with one entry per page object.
        assertEquals(1, test.getParcelableArrayListExtra("pages").size());
    }

    @Test
    public void aMedalTakenIsToldToThePageAndTheDeviceIsChecked() throws Exception {
        // The medal_receive app action opens the medal screen, filled from the fields of
        // medal_msg.
        call(page, "{\"command\":\"appaction\",\"name\":\"medal_receive\",\"medal_msg\":{\"user_name\":\"王小明\","
                + "\"user_headimg\":\"https://c.school.example/img/bear.png\",\"medal_img\":\"https://c.school.example/img/fox.png\","
                + "\"url\":\"https://web.app.example/lesson/report\"}}");
        GetMedalActivity medal = Pad.openNext();
        assertTrue(Pad.visibleTexts(medal).contains("王小明 获得了一枚勋章"));
        // Taking the medal sends notify_receive back to the page and finishes the medal screen.
        clickText(medal, "领取勋章");
        Pad.waitUntil("the medal's answer", () -> lastAnswer(page).contains("notify_receive"));
        assertTrue(medal.isFinishing());

        call(page, "{\"command\":\"detectdevice\"}");
        DetectionActivity detection = Pad.openNext();
        // detectdevice opens the detection screen, which shows the network state as text.
        assertTrue(Pad.visibleTexts(detection).contains("网络：正常"));
    }

    /**
     * Searches only the direct children of the activity's first content view for a TextView with
     * exactly this text and clicks the first match; nested views are not searched, and no match
     * fails the test with an AssertionError.
     */
    private static void clickText(Activity activity, String text) {
        android.view.ViewGroup root = activity.findViewById(android.R.id.content);
        android.view.ViewGroup content = (android.view.ViewGroup) root.getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof android.widget.TextView
                    && text.equals(((android.widget.TextView) content.getChildAt(i)).getText().toString())) {
                content.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }
}

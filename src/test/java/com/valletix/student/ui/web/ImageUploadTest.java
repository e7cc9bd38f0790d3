package com.valletix.student.ui.web;

import static com.valletix.student.ui.web.BaseWebViewActivityTest.call;
import static com.valletix.student.ui.web.WorksUploadTest.openPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.hfx.ui.CoverActivity;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxPreferenceUtil;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.ui.assist.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    private static final String UPLOAD_URL = "https://web.app.example/upload/imgfile";
    private StandInServers servers;
    /** What the app said into the page last that a test has read. */
    private String seen;

    /** The pad's gallery as the host offers it: MediaStore's images are bear, cat and fox of stubs/data/img. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows come in this fixed order, so the tests expect grid places 0, 1 and 2 to be
            // bear, cat and fox.
            for (String name : new String[]{"bear", "cat", "fox"}) {
                File file = new File("stubs/data/img/" + name + ".png");
                Object[] row = new Object[projection.length];
                // Only the requested columns are filled, in the order requested, so the cursor
                // fits whatever projection the selector passes.
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.Images.Media.DATA: row[i] = file.getAbsolutePath(); break;
                        case MediaStore.Images.Media.DISPLAY_NAME: row[i] = name + ".png"; break;
                        case MediaStore.Images.Media.TITLE: row[i] = name; break;
                        case MediaStore.Images.Media.MIME_TYPE: row[i] = "image/png"; break;
                        // DATE_MODIFIED is in seconds, so the file time in milliseconds is divided
                        // by 1000.
                        case MediaStore.Images.Media.DATE_MODIFIED: row[i] = file.lastModified() / 1000; break;
                        // Every other requested column gets 96.
                        default: row[i] = 96;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
        // Registers the gallery under MediaStore's authority so that the selector's MediaStore
        // queries reach it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /** Hands what a screen started for a result answered back to the screen that started it. */
    private static void returnResult(Activity caller, Activity screen) {
        // The screen must have set its result and be finishing before the result is read.
        Pad.waitUntil("the screen to finish", screen::isFinishing);
        // Robolectric does not pass results between activities by itself, so the screen's result
        // code and data are handed to the caller for the intent the caller started.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** In the image selector the page opened, taps the images at those places and "完成". */
    private static void pick(Activity page, int... places) throws Exception {
        ImageSelectorActivity selector = Pad.openNext();
        RecyclerView grid = selector.findViewById(R.id.image_grid);
        for (int place : places) {
            // Each place is awaited separately because the grid binds its holders only after the
            // gallery loads.
            Pad.waitUntil("the gallery", () -> grid.findViewHolderForAdapterPosition(place) != null);
            grid.findViewHolderForAdapterPosition(place).itemView.performClick();
        }
        // done confirms the selection, and the result then goes back to the page.
        selector.findViewById(R.id.done).performClick();
        returnResult(page, selector);
    }

    /** The next answers of the command the app gives the page, in order. */
    private List<JsonObject> answers(SimpleWebViewActivity page, String command, int count) throws Exception {
        WebView web = page.getWebFragment().getView().findViewById(R.id.web_view);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<JsonObject> answers = new ArrayList<>();
        // Starts from the last reply already read, so that reply is not taken as new.
        String last = seen;
        // Stops once count replies are collected; an assertion fails with "waiting for" and the
        // command if the looper is idle past 10 s.
        for (long end = System.currentTimeMillis() + 10_000; answers.size() < count; ) {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // A script counts when it differs from the previous one seen and names the command.
            // Running one task per pass lets each evaluated script be read before the next one
            // replaces it.
            if (js != null && !js.equals(last) && js.contains("\"command\":\"" + command + "\"")) {
                // The script has the form onAppMessage({...}); cutting off the prefix and the
                // closing parenthesis leaves the JSON object.
                answers.add(new JsonParser().parse(js.substring("onAppMessage(".length(), js.length() - 1)).getAsJsonObject());
            }
            last = js;
            // When no task is queued, work may still be running off the main thread, so the loop
            // sleeps 20 ms before it looks again.
            if (looper.isIdle()) {
                assertTrue("waiting for " + command, System.currentTimeMillis() < end);
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        // Saved so the next call starts after these replies.
        seen = last;
        return answers;
    }

    private static Bitmap thumbnail(JsonObject answer) {
        // The thumbnail arrives as base64 of a JPEG without line breaks, and decoding it gives a
        // Bitmap whose size the tests check.
        byte[] jpeg = Base64.decode(answer.get("base64").getAsString(), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void chosenImagesGiveThePageTheirThumbnailsAndNamesAndAStoryItsCover() throws Exception {
        SimpleWebViewActivity page = openPage();
        call(page, "{\"command\":\"chooseimage\",\"obj_id\":\"1001_55\",\"max_upload\":2,\"width\":48,\"height\":48,\"mode\":\"story\"}");
        // Places 0 and 2 are bear and fox, in that order, so the two replies end in _bear.jpg and
        // _fox.jpg.
        pick(page, 0, 2);
        List<JsonObject> answers = answers(page, "chooseimage", 2);

        assertTrue(answers.get(0).get("path").getAsString().endsWith("_bear.jpg"));
        assertTrue(answers.get(1).get("path").getAsString().endsWith("_fox.jpg"));
        for (JsonObject answer : answers) {
            File file = new File(answer.get("path").getAsString());
            assertEquals("1001_55", answer.get("obj_id").getAsString());
            assertEquals(48, thumbnail(answer).getWidth());
            assertEquals("image/jpeg", answer.get("media_type").getAsString());
            assertEquals("jpg", answer.get("extension").getAsString());
            // size is the saved file's length in bytes, given as a string.
            assertEquals(String.valueOf(file.length()), answer.get("size").getAsString());
            assertEquals(32, answer.get("digest").getAsString().length());
        }
        File cover = HfxFileUtil.getCoverFile(RuntimeEnvironment.getApplication(), "1001_55");
        // In story mode the first chosen image becomes the work's cover, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(answers.get(0).get("path").getAsString()).toPath()), Files.readAllBytes(cover.toPath()));
    }

    @Test
    public void aVideoWorkGetsTheFrameAtTheChosenTimeAsItsCover() throws Exception {
        WorksUploadTest.video("1001_freevideo_20260301100000", 2);
        SimpleWebViewActivity page = openPage();
        call(page, "{\"command\":\"chooseimage\",\"obj_id\":\"1001_freevideo_20260301100000\",\"width\":64,\"height\":64,\"mode\":\"video\"}");
        CoverActivity cover = Pad.openNext();
        ((SeekBar) cover.findViewById(R.id.cover_seek)).setProgress(1200);
        // The seek bar counts milliseconds, so a progress of 1200 is shown as 1.2 seconds.
        assertTrue(Pad.visibleTexts(cover).contains("封面：第 1.2 秒"));
        cover.findViewById(R.id.cover_done).performClick();
        returnResult(page, cover);

        JsonObject answer = answers(page, "chooseimage", 1).get(0);
        assertEquals(HfxFileUtil.getCoverFile(page, "1001_freevideo_20260301100000").getPath(), answer.get("path").getAsString());
        assertEquals(64, thumbnail(answer).getWidth());
        // A 64 by 64 request gives a 64 by 48 thumbnail of the frame, so the box limits the size
        // without making it square.
        assertEquals(48, thumbnail(answer).getHeight());
        // The chosen time of 1200 ms is stored under the work's id.
        assertEquals(1200, HfxPreferenceUtil.getVideoCoverTime(page, "1001_freevideo_20260301100000"));
    }

    @Test
    public void anImageIsUploadedToTheObjectStoreWithThePagesToken() throws Exception {
        SimpleWebViewActivity page = openPage();
        call(page, "{\"command\":\"uploadimage\",\"obj_id\":\"head\",\"max_upload\":1,\"width\":64,\"height\":64,"
                + "\"site\":\"https://oss.school.example\",\"oss_token\":" + servers.oss.issueToken("images/1001") + "}");
        pick(page, 1);
        JsonObject answer = answers(page, "uploadimage", 1).get(0);

        String key = answer.get("object_key").getAsString();
        // The key is the token's prefix, then 17 digits, then _0 and the .jpg extension.
        assertTrue(key.matches("images/1001/\\d{17}_0\\.jpg"));
        // The returned URL is the site, then the key, then a ?96x96 suffix.
        assertEquals("https://oss.school.example/" + key + "?96x96", answer.get("url").getAsString());
        assertEquals(64, thumbnail(answer).getWidth());
        // size matches the number of bytes the store received under that key.
        assertEquals(answer.get("size").getAsString(), String.valueOf(servers.oss.object(key).length));
    }

    @Test
    public void imagesAreUploadedToThePagesAddressByUploadImageAndByStartUpload() throws Exception {
        WorksUploadTest.logIn();
        SimpleWebViewActivity page = openPage();
        call(page, "{\"command\":\"uploadimage\",\"obj_id\":\"photo\",\"max_upload\":1,\"width\":64,\"height\":64,\"url\":\"" + UPLOAD_URL + "\"}");
        pick(page, 0);
        JsonObject uploaded = answers(page, "uploadimage", 1).get(0);
        // The works server numbers each uploaded image per user: the first is 1001_1.jpg, and the
        // one later sent by startupload is 1001_2.jpg.
        assertEquals("https://web.app.example/upload/img/1001_1.jpg", uploaded.get("url").getAsString());
        assertEquals("1001_1.jpg", uploaded.get("img_name").getAsString());
        assertEquals(64, thumbnail(uploaded).getWidth());

        call(page, "{\"command\":\"chooseimage\",\"obj_id\":\"album\",\"max_upload\":1,\"width\":64,\"height\":64}");
        pick(page, 2);
        String path = answers(page, "chooseimage", 1).get(0).get("path").getAsString();
        // startupload sends a file already chosen, by its path. Its reply arrives as an
        // uploadimage command and keeps album, the obj_id from the chooseimage.
        call(page, "{\"command\":\"startupload\",\"images\":[\"" + path + "\"],\"url\":\"" + UPLOAD_URL + "\"}");
        JsonObject started = answers(page, "uploadimage", 1).get(0);
        assertEquals("album", started.get("obj_id").getAsString());
        assertEquals("1001_2.jpg", started.get("img_name").getAsString());
        // The stored bytes equal those of the local file chosen earlier.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), servers.school.works.images().get("1001_2.jpg"));
    }

    @Test
    public void anImageUploadedToThePagesAddressLoggedOutSendsThePupilToLogIn() throws Exception {
        SimpleWebViewActivity page = openPage();
        call(page, "{\"command\":\"uploadimage\",\"obj_id\":\"photo\",\"max_upload\":1,\"width\":64,\"height\":64,\"url\":\"" + UPLOAD_URL + "\"}");
        pick(page, 0);
        // While logged out, the upload to UPLOAD_URL opens the login screen and shows the toast
        // 请先登录 instead of uploading.
        Pad.waitUntil("the login", () -> Pad.nextStartedPeek() != null);
        assertEquals(LoginActivity.class.getName(), Pad.nextStarted().getComponent().getClassName());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Nothing is stored on the works server.
        assertTrue(servers.school.works.images().isEmpty());
    }
}

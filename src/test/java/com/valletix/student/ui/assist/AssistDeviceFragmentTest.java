/*
 * Tests the class list on the assistant console's device page. Classes are added by scanning their
 * QR codes through Robolectric's camera shadow, deleted through a dialog, and refreshed against
 * the school server. Each change is checked both in the list's adapter and in the JSON "classes"
 * file the console keeps. open can seed that file with old classes before the console starts, and
 * keptIds reads the file back. setUp registers a back camera, which tearDown clears along with
 * ending the process and restoring the time zone.
 */
package com.valletix.student.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.util.FileUtil;
import com.valletix.student.model.LessonSchedule;
import com.valletix.student.ui.student.TodaySchedulesActivityTest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrorix.commonlib.activity.ScannerActivity;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.cache.ScheduleControllerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AssistDeviceFragmentTest {
    private final TimeZone zone = TimeZone.getDefault();
    private StandInServers servers;
    private AssistMainActivity console;
    private RecyclerView classList;

    /** The pad's back camera, as the host has it. */
    public static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing; tearDown clears the shadow's camera list
        // again.
        ShadowCamera.addCameraInfo(0, back);
    }

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        addBackCamera();
    }

    /** Opens the console with the classes an earlier session kept (by id, as they were weeks ago), or none. */
    private void open(int... kept) throws Exception {
        // With no ids, no file is written and the console starts with nothing kept.
        if (kept.length > 0) {
            List<LessonSchedule> classes = new ArrayList<>();
            // A blank entry comes first, with class id 0 (the int default), matching the leading 0
            // the tests expect from keptIds; the kept classes follow it.
            classes.add(new LessonSchedule());
            for (int id : kept) {
                LessonSchedule old = new LessonSchedule();
                old.vs_class_id = id;
                old.class_name = "班级" + id;
                // Names and times are set as an earlier session kept them; the tests then wait for
                // the school's current names after the console refreshes.
                old.schedule_start = "2026-01-05 09:00:00";
                old.schedule_end = "2026-01-05 09:45:00";
                classes.add(old);
            }
            FileUtil.StringToFile(new Gson().toJson(classes), classesFile(), "utf-8");
        }
        console = AssistMainActivityTest.openConsole();
        classList = console.findViewById(R.id.assist_device_class_list);
    }

    private static File classesFile() {
        return FileUtil.getCachedFile(RuntimeEnvironment.getApplication(), "classes");
    }

    /** The class ids the console kept in its file. */
    private static List<Integer> keptIds() throws IOException {
        List<Integer> ids = new ArrayList<>();
        // The file holds a JSON array of LessonSchedule; each entry's vs_class_id is collected in
        // file order.
        for (LessonSchedule item : new Gson().fromJson(FileUtil.FileToString(classesFile(), "utf-8"), LessonSchedule[].class)) {
            ids.add(item.vs_class_id);
        }
        return ids;
    }

    @After
    public void tearDown() throws Exception {
        ShadowCamera.clearCameraInfo();
        Pad.endProcess();
        TimeZone.setDefault(zone);
    }

    /**
     * The pad's back camera as the host has it: once the scanner's preview runs, it hands the
     * scanner frames of the QR code holding the text until the scanner closes.
     */
    private static void showQrCode(ScannerActivity scanner, String text) throws Exception {
        CameraPreview preview = ((DecoratedBarcodeView) scanner.findViewById(R.id.scanner_view)).getBarcodeView();
        // surfaceView and previewSize are private fields of the library's CameraPreview, so they
        // are read by reflection.
        SurfaceView surface = ReflectionHelpers.getField(preview, "surfaceView");
        // The surface is laid out anew once the preview size is known; its size then is the one the preview waits for.
        Pad.waitUntil("the camera's preview size", () -> ReflectionHelpers.getField(preview, "previewSize") != null
                && !preview.isLayoutRequested() && surface.getWidth() > 0);
        // Robolectric's fake holder reports the surface as changed, at its laid-out width and
        // height.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, surface.getWidth(), surface.getHeight());
        CameraManager camera = ReflectionHelpers.callInstanceMethod(preview.getCameraInstance(), "getCameraManager");
        Size size = camera.getNaturalPreviewSize();
        // A YUV 4:2:0 frame holds width×height luma bytes followed by half as many chroma bytes;
        // for example, 640×480 gives 307,200 + 153,600 = 460,800. Filling it with 128 leaves the
        // chroma neutral grey.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // The code's side is half the shorter frame side, centred in the frame. For example,
        // 640×480 gives a 240-pixel code at offsets (640 − 240)/2 = 200 across and (480 − 240)/2 =
        // 120 down.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int cx = x - (size.width - side) / 2;
                int cy = y - (size.height - side) / 2;
                boolean ink = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Only the luma plane is written: code modules get 16 and everything else 235,
                // dark on light near the ends of the video luma range.
                frame[y * size.width + x] = (byte) (ink ? 16 : 235);
            }
        }
        // The same frame is fed on every poll until the scanner finishes, which the test takes as
        // the code having been read.
        Pad.waitUntil("the scan", () -> {
            shadowOf(camera.getCamera()).invokePreviewCallback(frame);
            return scanner.isFinishing();
        });
    }

    /** Taps the class list's add cell, allows the camera, and holds the QR code before it. */
    public static void scanQrCode(AssistMainActivity console, String text) throws Exception {
        ((RecyclerView) console.findViewById(R.id.assist_device_class_list)).getChildAt(0).performClick();
        // Permissions are granted after the tap; the scanner's intent must then ask for landscape.
        Pad.grantPermissions(console);
        Intent intent = Pad.nextStarted();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, intent.getIntExtra("orientation", -1));
        ScannerActivity scanner = Pad.open(intent);
        showQrCode(scanner, text);
        // The scanner's result is handed back to the console that started it.
        Pad.returnResult(scanner, console);
    }

    private void scanClass(long classId) throws Exception {
        scanQrCode(console, servers.school.assist.qrUrl(classId));
    }

    @Test
    public void aClassIsAddedByItsQrCodeAndOnlyOnce() throws Exception {
        open();
        View next = console.findViewById(R.id.assist_device_right_tip1);
        // Next stays disabled while the list holds no class.
        assertFalse(next.isEnabled());
        scanClass(501);
        Pad.waitUntil("the class card", () -> Pad.visibleTexts(console).contains("三年级英语A班"));
        assertTrue(Pad.visibleTexts(console).contains("张助教"));
        assertTrue(next.isEnabled());

        ShadowToast.reset();
        // A second scan of the same class only raises a toast, so the adapter keeps two items: the
        // add cell and class 501.
        scanClass(501);
        Pad.waitUntil("the toast", () -> "班级已添加".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, classList.getAdapter().getItemCount());
        // The file may be written after the card shows, so its existence is awaited before it is
        // read.
        Pad.waitUntil("the kept list", () -> classesFile().exists());
        assertEquals(Arrays.asList(0, 501), keptIds());
    }

    /** Long-presses the card of a class, taps its delete mark; returns the dialog's message. */
    private String deleteClass(String name, int button) {
        // The loop starts at 1 because child 0 is the add cell. The matching card gets a long
        // press, then a tap on its delete mark.
        for (int i = 1; i < classList.getChildCount(); i++) {
            View card = classList.getChildAt(i);
            if (((TextView) card.findViewById(R.id.assist_class_title)).getText().toString().equals(name)) {
                card.performLongClick();
                card.findViewById(R.id.assist_class_delete).performClick();
            }
        }
        // One pass of the main thread's work lets the dialog fragment attach and build its view.
        Pad.waitUntil("the dialog", () -> true);
        String message = null;
        // The message comes from the ImageDialog fragment that has a view; it stays null if none
        // is found.
        for (Fragment fragment : console.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogUtil.ImageDialog && fragment.getView() != null) {
                message = ((TextView) fragment.getView().findViewById(R.id.tv_dialog_message)).getText().toString();
            }
        }
        TodaySchedulesActivityTest.tapDialog(console, button);
        return message;
    }

    @Test
    public void aClassIsDeletedAfterItsDialogWhichWarnsOfLessonsWithinThreeDays() throws Exception {
        // At noon class 501's lesson of today (00:05) has ended; 502's (23:50) is still to come.
        ScheduleControllerTest.localTime(12, 0);
        open(501, 502);
        Pad.waitUntil("the refreshed cards", () -> Pad.visibleTexts(console).contains("三年级数学B班"));
        // The left button keeps the class, so three items remain; the right button in the next
        // call deletes it.
        assertEquals("the next lesson is in a week", console.getString(R.string.assist_class_delete_tip),
                deleteClass("三年级英语A班", R.id.bt_dialog_left));
        assertEquals(3, classList.getAdapter().getItemCount());

        assertEquals("a lesson within three days", console.getString(R.string.assist_class_delete_tip2),
                deleteClass("三年级数学B班", R.id.bt_dialog_right));
        assertEquals(2, classList.getAdapter().getItemCount());
        Pad.waitUntil("the kept list", () -> {
            try {
                return keptIds().equals(Arrays.asList(0, 501));
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void aRefreshThatEmptiesTheListDisablesNextAndRewritesTheFile() throws Exception {
        // Only class 999 is kept. The refresh drops it, leaving the adapter with one item and the
        // file with just the leading 0.
        open(999);
        View next = console.findViewById(R.id.assist_device_right_tip1);
        Pad.waitUntil("the refresh", () -> classList.getAdapter().getItemCount() == 1 && !next.isEnabled());
        Pad.waitUntil("the kept list", () -> {
            try {
                return keptIds().equals(Collections.singletonList(0));
            } catch (IOException e) {
                return false;
            }
        });
    }
}

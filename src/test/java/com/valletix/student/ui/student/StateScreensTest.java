/*
 * Opens the three preparation screens with their intent extras and posts EventBus events to them,
 * checking the visible texts after each step. The progress screen shows the alias, then a
 * percentage. The state screen swaps one error tip for another, stops the first tip's blink, and
 * ends on the prepared text with a confirm button. A second check result is delivered to the check
 * screen that is already open. There is no server setup here; Pad.endProcess runs after each test.
 */
package com.valletix.student.ui.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.bean.AssignResult;
import com.valletix.student.bean.AssignStatus;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The screens a student pad shows for the assistant's preparation, as its home opens and updates them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StateScreensTest {

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void theProgressScreenShowsTheAliasThenItsProgress() throws Exception {
        // An assignState of -1 shows only the alias. An AssignStatus for the same alias, 3, with
        // 30 adds 30%.
        ProgressActivity progress = Pad.open(intent(ProgressActivity.class).putExtra("alias", "3").putExtra("assignState", -1));
        assertEquals(Arrays.asList("3"), Pad.visibleTexts(progress));
        EventBus.getDefault().post(new AssignStatus("3", 30, 0));
        assertEquals(Arrays.asList("3", "30%"), Pad.visibleTexts(progress));
    }

    @Test
    public void theStateScreenShowsEachErrorWithOneBlinkThenPrepared() throws Exception {
        // An assignState of 3 shows the storage-space tip. Its blink is the Disposable that the
        // screen keeps in its disposable field.
        DownloadStateActivity state = Pad.open(intent(DownloadStateActivity.class).putExtra("assignState", 3)
                .putExtra("alias", "2"));
        assertEquals(Arrays.asList("2", state.getString(R.string.stu_error_space_tip)), Pad.visibleTexts(state));
        Disposable blink = ReflectionHelpers.getField(state, "disposable");

        // Result 4 for alias 2 swaps in the network tip, and the earlier blink is disposed, so
        // only one blink runs at a time.
        EventBus.getDefault().post(new AssignResult(4, "2"));
        assertEquals(Arrays.asList("2", state.getString(R.string.stu_error_network_tip)), Pad.visibleTexts(state));
        assertTrue("the first blink stopped", blink.isDisposed());

        // Result 1 replaces the error with the prepared text and a confirm button.
        EventBus.getDefault().post(new AssignResult(1, "2"));
        assertEquals(Arrays.asList("2", "本设备已准备完成", "确认"), Pad.visibleTexts(state));
    }

    @Test
    public void anotherCheckResultReachesTheOpenCheckScreen() throws Exception {
        AutoStateActivity check = Pad.open(intent(AutoStateActivity.class).putExtra("errorState", 1));
        assertTrue(Pad.visibleTexts(check).contains(check.getString(R.string.stu_error_space_tip)));
        // Opening the check screen again returns the same instance, and the new errorState of 2
        // replaces its tip with the network one.
        assertSame(check, Pad.open(intent(AutoStateActivity.class).putExtra("errorState", 2)));
        assertTrue(Pad.visibleTexts(check).contains(check.getString(R.string.stu_error_network_tip)));
    }
}

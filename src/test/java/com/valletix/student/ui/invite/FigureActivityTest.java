/*
 * Robolectric tests of the figure screen reached from an invite code: its texts, the stroke
 * colours on touch, entering the classroom, losing a figure to another pad, and the toast for each
 * register error. figureIntent types a code on a fresh InviteActivity and returns the intent it
 * starts without opening it. A test can then open it, or first change its extras or the server's
 * state.
 */
package com.valletix.student.ui.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.view.StrokeTextView;
import com.valletix.student.Pad;
import com.valletix.student.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class FigureActivityTest {
    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /** Types the code on the keypad and gives the figure screen it opens. */
    static Intent figureIntent(String code) throws ClassNotFoundException {
        InviteActivity invite = Pad.open(new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class));
        // Typing the whole code is enough; no confirm key is pressed.
        InviteActivityTest.type(invite, code);
        Pad.waitUntil("the figure screen", () -> Pad.nextStartedPeek() != null);
        return Pad.nextStarted();
    }

    private static String text(FigureActivity figure, int id) {
        return ((TextView) figure.findViewById(id)).getText().toString();
    }

    private static int stroke(FigureActivity figure, int id) {
        // Reads the private strokeColor field by reflection.
        return ReflectionHelpers.getField((StrokeTextView) figure.findViewById(id), "strokeColor");
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (10, 10) in the view, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void aNewIdentityPicksTheFirstFreeFigureAndEntersTheClassroom() throws Exception {
        FigureActivity figure = Pad.open(figureIntent("20481"));
        assertEquals("三年级英语 第5课", text(figure, R.id.tv_class));
        assertEquals("小熊", text(figure, R.id.lb_name));
        assertEquals("我会认真听讲", text(figure, R.id.tv_content));

        View card = figure.findViewById(R.id.cl_figure);
        touch(card, MotionEvent.ACTION_DOWN);
        // Pressing the card strokes the name in colorLightYellow4; releasing it strokes the tip in
        // colorLightBlue6 and goes on to register the figure.
        assertEquals(figure.getResources().getColor(R.color.colorLightYellow4), stroke(figure, R.id.lb_name));
        touch(card, MotionEvent.ACTION_UP);
        assertEquals(figure.getResources().getColor(R.color.colorLightBlue6), stroke(figure, R.id.lb_tip));

        Pad.waitUntil("the classroom to open", () -> Pad.nextStartedPeek() != null);
        WangXiaoActivity classroom = Pad.openNext();
        Pad.waitUntil("the classroom's welcome", () -> classroom.welcome != null);
        assertEquals("小熊", classroom.welcome.name);
        // Entering the classroom finishes the figure screen.
        assertTrue(figure.isFinishing());
    }

    @Test
    public void aTakenFigureToastsThenTheNextFreeOneIsShown() throws Exception {
        FigureActivity figure = Pad.open(figureIntent("20481"));
        // The figure shown is registered to another pad after the screen loaded it, so the click
        // loses the race.
        servers.school.register("20481", "another-pad", "小熊");

        figure.findViewById(R.id.cl_figure).performClick();
        Pad.waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("手慢了哦！该人物已经被选择", ShadowToast.getTextOfLatestToast());
        assertFalse(figure.findViewById(R.id.cl_figure).isEnabled());

        // Two seconds of main-looper time pass before the next free figure is shown and the card
        // is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Pad.waitUntil("the next free figure", () -> figure.findViewById(R.id.cl_figure).isEnabled());
        assertEquals("小兔", text(figure, R.id.lb_name));
    }

    private static String registerToast(Intent intent) throws Exception {
        // Reset so the wait below ends only on this screen's toast.
        ShadowToast.reset();
        FigureActivity figure = Pad.open(intent);
        figure.findViewById(R.id.cl_figure).performClick();
        Pad.waitUntil("the server's answer", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerErrorsToastAsTheirCodeSays() throws Exception {
        Intent lastPlace = figureIntent("31415");
        servers.school.register("31415", "another-pad", "小鸭");
        // Once another pad takes the last place in class 31415, register answers 499 and the toast
        // is the server's description.
        assertEquals("499: the server's description", "班级人数已满", registerToast(lastPlace));

        // Code 27182 makes register fail with 500, whose toast is the system-error text.
        assertEquals("500", "系统错误", registerToast(figureIntent("27182")));

        // The links extra swaps the register address. A class id the server lacks gives 404 with a
        // description; a different host gives a bare 404, which the app shows with its own
        // no-classroom text.
        Intent gone = figureIntent("20481").putExtra("links",
                "{\"register\":\"https://c.school.example/api/milesson/99999/register\",\"living\":\"\"}");
        assertEquals("404: the server's description", "班级不存在或已结束", registerToast(gone));

        Intent elsewhere = figureIntent("20481").putExtra("links",
                "{\"register\":\"https://qiniu.school.example/register\",\"living\":\"\"}");
        assertEquals("404 without a description", "教室不存在", registerToast(elsewhere));
    }
}

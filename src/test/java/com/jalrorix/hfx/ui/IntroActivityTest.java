/*
 * Opens IntroActivity through Pad and checks both ways out. Tapping skip finishes it; tapping next
 * seven times reaches index 7, the last of eight slides, where done finishes it. tearDown ends the
 * process after each test.
 */
package com.jalrorix.hfx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.github.paolorotolo.appintro.R;
import com.valletix.student.Pad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The works' intro: eight slides, skipped or read to the end. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    private static IntroActivity open() throws ClassNotFoundException {
        return Pad.open(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
    }

    @Test
    public void skipClosesTheIntro() throws Exception {
        IntroActivity intro = open();
        assertEquals(8, intro.getSlides().size());
        assertEquals("跳过", ((TextView) intro.findViewById(R.id.skip)).getText().toString());
        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void doneOnTheLastSlideClosesTheIntro() throws Exception {
        IntroActivity intro = open();
        for (int i = 0; i < 7; i++) {
            intro.findViewById(R.id.next).performClick();
            // Waiting on an always-true condition gives the main thread a turn before the next
            // tap.
            Pad.waitUntil("the main thread", () -> true);
        }
        // Seven next taps from index 0 land on index 7, and the intro stays open until done is
        // tapped.
        assertEquals(7, intro.getPager().getCurrentItem());
        assertFalse(intro.isFinishing());
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
    }
}

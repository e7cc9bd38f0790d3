/*
 * Checks that the splash screen starts nothing until its permissions are granted, and that after
 * the grant it starts the invite keypad and finishes. tearDown ends the pad's process.
 */
package com.valletix.student.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valletix.student.Pad;
import com.valletix.student.ui.invite.InviteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    @Test
    public void afterTheGrantTheSplashOpensTheInviteKeypad() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One pass of the main thread's pending work lets any start queued before the grant show
        // up in nextStarted.
        Pad.waitUntil("the splash to settle", () -> true);
        assertNull("nothing opens before the grant", Pad.nextStarted());

        Pad.grantPermissions(splash);
        Pad.waitUntil("the splash to finish", splash::isFinishing);

        Intent next = Pad.nextStarted();
        assertEquals(InviteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

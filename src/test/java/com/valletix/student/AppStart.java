package com.valletix.student;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valletix.student.ui.SplashActivity;
import com.valletix.student.ui.invite.FigureActivity;
import com.valletix.student.ui.invite.InviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServers;

/**
 * Starts the app as the pad's launcher does, with the stand-in servers running: grants what it
 * asks, opens what it starts, and prints each screen it reaches. Given an invitation code
 * (-Dstart.code), it types it as a pupil would, takes the figure offered, enters the classroom,
 * goes back and types it again, now entering directly. The last screen is saved as
 * target/start.png. Run by build/start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServers.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.valletix.student", SplashActivity.class.getName());
        Activity top = show(Pad.follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get(), 3000));

        String code = System.getProperty("start.code", "");
        if (!code.isEmpty() && top instanceof InviteActivity) {
            InviteActivity invite = (InviteActivity) top;
            top = enter(invite, code);
            if (top instanceof FigureActivity) {
                System.out.println("Tapping the figure:");
                top.findViewById(R.id.cl_figure).performClick();
                top = show(Pad.follow(top, 3000));
            }
            System.out.println("Back to the keypad, the same code again:");
            top.finish();
            top = enter(invite, code);
        }
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static Activity enter(InviteActivity invite, String code) throws ClassNotFoundException {
        System.out.println("Typing " + code + ":");
        invite.findViewById(R.id.bt_delete_all).performClick();
        for (char digit : code.toCharArray()) {
            invite.findViewById(invite.getResources().getIdentifier("bt_key" + digit, "id", invite.getPackageName()))
                    .performClick();
        }
        return show(Pad.follow(invite, 3000));
    }

    private static Activity show(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Pad.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        return screen;
    }
}

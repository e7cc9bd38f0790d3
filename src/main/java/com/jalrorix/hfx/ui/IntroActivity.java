/*
 * Shows an intro slider of eight image slides built from IntroFragment, with skip and done
 * buttons. init first sets up the window, then adds the slides in display order, then sets button
 * text, vibration and the fade transition. Both buttons simply close the activity.
 */
package com.jalrorix.hfx.ui;

import android.os.Bundle;
import android.view.WindowManager;

import com.jalrorix.hfx.R;

public class IntroActivity extends com.github.paolorotolo.appintro.AppIntro {
    //引导页

    @Override
    public void init(Bundle savedInstanceState) {
        // Passing false clears both FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, so the status bar
        // stays visible above the slides.
        setFullscreen(false);

        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_1));
        // Slides show in the order they are added, so image 8 is the second slide, not the last.
        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_8));
        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_2));
        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_3));
        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_4));
        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_5));
        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_6));
        addSlide(IntroFragment.newInstance(R.drawable.hfx_intro_7));

        showSkipButton(true);
        showDoneButton(true);
        setSkipText("跳过");
        setDoneText("完成");
        setVibrateIntensity(0);
        setFadeAnimation();
    }

    @Override
    public void onSkipPressed() {
        // Skipping and finishing do the same thing: the activity closes and nothing else is saved
        // here.
        finish();
    }

    @Override
    public void onDonePressed() {
        finish();
    }

    private void setFullscreen(boolean fullscreen) {
        // The fullscreen bit is switched on or off together with FLAG_LAYOUT_NO_LIMITS on the window.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if(fullscreen) {
            // The attributes are read, changed and written back, so all other window flags keep
            // their values.
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.flags |= flags;
            this.getWindow().setAttributes(params);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            // ~ flips every bit, so this clears only the fullscreen bit and leaves the other
            // flags as they were.
            params.flags &= ~flags;
            this.getWindow().setAttributes(params);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}

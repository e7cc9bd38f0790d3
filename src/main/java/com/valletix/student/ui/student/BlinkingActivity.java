/*
 * Base screen that keeps the display on, makes the status bar transparent, ignores the back key
 * and can flash a given view between two red or two blue background colours. Only one blink runs
 * at a time: each start call disposes of the previous subscription held in disposable before
 * making a new one, and onDestroy disposes of it again.
 */
package com.valletix.student.ui.student;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.valletix.student.R;
import com.valletix.student.util.StatusBarUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 闪烁界面
 */
@SuppressLint("Registered")
public class BlinkingActivity extends AppCompatActivity {

    /**
     * Holds the single running blink timer; each start call replaces it.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StatusBarUtil.setTransparent(this);
    }

    void startRedBlink(View root) {
        stopBlink();
        // The first tick fires at once, then one every 500 ms, delivered on the main thread so the
        // view can be changed; ticks 0, 2, 4 use the first colour and 1, 3, 5 the second, giving a
        // one-second cycle.
        disposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> blinkRed(root, tick));
    }

    private void blinkRed(View view, Long tick) throws Exception {
        // Once the view is no longer shown, the timer is disposed so no further ticks arrive.
        if (!view.isShown()) {
            stopBlink();
        }
        if (tick % 2 == 0) {
            view.setBackgroundColor(getResources().getColor(R.color.colorLightRed2));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.colorLightRed3));
        }
    }

    void startBlueBlink(View root) {
        stopBlink();
        disposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> blinkBlue(root, tick));
    }

    private void blinkBlue(View view, Long tick) throws Exception {
        if (!view.isShown()) {
            stopBlink();
        }

        //每500ms变换一次颜色
        if (tick % 2 == 0) {
            view.setBackgroundColor(getResources().getColor(R.color.colorLightBlue));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.colorLightBlue4));
        }
    }

    /**
     * Left empty so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void stopBlink() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation when the screen is
        // paused.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBlink();
    }

}

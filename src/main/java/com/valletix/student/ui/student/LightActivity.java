/*
 * Shows a full-screen layout, starts a blue blink on its root view on every resume, and closes
 * itself five seconds after the most recent resume. The timer is replaced on each resume and
 * disposed in onDestroy.
 */
package com.valletix.student.ui.student;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.valletix.student.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class LightActivity extends BlinkingActivity {

    private View rootView;
    private Disposable timerDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        rootView = findViewById(R.id.fl_root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBlueBlink(rootView);
        // A timer from an earlier resume is replaced, so the five seconds count from this one.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        // Results are delivered on the main thread so finish is called from the UI thread.
        timerDisposable = Observable.timer(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((aLong) -> onTimeout(aLong));
    }

    private void onTimeout(Long aLong) throws Exception {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the timer stops a pending finish from firing on a destroyed activity.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
    }
}

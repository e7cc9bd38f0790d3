/*
 * One countdown or delay per instance: starting either cancels the running one first, so their
 * ticks never mix, and every callback runs on the main thread.
 */
package com.jalrorix.tools;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * A countdown on the main thread.
 */
public class RxTimerUtil {
    private Disposable disposable;

    /**
     * Ticks once a second with the whole seconds left (60, 59, ... 1 for 60000 ms), then finishes.
     */
    public void interval(long millis, IRxNext next) {
        cancel();
        // Partial seconds are dropped: 1500 ms counts 1 then finishes, and anything under 1000 ms
        // finishes at once.
        long seconds = millis / 1000;
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(seconds + 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // Ticks start at once with an initial delay of 0, so tick 0 shows the full
                    // count and the last tick, number seconds, reaches finish.
                    if (tick < seconds) {
                        next.onTick(seconds - tick);
                    } else {
                        next.onFinish();
                    }
                });
    }

    /**
     * Finishes once, after the delay.
     */
    public void timer(long millis, IRxNext next) {
        cancel();
        disposable = Observable.timer(millis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> next.onFinish());
    }

    public void cancel() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public interface IRxNext {
        void onTick(Long number);

        void onFinish();
    }
}

/*
 * Stand-in for nekocode's RxLifecycle (JitPack, not served): binds a stream to an activity, so
 * it ends when the activity is destroyed.
 */
package cn.nekocode.rxlifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.FlowableTransformer;
import io.reactivex.processors.PublishProcessor;

public class RxLifecycle {
    private final PublishProcessor<Object> destroyed = PublishProcessor.create();

    private RxLifecycle(Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                    destroyed.onNext(a);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }
        });
    }

    public static RxLifecycle bind(Activity activity) {
        return new RxLifecycle(activity);
    }

    public <T> FlowableTransformer<T, T> withFlowable() {
        return upstream -> upstream.takeUntil(destroyed);
    }
}

/*
 * Stand-in for support-dynamic-animation's DynamicAnimation (not served): an animation of a
 * view's property towards a final value, stepped every frame (16 ms) on the main thread until it
 * comes to rest; then its end listeners are told.
 */
package android.support.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {
    public abstract static class ViewProperty {
        abstract void setValue(View view, float value);

        abstract float getValue(View view);
    }

    public static final ViewProperty SCALE_X = new ViewProperty() {
        @Override
        void setValue(View view, float value) {
            view.setScaleX(value);
        }

        @Override
        float getValue(View view) {
            return view.getScaleX();
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty() {
        @Override
        void setValue(View view, float value) {
            view.setScaleY(value);
        }

        @Override
        float getValue(View view) {
            return view.getScaleY();
        }
    };

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    private static final long FRAME_MS = 16;

    private final List<OnAnimationEndListener> endListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    final View view;
    final ViewProperty property;
    float value;
    float velocity;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Each frame advances a fixed 16 ms whatever time has really passed, while the
            // library's animation steps by the time between frame callbacks.
            boolean rest = step(FRAME_MS / 1000f);
            property.setValue(view, value);
            if (!rest) {
                handler.postDelayed(this, FRAME_MS);
                return;
            }
            running = false;
            for (OnAnimationEndListener listener : new ArrayList<>(endListeners)) {
                listener.onAnimationEnd(DynamicAnimation.this, false, value, velocity);
            }
        }
    };

    DynamicAnimation(View view, ViewProperty property) {
        this.view = view;
        this.property = property;
    }

    @SuppressWarnings("unchecked")
    public T addEndListener(OnAnimationEndListener listener) {
        endListeners.add(listener);
        return (T) this;
    }

    /** Moves value and velocity on by the seconds given; true when at rest. */
    abstract boolean step(float seconds);

    /**
     * The library throws when start is called off the main thread; this stub has no such check.
     */
    public void start() {
        if (!running) {
            running = true;
            value = property.getValue(view);
            velocity = 0;
            handler.postDelayed(frame, FRAME_MS);
        }
    }
}

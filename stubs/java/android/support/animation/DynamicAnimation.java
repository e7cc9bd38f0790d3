/*
 * Stand-in for support-dynamic-animation's DynamicAnimation (not served): an animation of a
 * view's property towards a final value. Here it reaches the value at once when started.
 */
package android.support.animation;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {
    public abstract static class ViewProperty {
        abstract void setValue(View view, float value);
    }

    public static final ViewProperty SCALE_X = new ViewProperty() {
        @Override
        void setValue(View view, float value) {
            view.setScaleX(value);
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty() {
        @Override
        void setValue(View view, float value) {
            view.setScaleY(value);
        }
    };

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    private final List<OnAnimationEndListener> endListeners = new ArrayList<>();
    final View view;
    final ViewProperty property;

    DynamicAnimation(View view, ViewProperty property) {
        this.view = view;
        this.property = property;
    }

    @SuppressWarnings("unchecked")
    public T addEndListener(OnAnimationEndListener listener) {
        endListeners.add(listener);
        return (T) this;
    }

    abstract float finalValue();

    public void start() {
        float value = finalValue();
        property.setValue(view, value);
        for (OnAnimationEndListener listener : new ArrayList<>(endListeners)) {
            listener.onAnimationEnd(this, false, value, 0);
        }
    }
}

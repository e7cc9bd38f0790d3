/*
 * Stand-in for support-dynamic-animation's SpringAnimation (not served): springs a view's
 * property to a final position with its spring's stiffness and damping.
 */
package android.support.animation;

import android.view.View;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    private final SpringForce spring = new SpringForce();

    public SpringAnimation(View view, ViewProperty property, float finalPosition) {
        super(view, property);
        spring.finalPosition = finalPosition;
    }

    public SpringForce getSpring() {
        return spring;
    }

    @Override
    boolean step(float seconds) {
        return spring.step(this, seconds);
    }
}

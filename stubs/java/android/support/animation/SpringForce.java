/*
 * Stand-in for support-dynamic-animation's SpringForce (not served): a damped spring towards its
 * final position (defaults: medium stiffness 1500, medium bouncy damping 0.5), at rest within a
 * visible change of a scale (1/500).
 */
package android.support.animation;

public final class SpringForce {
    private static final float REST = 1 / 500f;

    float finalPosition;
    private float stiffness = 1500f;
    private float dampingRatio = 0.5f;

    public SpringForce setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }

    boolean step(DynamicAnimation<?> animation, float seconds) {
        float dt = seconds / 8;
        for (int i = 0; i < 8; i++) {
            float force = -stiffness * (animation.value - finalPosition)
                    - 2 * dampingRatio * (float) Math.sqrt(stiffness) * animation.velocity;
            animation.velocity += force * dt;
            animation.value += animation.velocity * dt;
        }
        if (Math.abs(animation.value - finalPosition) < REST && Math.abs(animation.velocity) < REST * 60) {
            animation.value = finalPosition;
            animation.velocity = 0;
            return true;
        }
        return false;
    }
}

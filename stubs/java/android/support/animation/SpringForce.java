/*
 * Stand-in for support-dynamic-animation's SpringForce (not served): the spring's final position,
 * stiffness and damping.
 */
package android.support.animation;

public final class SpringForce {
    float finalPosition;
    private float stiffness;
    private float dampingRatio;

    public SpringForce setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }
}

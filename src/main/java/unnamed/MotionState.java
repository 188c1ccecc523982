/*
 * A spring's value and velocity at one moment.
 */
package unnamed;

public final class MotionState {
    public final float value;
    public final float velocity;

    public MotionState(float value, float velocity) {
        this.value = value;
        this.velocity = velocity;
    }
}

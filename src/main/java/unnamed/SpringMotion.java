/*
 * A value moved by a spring, frame by frame; applyValue puts each new value into its target.
 */
package unnamed;

import java.util.ArrayList;

public final class SpringMotion {
    public long lastFrameTime;
    public float value;
    public float velocity;
    public boolean skipToEndRequested;
    public float pendingFinalPosition = Float.MAX_VALUE;
    public final SpringForceModel spring;
    public final ArrayList<Object> endListeners = new ArrayList<>();
    public boolean running;
    private final ValueHolder target;

    public SpringMotion(SpringForceModel spring, float value, ValueHolder target) {
        this.spring = spring;
        this.value = value;
        this.target = target;
    }

    public final void applyValue(float value) {
        this.target.value = value;
    }
}

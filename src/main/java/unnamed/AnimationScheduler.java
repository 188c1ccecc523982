/*
 * One per thread: the spring animations stepped on each frame, their delayed start times, and the
 * frame task that RunnableDispatcher case 1 runs through the thread's Choreographer.
 */
package unnamed;

import android.view.Choreographer;

import java.util.ArrayList;

public final class AnimationScheduler {
    private static final ThreadLocal<AnimationScheduler> INSTANCE = new ThreadLocal<>();
    public final ValueHolder provider = new ValueHolder();
    public final ArrayList<SpringMotion> animations = new ArrayList<>();
    public final KeyValueMap delayedStartTimes = new KeyValueMap();
    public boolean listDirty;
    public final ValueHolder scaleListenerHolder = new ValueHolder();
    public final ValueHolder choreographerHolder = new ValueHolder();
    public final RunnableDispatcher frameTask = new RunnableDispatcher(this, 1);
    public float durationScale = 1.0f;

    private AnimationScheduler() {
        this.provider.value = this;
        this.choreographerHolder.value = Choreographer.getInstance();
    }

    public static AnimationScheduler getInstance() {
        AnimationScheduler scheduler = INSTANCE.get();
        if (scheduler == null) {
            scheduler = new AnimationScheduler();
            INSTANCE.set(scheduler);
        }
        return scheduler;
    }
}

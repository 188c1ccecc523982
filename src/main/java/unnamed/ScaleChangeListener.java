/*
 * Follows the system's animator duration scale into an AnimationScheduler.
 */
package unnamed;

import android.animation.ValueAnimator;

/**
 * Copies each reported duration scale into one AnimationScheduler.
 */
public final class ScaleChangeListener implements ValueAnimator.DurationScaleChangeListener {
    private final AnimationScheduler scheduler;

    public ScaleChangeListener(AnimationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void onChanged(float scale) {
        // The scale is stored as given, zero included; nothing here clamps it.
        this.scheduler.durationScale = scale;
    }
}

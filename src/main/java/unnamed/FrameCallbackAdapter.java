/*
 * A Choreographer frame callback that runs a RunnableDispatcher.
 */
package unnamed;

import android.view.Choreographer;

public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    private final RunnableDispatcher task;

    public FrameCallbackAdapter(RunnableDispatcher task) {
        this.task = task;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.task.run();
    }
}

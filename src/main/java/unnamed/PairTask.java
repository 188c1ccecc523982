/*
 * A task over two objects: kind 1 hands the token (second) to the RecreateCallbacks (first), kind 2
 * unregisters the callbacks (second) from the application (first).
 */
package unnamed;

import android.app.Application;

public final class PairTask implements Runnable {
    private final Object first;
    private final Object second;
    private final int kind;

    public PairTask(Object first, Object second, int kind, boolean unused) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            ((RecreateCallbacks) this.first).token = this.second;
        } else {
            ((Application) this.first).unregisterActivityLifecycleCallbacks((RecreateCallbacks) this.second);
        }
    }
}

/*
 * A runnable waiting to be run once.
 */
package unnamed;

public final class DeferredRunnable {
    public Runnable pending;

    public DeferredRunnable(Runnable pending) {
        this.pending = pending;
    }
}

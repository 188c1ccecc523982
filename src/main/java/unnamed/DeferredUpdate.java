/*
 * An update kept to be applied later.
 */
package unnamed;

public final class DeferredUpdate {
    private final Runnable update;

    public DeferredUpdate(Runnable update) {
        this.update = update;
    }

    public final void apply() {
        this.update.run();
    }
}

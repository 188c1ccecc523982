/*
 * A call kept to be made later; execute makes it.
 */
package unnamed;

public final class DeferredCall {
    private final Runnable call;

    public DeferredCall(Runnable call) {
        this.call = call;
    }

    public static void execute(DeferredCall deferredCall) {
        deferredCall.call.run();
    }
}

/*
 * Throws for a bad argument or a bad state, with the given message.
 */
package unnamed;

public final class Failures {
    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void invalidState(String message) {
        throw new IllegalStateException(message);
    }
}

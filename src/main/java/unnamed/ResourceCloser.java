/*
 * Closes a resource after a failure; a failure to close is kept as suppressed by the first one.
 */
package unnamed;

import java.io.Closeable;

public final class ResourceCloser {
    public static void closeAfterFailure(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}

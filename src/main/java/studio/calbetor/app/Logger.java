/*
 * Holds a helper that joins path segments with "/" and returns at once when given none.
 */
package studio.calbetor.app;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {

        // The joined path is currently discarded.
        public static void joinSegments(String... segments) {
            if (segments.length == 0) {
                return;
            }
            TextUtils.join("/", segments);
        }
    }
}

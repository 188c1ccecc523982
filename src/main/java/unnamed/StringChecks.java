/*
 * Whether a string begins with a prefix.
 */
package unnamed;

public final class StringChecks {
    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}

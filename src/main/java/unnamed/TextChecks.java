/*
 * Whether a string is empty or holds only white space.
 */
package unnamed;

public final class TextChecks {
    public static boolean isBlank(String text) {
        return text.isBlank();
    }
}

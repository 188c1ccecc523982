/*
 * Text with leading and trailing white space removed.
 */
package unnamed;

public final class Texts {
    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }
}

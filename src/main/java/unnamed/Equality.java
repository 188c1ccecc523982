/*
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
package unnamed;

public final class Equality {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}

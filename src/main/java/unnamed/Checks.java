/*
 * Checks that a generated accessor relies on: a property read before it was set, and null-safe
 * equality.
 */
package unnamed;

public final class Checks {
    public static void throwUninitialized(String propertyName) {
        throw new kotlin.UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }

    public static boolean areEqual(Object first, Object second) {
        return Equality.areEqual(first, second);
    }
}

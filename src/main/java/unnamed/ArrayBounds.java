/*
 * Checks an end index of a copied range against the array's size.
 */
package unnamed;

public final class ArrayBounds {
    public static void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }
}

/*
 * A fixed-size list view of an array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayViews {
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}

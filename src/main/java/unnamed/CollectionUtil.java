/*
 * A read-only list of the given elements.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CollectionUtil {
    public static <T> List<T> listOf(T[] elements) {
        return Collections.unmodifiableList(Arrays.asList(elements));
    }
}

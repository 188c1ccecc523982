/*
 * The first element of a collection in its iteration order, or null when it is empty.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionHelpers {
    public static Object firstOrNull(Collection<?> collection) {
        Iterator<?> iterator = collection.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
}

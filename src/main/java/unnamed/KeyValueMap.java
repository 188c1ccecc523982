/*
 * A map from an animation to its delayed start time.
 */
package unnamed;

import java.util.HashMap;

public final class KeyValueMap extends HashMap<Object, Long> {
}

/*
 * Builds encoder descriptors: a value keyed by a type, a value with a field tag, and a registry of
 * the descriptors built; unsupported builds the exception for a value no encoder takes.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EncoderSupport {
    public static final List<Object> registered = new CopyOnWriteArrayList<>();

    public static void register(Object descriptor) {
        registered.add(descriptor);
    }

    public static Object keyed(Class<?> key, Object value) {
        return new AbstractMap.SimpleImmutableEntry<Object, Object>(key, value);
    }

    public static Object withTag(Object value, int tag) {
        return new AbstractMap.SimpleImmutableEntry<Object, Object>(value, tag);
    }

    public static IllegalArgumentException unsupported(Object value) {
        return new IllegalArgumentException("Couldn't find encoder for type "
                + (value == null ? "null" : value.getClass().getCanonicalName()));
    }
}

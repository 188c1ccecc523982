/*
 * Any number of annotations keyed by their type; map stays null while there are none. The int is
 * the caller's kind and changes nothing here.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.HashMap;

public final class AnnotationMap implements AnnotationLookup {
    public HashMap<Class<?>, Annotation> map;

    public AnnotationMap() {
    }

    public AnnotationMap(HashMap<Class<?>, Annotation> map, int kind) {
        this.map = map;
    }

    @Override
    public final <A extends Annotation> A get(Class<A> type) {
        return this.map == null ? null : type.cast(this.map.get(type));
    }
}

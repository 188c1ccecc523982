/*
 * Collects annotations in a HashMap keyed by annotation class, starting with two of them, and
 * turns them into lookups; a later annotation of the same type replaces the earlier one.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AnnotationMapBuilder extends AnnotationBuilder {
    public final HashMap<Class<?>, Annotation> annotations;

    /**
     * If both classes are equal, the second put replaces the first and leaves a single entry.
     */
    public AnnotationMapBuilder(Class<?> cls, Annotation annotation, Class<?> cls2, Annotation annotation2) {
        super(0);
        HashMap<Class<?>, Annotation> hashMap = new HashMap<>();
        this.annotations = hashMap;
        hashMap.put(cls, annotation);
        hashMap.put(cls2, annotation2);
    }

    @Override
    public final AnnotationBuilder putAnnotation(Annotation annotation) {
        this.annotations.put(annotation.annotationType(), annotation);
        return this;
    }

    @Override
    public final boolean containsAnnotation(Annotation annotation) {
        return this.annotations.containsKey(annotation.annotationType());
    }

    @Override
    public final AnnotationMap copy() {
        // Builds a new AnnotationMap keyed by each annotation's own annotationType, creating its
        // map lazily on the first value.
        AnnotationMap annotationMap = new AnnotationMap();
        for (Annotation annotation : (Collection<Annotation>) this.annotations.values()) {
            HashMap<Class<?>, Annotation> hashMap = annotationMap.map;
            if (hashMap == null) {
                hashMap = new HashMap<>();
                annotationMap.map = hashMap;
            }
            Annotation previous = hashMap.put(annotation.annotationType(), annotation);
            if (previous != null) {
                previous.equals(annotation);
            }
        }
        return annotationMap;
    }

    @Override
    public final AnnotationLookup build() {
        HashMap<Class<?>, Annotation> hashMap = this.annotations;
        // Exactly two entries give a PairAnnotationMap, whose pair order follows HashMap iteration
        // order. Any other count, including one left by a replaced duplicate, falls back to a
        // general AnnotationMap.
        if (hashMap.size() != 2) {
            return new AnnotationMap(hashMap, 0);
        }
        Iterator<Map.Entry<Class<?>, Annotation>> iterator = hashMap.entrySet().iterator();
        Map.Entry<Class<?>, Annotation> first = iterator.next();
        Map.Entry<Class<?>, Annotation> second = iterator.next();
        return new PairAnnotationMap(first.getKey(), first.getValue(), second.getKey(), second.getValue());
    }
}

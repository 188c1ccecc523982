/*
 * Exactly two annotations of different types.
 */
package unnamed;

import java.lang.annotation.Annotation;

/**
 * Answers lookups for two fixed annotation types by comparing the requested class by reference
 * with each stored type.
 */
public final class PairAnnotationMap implements AnnotationLookup {
    private final Class<?> firstType;
    private final Annotation first;
    private final Class<?> secondType;
    private final Annotation second;

    public PairAnnotationMap(Class<?> firstType, Annotation first, Class<?> secondType, Annotation second) {
        this.firstType = firstType;
        this.first = first;
        this.secondType = secondType;
        this.second = second;
    }

    @Override
    public final <A extends Annotation> A get(Class<A> type) {
        // The first type is checked first; cast throws if the stored annotation is not of the
        // requested type, and any unmatched type gives null.
        return type == this.firstType ? type.cast(this.first) : type == this.secondType ? type.cast(this.second) : null;
    }
}

/*
 * Collects annotations and turns them into a lookup; the int is the subclass's kind.
 */
package unnamed;

import java.lang.annotation.Annotation;

public abstract class AnnotationBuilder {
    protected AnnotationBuilder(int kind) {
    }

    public abstract AnnotationBuilder putAnnotation(Annotation annotation);

    public abstract boolean containsAnnotation(Annotation annotation);

    public abstract AnnotationMap copy();

    public abstract AnnotationLookup build();
}

/*
 * Finds an annotation by its type.
 */
package unnamed;

import java.lang.annotation.Annotation;

public interface AnnotationLookup {
    <A extends Annotation> A get(Class<A> type);
}

/*
 * A field's number in an encoding.
 */
package unnamed;

public interface FieldTag {
    int tag();
}

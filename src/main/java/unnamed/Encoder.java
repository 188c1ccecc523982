/*
 * Writes a value into an encoding context.
 */
package unnamed;

public interface Encoder {
    void encode(Object value, Object context);
}

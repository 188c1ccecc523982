/*
 * Writes values of one type; TypeDescriptor picks one per value.
 */
package unnamed;

public interface ValueSerializer {
}

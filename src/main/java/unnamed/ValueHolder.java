/*
 * A mutable slot for one value.
 */
package unnamed;

public final class ValueHolder {
    public Object value;
}

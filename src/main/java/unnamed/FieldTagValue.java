/*
 * A FieldTag with a given number.
 */
package unnamed;

public final class FieldTagValue implements FieldTag {
    private final int tag;

    public FieldTagValue(int tag) {
        this.tag = tag;
    }

    @Override
    public final int tag() {
        return this.tag;
    }
}

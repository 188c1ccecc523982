/*
 * Encoder that accepts no value: encode always throws the exception EncoderSupport.unsupported
 * builds for it. Once at class load, the static block registers a FieldTag chain built from
 * FieldTagValue(1) and then wrapped with tags 2 through 6.
 */
package unnamed;

public final class ThrowingEncoder implements Encoder {
    public static final ThrowingEncoder INSTANCE = new ThrowingEncoder();

    static {
        EncoderSupport.register(EncoderSupport.keyed(FieldTag.class,
                EncoderSupport.withTag(EncoderSupport.keyed(FieldTag.class,
                EncoderSupport.withTag(EncoderSupport.keyed(FieldTag.class,
                EncoderSupport.withTag(EncoderSupport.keyed(FieldTag.class,
                EncoderSupport.withTag(EncoderSupport.keyed(FieldTag.class,
                EncoderSupport.withTag(EncoderSupport.keyed(FieldTag.class, new FieldTagValue(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw EncoderSupport.unsupported(value);
    }
}

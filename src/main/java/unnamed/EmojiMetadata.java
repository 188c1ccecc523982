/*
 * The emoji font's typeface with the metadata table read from its file.
 */
package unnamed;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

public final class EmojiMetadata {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    public EmojiMetadata(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}

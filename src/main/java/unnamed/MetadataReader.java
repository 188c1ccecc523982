/*
 * Finds the OpenType 'meta' table, which holds the emoji metadata, in a mapped font file.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

/**
 * Walks the font's table directory and returns a slice covering the table whose tag equals
 * META_TAG.
 */
public final class MetadataReader {
    private static final int META_TAG = 0x6D657461;

    public static ByteBuffer read(MappedByteBuffer font) throws IOException {
        // The table count is the unsigned 16-bit value at byte 4.
        int tables = font.getShort(4) & 0xFFFF;
        for (int i = 0; i < tables; i++) {
            // Records of 16 bytes follow the 12-byte header: record 2 starts at 44, with its
            // offset at 52 and length at 56.
            int record = 12 + i * 16;
            if (font.getInt(record) == META_TAG) {
                ByteBuffer table = font.duplicate();
                table.position(font.getInt(record + 8));
                table.limit(table.position() + font.getInt(record + 12));
                return table.slice();
            }
        }
        // Reached when no record matches, including a font with zero tables.
        throw new IOException("Cannot read metadata.");
    }
}

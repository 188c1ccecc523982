/*
 * Builds a Typeface from the first of the fonts a provider returned, read through its URI.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

public class TypefaceFactory {
    public static final TypefaceFactory impl = new TypefaceFactory();

    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(fonts[0].uri, "r")) {
            return descriptor == null ? null : new Typeface.Builder(descriptor.getFileDescriptor()).build();
        } catch (Exception e) {
            return null;
        }
    }
}

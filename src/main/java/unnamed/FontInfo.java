/*
 * One font that a font provider returned: its file's URI and the provider's result code (0 when
 * the font can be used).
 */
package unnamed;

import android.net.Uri;

public final class FontInfo {
    public final Uri uri;
    public final int resultCode;

    public FontInfo(Uri uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
}

/*
 * Loads an emoji font from a font provider for a waiting callback (RunnableDispatcher case 4).
 * fetchFont asks the provider through androidx.core; cleanUp drops the callback once the load is
 * over.
 */
package unnamed;

import android.content.Context;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

public final class FontMetadataLoader {
    public final Object lock = new Object();
    public LoadCallback callback;
    public final Context context;
    private final FontRequest request;

    public FontMetadataLoader(Context context, FontRequest request, LoadCallback callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public final FontInfo fetchFont() throws Exception {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(this.context, null, this.request);
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK || fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        return new FontInfo(fonts[0].getUri(), fonts[0].getResultCode());
    }

    public final void cleanUp() {
        synchronized (this.lock) {
            this.callback = null;
        }
    }
}

/*
 * Gets a WebView's support-library boundary from the WebView provider's factory.
 */
package unnamed;

import android.webkit.WebView;

import androidx.webkit.internal.WebViewGlueCommunicator;

public final class WebViewAdapters {
    public static WebViewAdapter adapterFor(WebView webView) {
        return new WebViewAdapter(WebViewGlueCommunicator.getFactory().createWebView(webView));
    }
}

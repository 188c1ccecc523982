/*
 * Keeps the URL of the page that is loading, and answers the WebView's requests through the Rust
 * core. For a 206 answer to a byte Range request, the body holds only the asked-for bytes, so it
 * is wrapped to report the range's start as skipped without reading.
 */
package studio.calbetor.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    public volatile String currentUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = Rust.handleRequest(((RustWebView) view).getWebViewId(), request);
        String range = request.getRequestHeaders().get("Range");
        if (response != null && response.getStatusCode() == 206 && range != null
                && RustWebViewClientKt.byteRangePattern.matches(range)) {
            long start = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
            response.setData(new SkippedPrefixInputStream(start, response.getData()));
        }
        return response;
    }
}

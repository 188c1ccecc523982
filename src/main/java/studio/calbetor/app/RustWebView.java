/*
 * The app's WebView: JavaScript on, and an id by which the Rust core knows it.
 */
package studio.calbetor.app;

import android.content.Context;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicInteger;

public class RustWebView extends WebView {
    private static final AtomicInteger nextId = new AtomicInteger();
    private final int webViewId = nextId.incrementAndGet();

    public RustWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public final int getWebViewId() {
        return this.webViewId;
    }
}

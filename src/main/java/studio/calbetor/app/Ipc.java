/*
 * Opens a channel named "ipc" through which page JavaScript posts string messages, each forwarded
 * to Rust.ipc with the WebView's id and the client's current URL. When the WebView supports the
 * web message listener feature, a listener that accepts every origin is registered through the
 * support library boundary. Otherwise this object itself is exposed as a JavaScript interface, and
 * postMessage becomes the entry point.
 */
package studio.calbetor.app;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import unnamed.BoundaryInvocationHandler;
import unnamed.IpcMessageListener;
import unnamed.MessageListenerAdapter;
import unnamed.WebFeatures;
import unnamed.WebViewAdapter;
import unnamed.WebViewAdapters;

public final class Ipc {
    /**
     * Shared by all instances; its single thread runs submitted tasks one at a time, in the order
     * they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public static final class Companion {
    }

    public Ipc(RustWebView rustWebView, RustWebViewClient rustWebViewClient) {
        this.webView = rustWebView;
        this.webViewClient = rustWebViewClient;
        if (WebFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
            Set<String> allowedOrigins = Collections.singleton("*");
            IpcMessageListener listener = new IpcMessageListener(this);
            // The feature check above and the installed WebView APK can disagree; in that case
            // construction throws instead of falling back to the JavaScript interface.
            if (!WebFeatures.webMessageListener.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewAdapter adapter = WebViewAdapters.adapterFor(rustWebView);
            String[] origins = allowedOrigins.toArray(new String[0]);
            WebViewProviderBoundaryInterface boundary = adapter.boundary;
            MessageListenerAdapter listenerAdapter = new MessageListenerAdapter(listener, 0);
            boundary.addWebMessageListener("ipc", origins, new BoundaryInvocationHandler(listenerAdapter));
            return;
        }
        rustWebView.addJavascriptInterface(this, "ipc");
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
        }
    }
}

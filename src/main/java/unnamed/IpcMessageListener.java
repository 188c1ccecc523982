/*
 * Web message listener that hands each message's data to the Ipc bridge.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import studio.calbetor.app.Ipc;

/**
 * Web message listener that forwards each posted message to one Ipc bridge.
 */
public final class IpcMessageListener implements WebViewCompat.WebMessageListener {
    private final Ipc ipc;

    public IpcMessageListener(Ipc ipc) {
        this.ipc = ipc;
    }

    @Override
    public final void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
            JavaScriptReplyProxy replyProxy) {
        // Only the message's data reaches the bridge; origin, main-frame flag and reply proxy are
        // ignored, so nothing replies through this path.
        this.ipc.postMessage(message.getData());
    }
}

/*
 * Base of TauriActivity: onCreate makes the RustWebView and its RustWebViewClient, joins them with
 * the Ipc bridge, shows the WebView and hands it to the Rust core. The back key goes back in the
 * WebView's history when handleBackNavigation allows it.
 */
package studio.calbetor.app;

import android.os.Bundle;
import android.view.KeyEvent;

import unnamed.HostActivity;

public abstract class WryActivity extends HostActivity {
    public RustWebView webView;

    public abstract boolean handleBackNavigation();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        RustWebView rustWebView = new RustWebView(this);
        RustWebViewClient rustWebViewClient = new RustWebViewClient();
        rustWebView.setWebViewClient(rustWebViewClient);
        new Ipc(rustWebView, rustWebViewClient);
        setContentView(rustWebView);
        this.webView = rustWebView;
        Rust.onWebViewCreate(rustWebView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBackNavigation() && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

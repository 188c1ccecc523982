/*
 * Asks androidx.webkit whether the installed WebView offers a feature.
 */
package unnamed;

import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

/**
 * Exposes the web message listener feature constant and a support check by feature name.
 */
public final class WebFeatures {
    public static final ApiFeature.NoFramework webMessageListener = WebViewFeatureInternal.WEB_MESSAGE_LISTENER;

    public static boolean isSupported(String feature) {
        // WebViewFeature answers for the installed WebView provider, by the feature's string name.
        return WebViewFeature.isFeatureSupported(feature);
    }
}

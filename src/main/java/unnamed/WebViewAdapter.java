/*
 * Holds the support-library boundary of one WebView.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewAdapter {
    public final WebViewProviderBoundaryInterface boundary;

    public WebViewAdapter(WebViewProviderBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}

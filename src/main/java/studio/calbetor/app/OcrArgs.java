/*
 * Carries the OCR command's arguments: action picks the image source, and data holds the base64
 * image used when action is "image".
 */
package studio.calbetor.app;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class OcrArgs {
    private String action;
    private String data;

    public final String getAction() {
        return this.action;
    }

    public final String getData() {
        return this.data;
    }
    public final void setAction(String str) {
        this.action = str;
    }

    public final void setData(String str) {
        this.data = str;
    }
}

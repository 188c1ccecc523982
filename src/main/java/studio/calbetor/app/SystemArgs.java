/*
 * Holds a plugin call's arguments: an action name and its data as JSON text. Both stay null when
 * the caller omits them.
 */
package studio.calbetor.app;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SystemArgs {
    private String action;
    private String data;

    public final String getAction() {
        return action;
    }

    public final String getData() {
        return data;
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public final void setData(String data) {
        this.data = data;
    }
}

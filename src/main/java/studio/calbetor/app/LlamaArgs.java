/*
 * Carries the action, data, max and source arguments of a Llama command as parsed by
 * invoke.parseArgs; each getter returns null for an argument the caller left out.
 */
package studio.calbetor.app;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class LlamaArgs {
    private String action;
    private String data;
    /**
     * Boxed, so an absent value stays null instead of becoming 0.
     */
    private Integer max;
    private String source;

    public final String getAction() {
        return this.action;
    }

    public final String getData() {
        return this.data;
    }

    public final Integer getMax() {
        return this.max;
    }

    public final String getSource() {
        return this.source;
    }
    public final void setAction(String str) {
        this.action = str;
    }

    public final void setData(String str) {
        this.data = str;
    }

    public final void setMax(Integer num) {
        this.max = num;
    }

    public final void setSource(String str) {
        this.source = str;
    }
}

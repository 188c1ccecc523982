/*
 * Stand-in for the Tauri Android runtime's PluginHandle (not served by any registry here): holds a
 * loaded plugin in its field b.
 */
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin b;

    public PluginHandle(Plugin plugin) {
        this.b = plugin;
    }
}

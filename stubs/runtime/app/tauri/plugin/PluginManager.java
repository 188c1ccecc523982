/*
 * Stand-in for the Tauri Android runtime's PluginManager (not served by any registry here). a is
 * the instance, b the managed activities, c the current one (set by the static c), d the loaded
 * plugins' handles by name. runCommand calls a plugin's @Command method by name; an unknown plugin
 * or command, or an exception the command throws, rejects the call.
 */
package app.tauri.plugin;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.HostActivity;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static final Map<HostActivity, Boolean> b = new LinkedHashMap<>();
    public static HostActivity c;
    public static final Map<String, PluginHandle> d = new LinkedHashMap<>();

    public static void c(HostActivity activity) {
        b.put(activity, Boolean.TRUE);
        c = activity;
    }

    public void load(String name, Plugin plugin) {
        d.put(name, new PluginHandle(plugin));
    }

    public void runCommand(String name, String command, Invoke invoke) {
        PluginHandle handle = d.get(name);
        if (handle == null) {
            invoke.reject("plugin " + name + " not found");
            return;
        }
        for (Method method : handle.b.getClass().getMethods()) {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)) {
                try {
                    method.invoke(handle.b, invoke);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    invoke.reject(cause.getMessage() != null ? cause.getMessage() : cause.toString());
                } catch (IllegalAccessException e) {
                    invoke.reject(e.getMessage());
                }
                return;
            }
        }
        invoke.reject("command " + command + " not found in plugin " + name);
    }
}

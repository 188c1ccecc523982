/*
 * Stand-in for the Tauri Android runtime's Plugin (not served by any registry here): the base of
 * every plugin. The activity's lifecycle and events reach it through these methods; each is logged
 * under the tag "Plugin".
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public abstract class Plugin {
    public Plugin(Activity activity) {
    }

    private void log(String event) {
        Log.i("Plugin", getClass().getSimpleName() + " " + event);
    }

    public void onConfigurationChanged(Configuration configuration) {
        log("configuration " + configuration.orientation);
    }

    public void onNewIntent(Intent intent) {
        log("new intent " + intent.getAction());
    }

    public final void triggerOnPause$tauri_android_release(Activity activity) {
        log("pause");
    }

    public final void triggerOnResume$tauri_android_release(Activity activity) {
        log("resume");
    }

    public final void triggerOnRestart$tauri_android_release(Activity activity) {
        log("restart");
    }

    public final void triggerOnStop$tauri_android_release(Activity activity) {
        log("stop");
    }

    public final void triggerOnDestroy$tauri_android_release(Activity activity) {
        log("destroy");
    }
}

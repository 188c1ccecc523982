/*
 * Base activity that relays its Android lifecycle callbacks through PluginManager. Configuration
 * changes, new intents, pause, restart, resume, stop and destroy are each passed to the b field of
 * every PluginHandle among the values of PluginManager.d, always after the superclass has run its
 * own handling. onCreate passes the activity to PluginManager.c. onDestroy removes it from
 * PluginManager.b and, if it was the current PluginManager.c, picks a replacement.
 */
package studio.calbetor.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;

public abstract class TauriActivity extends WryActivity {
    public final PluginManager getPluginManager() {
        return PluginManager.a;
    }

    @Override
    public final boolean handleBackNavigation() {
        return false;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This runs after super.onCreate, so the activity is already created when PluginManager.c
        // receives it.
        PluginManager.c(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Handles hear of the destroy before the activity leaves PluginManager.b, so it is still
        // registered there during their callbacks.
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnDestroy$tauri_android_release(this);
        }
        // Removing this activity first keeps it from being chosen again as the new PluginManager.c
        // below.
        PluginManager.b.remove(this);
        // Hand the current-activity slot to another managed activity, if any
        if (PluginManager.c == this) {
            // Takes the first remaining key of PluginManager.b through firstOrNull; which key
            // comes first depends on that set's iteration order.
            PluginManager.c = CollectionsKt.firstOrNull(PluginManager.b.keySet());
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.onNewIntent(intent);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnPause$tauri_android_release(this);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnRestart$tauri_android_release(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Resume, pause, restart, stop and destroy pass this activity to the handles, while
        // configuration and intent callbacks pass only the event object.
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnResume$tauri_android_release(this);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnStop$tauri_android_release(this);
        }
    }
}

/*
 * Lifecycle callbacks registered while an activity is relaunched: they keep the activity and the
 * token of the relaunch, and note when that activity starts or is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class RecreateCallbacks implements Application.ActivityLifecycleCallbacks {
    public Activity activity;
    public Object token;
    public boolean started;
    public boolean destroyed;

    public RecreateCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == this.activity) {
            this.started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            this.activity = null;
            this.destroyed = true;
        }
    }
}

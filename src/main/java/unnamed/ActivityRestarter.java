/*
 * Reflective handles for relaunching an activity on API levels before 28, looked up once when the
 * class loads. A handle the platform lacks stays null.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds reflective handles into Activity fields and android.app.ActivityThread methods, plus a
 * Handler on the main looper, each resolved once during static initialization. Every handle comes
 * from field or method, which make it accessible and return null on any failure, so each must be
 * null-checked before use.
 */
public final class ActivityRestarter {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Field tokenField = field("mToken");
    public static final Field threadField = field("mMainThread");
    /**
     * The three-argument performStopActivity and the two-argument legacy form are looked up
     * separately, so at most one may be present.
     */
    public static final Method stopMethod = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method legacyStopMethod = method("performStopActivity", IBinder.class, boolean.class);
    /**
     * Only on API 26 and 27 is this lookup tried; every other level gets null.
     */
    public static final Method relaunchMethod = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? method("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class, boolean.class,
                    Configuration.class, Configuration.class, boolean.class, boolean.class)
            : null;

    private static Field field(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable missing) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... parameterTypes) {
        try {
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable missing) {
            return null;
        }
    }
}

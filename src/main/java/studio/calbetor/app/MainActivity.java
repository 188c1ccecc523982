/*
 * Styles the status and navigation bars before the Tauri activity starts. The setup class is
 * chosen by API level, with separate classes for 30 and up, 29 and 28. Both bars take their dark
 * flag from the same dark mode check on the decor view's resources.
 */
package studio.calbetor.app;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import unnamed.BarSetup;
import unnamed.BarSetupApi28;
import unnamed.BarSetupApi29;
import unnamed.BarSetupApi30;
import unnamed.BarStyle;
import unnamed.DarkModeDetector;
import unnamed.ScrimColors;

public final class MainActivity extends TauriActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        BarStyle statusBarStyle = new BarStyle(0, 0, DarkModeDetector.INSTANCE);
        BarStyle navigationBarStyle = new BarStyle(ScrimColors.light, ScrimColors.dark, DarkModeDetector.INSTANCE);
        View decorView = getWindow().getDecorView();
        boolean statusBarDark = DarkModeDetector.INSTANCE.invoke(decorView.getResources());
        boolean navigationBarDark = DarkModeDetector.INSTANCE.invoke(decorView.getResources());
        BarSetup barSetup = Build.VERSION.SDK_INT >= 30 ? new BarSetupApi30() : Build.VERSION.SDK_INT >= 29 ? new BarSetupApi29() : Build.VERSION.SDK_INT >= 28 ? new BarSetupApi28() : new BarSetup();
        barSetup.setUp(statusBarStyle, navigationBarStyle, getWindow(), decorView, statusBarDark, navigationBarDark);
        barSetup.adjustCutoutMode(getWindow());
        // Runs after the bar setup, so the window is already styled when the parent's onCreate
        // does its own work.
        super.onCreate(bundle);
    }
}

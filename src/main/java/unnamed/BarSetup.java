/*
 * Lays the content out behind the system bars, colours each bar with its style's scrim for the
 * current mode, and picks light or dark bar icons. API levels before 28 have no display cutout, so
 * adjustCutoutMode does nothing here; the subclasses add what later levels offer.
 */
package unnamed;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class BarSetup {
    public void setUp(BarStyle status, BarStyle navigation, Window window, View decorView, boolean statusDark,
            boolean navigationDark) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(status.scrim(statusDark));
        window.setNavigationBarColor(navigation.scrim(navigationDark));
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        controller.setAppearanceLightStatusBars(!statusDark);
        controller.setAppearanceLightNavigationBars(!navigationDark);
    }

    public void adjustCutoutMode(Window window) {
    }
}

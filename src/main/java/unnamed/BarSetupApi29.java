/*
 * API 29 adds the system's own contrast scrims; the bars keep the style's colours instead.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public class BarSetupApi29 extends BarSetupApi28 {
    @Override
    public void setUp(BarStyle status, BarStyle navigation, Window window, View decorView, boolean statusDark,
            boolean navigationDark) {
        super.setUp(status, navigation, window, decorView, statusDark, navigationDark);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}

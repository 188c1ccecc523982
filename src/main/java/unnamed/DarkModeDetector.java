/*
 * Tells whether the resources' configuration is in night (dark) UI mode.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class DarkModeDetector {
    public static final DarkModeDetector INSTANCE = new DarkModeDetector();

    public final boolean invoke(Resources resources) {
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}

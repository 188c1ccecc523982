/*
 * API 30 lets content extend into the cutout on every edge.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public class BarSetupApi30 extends BarSetupApi29 {
    @Override
    public void adjustCutoutMode(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}

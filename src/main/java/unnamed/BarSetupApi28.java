/*
 * API 28 adds display cutouts: content may extend into the cutout on the short edges.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public class BarSetupApi28 extends BarSetup {
    @Override
    public void adjustCutoutMode(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}

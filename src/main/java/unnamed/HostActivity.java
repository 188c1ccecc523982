/*
 * The Activity that WryActivity extends, so that PluginManager keeps its activities under this
 * type.
 */
package unnamed;

import android.app.Activity;

public class HostActivity extends Activity {
}

/*
 * Checks the window setup that MainActivity applies in light and dark modes, and the
 * PermissionHelper checks against the manifest and granted permissions. Each test works on the
 * activity that Launched starts.
 */
package studio.calbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Launched {
    @Test
    public void barsAreSetForLightMode() {
        Window window = device.activity.getWindow();
        // The status bar is fully transparent in both modes, while the navigation bar gets a
        // mostly opaque white scrim in light mode.
        assertEquals(0, window.getStatusBarColor());
        assertEquals(0xE6FFFFFF, window.getNavigationBarColor());
        // Edge-to-edge layout: the decor no longer fits system windows.
        assertFalse(ReflectionHelpers.<Boolean>getField(window, "mDecorFitsSystemWindows"));
        assertTrue(new WindowInsetsControllerCompat(window, window.getDecorView()).isAppearanceLightNavigationBars());
    }

    @Test
    @Config(qualifiers = "night")
    public void navigationBarTakesTheDarkScrimInDarkMode() {
        assertEquals(0, device.activity.getWindow().getStatusBarColor());
        Window window = device.activity.getWindow();
        // In night mode the navigation bar takes a half-transparent dark scrim, and its icons stop
        // being light-style.
        assertEquals(0x801B1B1B, window.getNavigationBarColor());
        assertFalse(new WindowInsetsControllerCompat(window, window.getDecorView()).isAppearanceLightNavigationBars());
    }

    @Test
    public void permissionHelperReadsTheManifestAndGrants() {
        // Only permissions declared in the manifest count as requested: notifications are, camera
        // is not.
        assertTrue(PermissionHelper.isPermissionRequested(device.activity, Manifest.permission.POST_NOTIFICATIONS));
        assertFalse(PermissionHelper.isPermissionRequested(device.activity, Manifest.permission.CAMERA));
        String[] wanted = {Manifest.permission.POST_NOTIFICATIONS};
        assertFalse(PermissionHelper.hasAllPermissions(device.activity, wanted));
        // Granting through the shadow application flips hasAllPermissions to true.
        shadowOf(device.activity.getApplication()).grantPermissions(wanted);
        assertTrue(PermissionHelper.hasAllPermissions(device.activity, wanted));
    }
}

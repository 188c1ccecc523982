/*
 * The package-info flags that ask for a package's requested permissions (API 33 and later).
 */
package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {
    public static PackageManager.PackageInfoFlags getPermissions() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}

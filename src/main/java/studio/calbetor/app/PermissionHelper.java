/*
 * Answers two permission questions: whether the app's manifest declares a given permission, and
 * whether every permission in a list is currently granted.
 */
package studio.calbetor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public final class PermissionHelper {

    public static boolean isPermissionRequested(Context context, String permission) {
        String[] requestedPermissions;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            // From API 33 the PackageInfoFlags overload is used, because the int-flag overload is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
            } else {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            }
            requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;
        } catch (Exception unused) {
            requestedPermissions = null;
        }
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            return false;
        }
        return Arrays.asList(requestedPermissions).contains(permission);
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted; an empty array never enters the loop,
        // so it yields true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

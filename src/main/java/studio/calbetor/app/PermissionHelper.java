package studio.calbetor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

import unnamed.ArrayViews;
import unnamed.PackageFlags;
import unnamed.SelfPermission;

public final class PermissionHelper {

    public static boolean isPermissionRequested(Context context, String permission) {
        String[] requestedPermissions;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageFlags.getPermissions());
            } else {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 4096);
            }
            requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;
        } catch (Exception unused) {
            requestedPermissions = null;
        }
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            return false;
        }
        return ArrayViews.asList(Arrays.copyOf(requestedPermissions, requestedPermissions.length)).contains(permission);
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (SelfPermission.check(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }
}

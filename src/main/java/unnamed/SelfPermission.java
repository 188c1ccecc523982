/*
 * Whether this app holds a permission: 0 when granted, -1 when not.
 */
package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class SelfPermission {
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}

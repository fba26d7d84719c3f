/*
 * Static helpers for runtime permissions: one checks that every given permission is granted, the
 * other asks whether a fragment should show a rationale for any of them.
 */
package com.dravivia.icam.sportdv.app.util.permission.runtime.check;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;

public class PermissionUtils {

    /**
     * Stops at the first permission that is not granted; with no arguments the loop never runs and
     * the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission)
                    != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as one permission needs a rationale; with no arguments the result is false.
     */
    public static boolean shouldShowPermissionRationale(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}

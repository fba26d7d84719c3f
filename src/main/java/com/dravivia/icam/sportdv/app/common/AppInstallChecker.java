/*
 * Reports whether a package is known to the package manager: a null or empty name gives false
 * without any lookup, and otherwise the result depends only on whether getApplicationInfo finds
 * the name or throws NameNotFoundException.
 */
package com.dravivia.icam.sportdv.app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInstallChecker {
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        if(!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                // The GET_UNINSTALLED_PACKAGES flag also counts packages that were removed but
                // kept their data, so those report true as well.
                pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }else{
            installed = false;
        }
        return installed;

    }
}

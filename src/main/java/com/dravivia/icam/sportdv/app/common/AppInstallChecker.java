package com.dravivia.icam.sportdv.app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInstallChecker {
    public static boolean isAppInstalled(Context context, String uri) {
        boolean installed = false;
        if(!TextUtils.isEmpty(uri)) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getApplicationInfo(uri, PackageManager.GET_UNINSTALLED_PACKAGES);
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

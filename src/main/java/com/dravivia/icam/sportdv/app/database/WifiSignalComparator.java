/*
 * Orders Wi-Fi scan results by signal level from strongest to weakest, so a level of -40 sorts
 * before -70; each argument is cast to ScanResult.
 */
package com.dravivia.icam.sportdv.app.database;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class WifiSignalComparator implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
        ScanResult sa = (ScanResult)o1;
        ScanResult sb = (ScanResult)o2;
        if(sa.level < sb.level) {
            return 1;
        }
        return sa.level == sb.level ? 0 : -1;
    }
}

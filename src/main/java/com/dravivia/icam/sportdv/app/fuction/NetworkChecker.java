package com.dravivia.icam.sportdv.app.fuction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.dravivia.icam.sportdv.app.amba.WiFiActionForWeiShiActivity;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.util.List;

/**
 * Wi-Fi helpers. Security types as in amba/WiFiActionForWeiShiActivity: 6 open, 7 WEP, 8 WPA.
 * The no-argument methods use the context kept by GlobalApp (set by every caller's screen first).
 */
public class NetworkChecker {

    private static final String SAVED_SSID_KEY = "NETWORK_CHECKER_SAVED_SSID";

    /**
     * Target of applySsid(), kept without quotes. It is separate from getCurrentSsid(), which
     * reads the phone's live connection.
     */
    private String currentSsid = "";

    private Context getContext() {
        return GlobalApp.getInstance().getAppContext();
    }

    private WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Strips one pair of surrounding double quotes, so a quoted Cam becomes Cam. A lone quote
     * character or null comes back unchanged. WifiInfo and WifiConfiguration quote SSIDs;
     * ScanResult does not.
     */
    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The Android version of the phone. */
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /** 0 = no network, 1 = Wi-Fi, 2 = another network (mobile data...). */
    public int getNetworkStatus() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    public int getSecurityType(ScanResult scanResult) {
        return WiFiActionForWeiShiActivity.getSecurityType(scanResult);
    }

    /** Security type of the Wi-Fi network the phone is on, 0 when it is on none. */
    public int getSecurityType() {
        // Scan results hold bare SSIDs, so the quotes are removed before comparing.
        String ssid = unquote(getCurrentSsid());
        if (TextUtils.isEmpty(ssid)) {
            return 0;
        }
        List<ScanResult> results = getWifiManager(getContext()).getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    return getSecurityType(result);
                }
            }
        }
        // The network is missing from the last scan, so it is reported as open (6).
        return 6;
    }

    /** Adds the network (or reuses its saved configuration) and switches to it. */
    public void connect(String ssid, String password, int securityType) {
        Context context = getContext();
        // The previous SSID is saved bare, and only when it is a different network. connect()
        // therefore expects a bare ssid, which findConfiguredNetwork() quotes.
        String previous = unquote(getCurrentSsid());
        if (!TextUtils.isEmpty(previous) && !previous.equals(ssid)) {
            // remember the network we leave, so applySsid() can go back to it
            PreferencesUtils.saveValue(context, SAVED_SSID_KEY, previous);
        }
        WifiManager wifiManager = getWifiManager(context);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        int networkId = wifiManager.addNetwork(WiFiActionForWeiShiActivity.createConfiguration(ssid, password, securityType));
        // -1 means the add failed. An existing configuration with the same SSID is used instead;
        // if there is none, nothing connects.
        if (networkId == -1) {
            networkId = findConfiguredNetwork(wifiManager, ssid);
        }
        if (networkId != -1) {
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }

    public boolean isConnected(Context context, String ssid) {
        if (!isWifiConnected(context) || ssid == null) {
            return false;
        }
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        // Both sides are unquoted, so a quoted or a bare ssid matches.
        return info != null && unquote(ssid).equals(unquote(info.getSSID()));
    }

    /** SSID of the Wi-Fi network the phone is on, as WifiInfo gives it (quoted); "" when none. */
    public String getCurrentSsid() {
        Context context = getContext();
        if (!isWifiConnected(context)) {
            return "";
        }
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        // <unknown ssid> is what WifiInfo reports when the name can't be read; it is treated like
        // no network.
        if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        return info.getSSID();
    }

    /** Sets the network that applySsid() switches to. */
    public void setCurrentSsid(String ssid) {
        currentSsid = ssid == null ? "" : unquote(ssid);
    }

    /** The network the phone was on before connect() switched it to another one. */
    public String getSavedSsid() {
        return PreferencesUtils.getValue(getContext(), SAVED_SSID_KEY, "");
    }

    /** Switches to the network set by setCurrentSsid(), if the phone has a configuration for it. */
    public void applySsid() {
        // Reads only the value from setCurrentSsid(). The SSID saved by connect() is used only if
        // the caller passes getSavedSsid() there.
        if (TextUtils.isEmpty(currentSsid)) {
            return;
        }
        WifiManager wifiManager = getWifiManager(getContext());
        int networkId = findConfiguredNetwork(wifiManager, currentSsid);
        if (networkId != -1) {
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }

    private int findConfiguredNetwork(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Configurations store the SSID in quotes, so ssid must be bare.
                if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }
}

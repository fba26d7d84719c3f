/*
 * Stateless static helpers for the camera app: the camera address, half-size bitmap decoding,
 * storage paths, media scan requests, the Wi-Fi address, and formatting of IPs, UUIDs and
 * durations.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public class AmbaUtils {
    // the camera's address, 192.168.42.1 unless the system property camera.address names another
    public static final String CAMERA_IP = System.getProperty("camera.address", "192.168.42.1");

    /**
     * Decodes the file at half its width and height; returns null if the file cannot be opened or
     * decoded.
     */
    public static Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2;
        Bitmap bitmapSrc = null;
        try (FileInputStream in = new FileInputStream(path)) {
            bitmapSrc = BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmapSrc;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Formats an int whose lowest byte holds the first octet, in the order WifiManager reports
     * addresses. Example: 0x0100007F gives 127.0.0.1.
     */
    public static String ipToString(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);

    }

    public static String getExternalCachePath(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * Asks the system media scanner to index one file.
     */
    public static void scanMediaFile(Context context, String path) {
        Intent scanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanner.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(scanner);
    }

    /**
     * Removes the four hyphens of a random UUID by cutting at the 8-4-4-4-12 group boundaries,
     * leaving 32 hex characters.
     */
    public static String generateUuid() {
        String uuidStr = UUID.randomUUID().toString();
        uuidStr = uuidStr.substring(0, 8) +
                uuidStr.substring(9, 13) +
                uuidStr.substring(14, 18) +
                uuidStr.substring(19, 23) +
                uuidStr.substring(24);
        return uuidStr;
    }

    /**
     * Formats seconds as HH:MM:SS with each part zero-padded to two digits. Zero or a negative
     * value gives 00:00:00, and hours can exceed two digits. Example: 3725 gives 1 h and 125 s
     * left, then 2 min 5 s, so 01:02:05.
     */
    public static String formatDuration(int seconds) {
        String videoTime = "";
        int h = 0;
        int m = 0;
        int s = 0;
        if (seconds <= 0) {
            h = 0;
            m = 0;
            s = 0;
        } else if (seconds >= 3600) {
            h = seconds / 3600;
            m = (seconds % 3600) / 60;
            s = (seconds % 3600) % 60;
        } else {
            h = 0;
            m = seconds / 60;
            s = seconds % 60;
        }
        if (h < 10) {
            videoTime += "0" + h;
        } else {
            videoTime += h + "";
        }
        if (m < 10) {
            videoTime += ":0" + m;
        } else {
            videoTime += ":" + m ;
        }
        if (s < 10) {
            videoTime += ":0" + s ;
        } else {
            videoTime += ":" + s ;
        }
        return videoTime;
    }

    /**
     * Turns Wi-Fi on if it is off, then formats the current connection's address; with no
     * connection the address 0 becomes 0.0.0.0.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return ipToString(ipAddress);
    }


}

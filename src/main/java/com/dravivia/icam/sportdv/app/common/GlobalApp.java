/*
 * Application object that holds process-wide state in static and instance fields, along with small
 * helpers for version info, input validation and SSID filter rules. onCreate replaces the eagerly
 * built instance with the real application object, stores it as appContext, initialises the xUtils
 * library that AppDatabase's x.getDb relies on, and counts started activities. Methods that read
 * appContext, such as getDeviceTypeName and saveDeviceInfo, depend on onCreate having run first.
 * The SSID rule helpers build a new AppDatabase on every call and read the stored FilterInfo rows
 * from it.
 */
package com.dravivia.icam.sportdv.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.AmbaUtils;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.AuthInfo;
import com.dravivia.icam.sportdv.app.database.DeviceInfo;
import com.dravivia.icam.sportdv.app.database.FilterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.x;

public class GlobalApp extends MultiDexApplication {
    /**
     * Until onCreate assigns the real application object, this holds a plain new instance whose
     * appContext is null.
     */
    private static GlobalApp instance = new GlobalApp();
    public static String cacheDir = AmbaUtils.getExternalStoragePath() + "/DCIM/WIT/Midland/CACHE";
    public static String defaultSsid = "AndroidAPG";
    public static String defaultPassword = "12345609";
    public static boolean debugMode = false;
    public static int wifiState = 0;
    public static int connectState = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float screenDensity = 1f;
    public static int screenDensityDpi = 0;
    public static int thumbnailWidth = 320;
    public static float batteryLevel = 0f;
    public static boolean firstLaunch = true;
    private Context appContext;
    private Activity currentActivity;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so 0 means no
     * activity is currently started.
     */
    private int activityCount = 0;
    public static String deviceToken = null;
    public static int recordState = 0;
    public static String defaultUserName = "";

    private boolean initialized = false;
    public String userName = "", loginName = "", sessionId = "",
            iconUrl = "", modelName = "", serialNumber = "",
            productName = "";
    public boolean isConnected = false;
    public int deviceType = -1;
    public String ssidPrefix = "";
    public String ssidPassword = "";

    public String[] modelPrefixes = {"w9r", "n9r", "w9se", "n9se"};

    public static GlobalApp getInstance() {
        return instance;
    }


    private List<FilterInfo> filterRules = null;

    public String uniqueId = "";


    public String phoneName = "";

    public String imei = "";
    public String phoneModel = Build.MODEL;
    public String userTotal = "";
    public String NET_URL = "https://camera-cloud.example/";
    private boolean chinese = false;

    public AuthInfo authInfo = null;
    public boolean loggedIn = false;
    public ArrayList<TextView> textViews = new ArrayList<TextView>();

    private String[] deviceModelNames = {"h8pro", "h8 pro", "h8r", "h8se", "h8 plus", "h8plus", "h8", "h8s", "h9pro",
            "h9 pro", "h9rse", "h9se", "h9r", "h9", "w9rse", "w9r", "w9se", "w9", "h2rse", "h2r", "h2", "360"};


    /**
     * Falls back to the version_unknown string resource when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = context.getString(R.string.version_unknown);
        }
        return versionName;
    }


    /**
     * Returns -1 when the package lookup throws.
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Checks only the GPS provider; network-based location being on does not make this return
     * true.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package" scheme URI for this app, which the application details settings
        // screen uses to pick the app it shows.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }


    public int getActivityCount() {
        return activityCount;
    }


    /**
     * Maps 0, 1 and 2 to their type strings, and any other value, including the default deviceType
     * of -1, to the unknown-type string.
     */
    public String getDeviceTypeName(int deviceType) {
        String typeName = "";
        switch (deviceType) {
            case 0:
                typeName = appContext.getResources().getString(R.string.sport_dv);
                break;
            case 1:
                typeName = appContext.getResources().getString(R.string.devices_type_dash);
                break;
            case 2:
                typeName = appContext.getResources().getString(R.string.device_type_special);
                break;
            default:
                typeName = appContext.getResources().getString(R.string.devies_type_unkown);
                break;

        }
        return typeName;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void setAppContext(Context context) {
        this.appContext = context;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setChinese(boolean chinese) {
        this.chinese = chinese;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public void setCameraConnected(boolean connected) {
        this.isConnected = connected;
    }

    /**
     * A null device clears every key in the "devicesinfo_config" preferences file; otherwise the
     * device's fields are written under fixed keys. commit writes synchronously.
     */
    public void saveDeviceInfo(DeviceInfo device) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("devicesinfo_config", Context.MODE_PRIVATE).edit();
        if (device == null) {
            editor.clear();
        } else {
            editor.putString("devicename", device.getDeviceName());
            editor.putString("username", device.getUserName());
            editor.putString("modelname", device.getmProductModelName());
            editor.putString("fwversion", device.getmFWVersion());
            editor.putString("devicessid", device.getDeviceSSID());
            editor.putString("ssidpwd", device.getDevicePWD());
            editor.putInt("producttype", device.getmProductType());
            editor.putInt("ssidsec", device.getSEC());
            editor.putInt("devicestype", device.getDeviceType());
            editor.putInt("hasdelete", device.getHasDelete());
            editor.putInt("hassync", device.getHasSYNC());
        }
        editor.commit();
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }


    /**
     * Returns true when no rules are stored. Otherwise it returns true only if some rule, with
     * every % removed, is a substring of the lowercased SSID. Example: rule "%cam%" becomes "cam",
     * and SSID "MyCAM_01" lowercases to "mycam_01", which contains it, so the result is true. The
     * rule itself is not lowercased, so a rule containing upper-case letters never matches.
     */
    public boolean matchesRule(Context context, String ssid) {

        boolean result = true;
        AppDatabase adb = new AppDatabase();
        List<FilterInfo> rules = adb.getRules();
        if (rules == null) {
            // no rules stored: every SSID matches
        } else {
            int size = rules.size();
            if (size == 0) {
                // no rules stored: every SSID matches
            } else {
                for (int i = 0; i < size; i++) {
                    FilterInfo filterInfo = rules.get(i);
                    String rule = filterInfo.getmRule();
                    if (rule.contains("%")) {
                        rule = rule.replace("%", "");
                    }
                    if (ssid.toLowerCase().contains(rule)) {
                        // The first matching rule ends the search; a miss only sets false, which a
                        // later match can still turn back to true.
                        result = true;
                        break;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    public boolean isValidEmail(String email) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate runs, so classes stored outside the main
        // dex can be resolved.
        MultiDex.install(this);
    }

    private boolean pendingTask = false;
    private String currentSsid = "";
    private DeviceInfo selectedDevice = null;

    public void setPendingTask(boolean pending) {
        this.pendingTask = pending;
    }

    /**
     * Valid lengths are 4 to 15 characters inclusive; "abc" fails and "abcd" passes.
     */
    public boolean isValidUsername(String username) {
        boolean valid = username != null && username.length() > 0;
        if (username.length() < 4 || username.length() > 15) {
            valid = false;
        }
        return valid;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public boolean isAlphanumericPassword(String pwd) {
        // Requires the whole string to be 6 to 15 ASCII letters or digits, so "abc123" passes and
        // "abc-123" fails.
        Pattern expression = Pattern.compile("^[0-9a-zA-Z]{6,15}$");
        Matcher matcher = expression.matcher(pwd);
        return matcher.matches();
    }

    /**
     * Uses the same %-stripping substring test as matchesRule, but returns the first matching
     * FilterInfo, or null when there are no rules or none match.
     */
    public FilterInfo findRuleForSsid(String ssid) {
        AppDatabase adb = new AppDatabase();
        List<FilterInfo> rules = adb.getRules();
        if (rules == null) {
            return null;
        } else {
            int size = rules.size();
            for (int i = 0; i < size; i++) {
                FilterInfo filterInfo = rules.get(i);
                String rule = filterInfo.getmRule();
                if (rule.contains("%")) {
                    rule = rule.replace("%", "");
                }
                if (ssid.toLowerCase().contains(rule)) {
                    return filterInfo;
                }
            }
            return null;
        }
    }

    public void setCurrentSsid(String ssid) {
        this.currentSsid = ssid;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        // Initialises xUtils with this application; AppDatabase obtains its DbManager through
        // x.getDb.
        x.Ext.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

    }

}

/*
 * Shows a launch screen, stores screen and device details in GlobalApp, then uses the local
 * AppDatabase to decide whether an ad is shown before moving on to MainFragActivity. Slow work
 * runs on background threads that report back through mainHandler by message code: 2 carries the
 * LaunchInfo setting, 3 carries the chosen AdInfo, and 1 triggers the jump. With no setting or no
 * ad, a 3-second Timer sends code 1. With an ad, a thread sleeps for the configured seconds and
 * then sends code 1, unless a tap has cleared autoJump. The back key is swallowed, so the screen
 * can only be left through these paths.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.ExitApp;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.database.AdInfo;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.LaunchInfo;
import com.dravivia.icam.sportdv.app.common.DeviceUtils;
import com.dravivia.icam.sportdv.app.fuction.NetworkChecker;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ADActivity extends Activity implements View.OnClickListener {
    private static final String TAG = ADActivity.class.getName();
    /**
     * Cleared when the user taps the content image, so the ad countdown thread ends without
     * sending the jump message.
     */
    private boolean autoJump = true;
    /**
     * Loaded from preferences in onCreate. The value 0 picks the ad_type_dv ad, 1 picks
     * ad_type_auto, and -1 or any other value picks one of the two at random.
     */
    private int recognitionType = -1;
    private Timer timer;
    /**
     * Ad display time in seconds. It is parsed from LaunchInfo in message 2 and read later by the
     * countdown thread started for message 3.
     */
    private int showSeconds;
    private String osVersion;
    private boolean noAd = false;
    private LinearLayout adLayout;
    private ImageView contentImage;
    private String imei = "";
    private String deviceName = "";

    private List<Object> items = new ArrayList<>();

    /**
     * Created on the main thread while the activity is constructed, so its messages run on the UI
     * thread. Background threads and the Timer hand their results here instead of touching the
     * activity directly.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    jumpToMain();
                    break;
                case 2:
                    final LaunchInfo appSetting = (LaunchInfo) msg.obj;
                    String ad;
                    // A missing setting means no ad: the skip timer is started below and no ad
                    // lookup runs.
                    if (appSetting == null) {
                        ad = "0";
                        noAd = true;
                    } else {
                        noAd = false;
                        // getmShowTimes must hold a decimal integer; anything else makes parseInt
                        // throw NumberFormatException here on the main thread.
                        showSeconds = Integer.parseInt(appSetting.getmShowTimes());
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // The ad lookup runs off the main thread, and its result, which
                                // may be null, comes back as message 3.
                                AppDatabase appDatabase = new AppDatabase();
                                AdInfo adInfo;
                                switch (recognitionType) {
                                    case 0:
                                        adInfo = appDatabase.getAdByType("ad_type_dv");
                                        break;
                                    case 1:
                                        adInfo = appDatabase.getAdByType("ad_type_auto");
                                        break;
                                    case -1:
                                    default:
                                        if (new Random().nextBoolean()) {
                                            adInfo = appDatabase.getAdByType("ad_type_auto");
                                        } else {
                                            adInfo = appDatabase.getAdByType("ad_type_dv");
                                        }
                                        break;
                                }
                                Message adMessage = new Message();
                                adMessage.what = 3;
                                adMessage.obj = adInfo;
                                mainHandler.sendMessage(adMessage);
                            }
                        }).start();
                        ad = appSetting.getmVersion();
                    }
                    // noAd is only true here when appSetting was null; when a setting exists,
                    // message 3 makes the decision instead.
                    if (noAd) {
                        startSkipTimer("http://sport.vendor.example/", ad);//跳过
                    }
                    break;
                case 3:
                    AdInfo adInfo = (AdInfo) msg.obj;
                    // No ad of the chosen type falls back to the same fixed 3-second skip as a
                    // missing setting.
                    if (adInfo == null) {
                        noAd = true;
                        startSkipTimer("http://sport.vendor.example/", "0");//跳过
                        break;
                    }
                    noAd = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Example: a showSeconds of 5 sleeps 5000 ms. An interrupted sleep
                                // falls through and jumps early.
                                Thread.sleep(showSeconds * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (autoJump) {
                                mainHandler.sendEmptyMessage(1);
                            }
                        }
                    }).start();
                    break;
            }

        }
    };
    org.xutils.common.Callback.Cancelable cancelable;

    /**
     * 直接调到app主界面
     */
    private void startSkipTimer(String url, String ad) {
        // Kept in a field so jumpToMain can cancel it if the jump happens another way first.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only cancels any pending
                // request held in cancelable and posts message 1 instead of calling jumpToMain
                // itself.
                if (cancelable != null) {
                    cancelable.cancel();
                }
                mainHandler.sendEmptyMessage(1);
            }
        }, 3000);// 3秒后执行TimeTask的run方法
    }

    /**
     * 判断当前系统语言是否是中文
     */
    private boolean isChinese() {
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();
        // Matches any language code ending in zh. For example, "zh" gives true and "en" gives
        // false.
        return language.endsWith("zh");
    }

    public void loadAd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppDatabase appDatabase = new AppDatabase();
                // The database read runs off the main thread; the setting, or null, is handed back
                // as message 2.
                LaunchInfo appSetting = appDatabase.getAppSetting();
                Message msg = new Message();
                msg.what = 2;
                msg.obj = appSetting;
                mainHandler.sendMessage(msg);
            }
        }).start();
    }

    public void bindViews() {
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
    }

    /**
     * 跳转到主页
     */
    public void jumpToMain() {
        // Cancels a pending skip timer, so a jump already triggered by the ad countdown is not
        // followed by a second one.
        if (timer != null) {
            timer.cancel();
        }
        Intent intent = new Intent(this, MainFragActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainFragActivity in the task instead of
        // stacking a new one, and finish removes this screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.content_imageview:
                String isFinish = (String) contentImage.getTag();
                // Only a non-empty tag on the content image allows leaving. autoJump is cleared
                // first so the countdown thread does not also open the main screen, and finish
                // here does not start MainFragActivity.
                if (!TextUtils.isEmpty(isFinish)) {
                    autoJump = false;
                    this.finish();
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_ad_layout);
        // From Lollipop on, content is laid out behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        }
        GlobalApp.getInstance().setAppContext(getApplicationContext());
        GlobalApp.getInstance().setCurrentActivity(this);
        ExitApp.getInstance().addActivity(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        /***************************************** 获取设备屏幕高  宽   显示密度  获取密度因子**************************************/
        GlobalApp.screenHeight = displayMetrics.heightPixels;
        // Screen size and density go into static GlobalApp fields so other screens can read them
        // without their own DisplayMetrics.
        GlobalApp.screenWidth = displayMetrics.widthPixels;
        GlobalApp.screenDensity = displayMetrics.density;
        GlobalApp.screenDensityDpi = displayMetrics.densityDpi;
        GlobalApp.getInstance().setChinese(isChinese());
        bindViews();
        // Must be read before loadAd, because the ad lookup thread uses it to choose the ad type.
        recognitionType = PreferencesUtils.getValue(this, "recognitionType", -1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /***************** 开启6.0 个人信息获取 *************************/
            imei = DeviceUtils.ensureUuid6(this);
        } else {
            // Before Marshmallow the device id comes from getDeviceUuid; the device name is then
            // stored as the session id.
            imei = DeviceUtils.getDeviceUuid(this);
        }
        deviceName = DeviceUtils.getDeviceName(this);
        GlobalApp.getInstance().imei = imei;
        GlobalApp.getInstance().sessionId = deviceName;
        NetworkChecker networkChecker = new NetworkChecker();
        osVersion = networkChecker.getVersion();
        int networkStatus = networkChecker.getNetworkStatus();
        // An empty or null version, or a network status of 0, sets osVersion to an empty string,
        // so the quote check below never sees null.
        if (TextUtils.isEmpty(osVersion) || networkStatus == 0) {
            osVersion = "";

        }
        // Removes every double quote when the value starts with one. For example, a version
        // written as "1.2" inside quotes becomes 1.2.
        if (osVersion.startsWith("\"")) {  // 去掉版本号中的引号
            osVersion = osVersion.replace("\"", "");
        }

        GlobalApp.getInstance().saveDeviceInfo(null);
        // Started last, after recognitionType and the GlobalApp fields are set.
        loadAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the user cannot leave before the ad flow finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Handler unusedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

}

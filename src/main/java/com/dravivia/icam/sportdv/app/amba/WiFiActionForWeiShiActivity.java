/*
 * Lets the user pick and join a Wi-Fi network, then hands the media path from the launching intent
 * to the Tencent SDK for posting. onCreate reads the path and share type, builds the views and
 * starts scanWifi. The scan's worker thread fills scanResults and posts message 1, so the handler
 * shows the list on the main thread. A tapped row goes through onItemClick, optionally
 * showPasswordDialog, then connectWifi, which starts connectNetwork's polling thread and shows a
 * spinner; that thread posts 2 on success or 3 on failure. Message 2 starts sharePhotos,
 * shareVideo or a guidance screen and finishes, and SDK results come back through onActivityResult
 * into ShareListener.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.adapter.WifiListAdapter;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.database.WifiSignalComparator;
import com.dravivia.icam.sportdv.app.common.ExitApp;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click listener for the header buttons and the mobile-data label, and as item
 * listener for the network list once that list is filled.
 */
public class WiFiActionForWeiShiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GlobalApp globalApp;
    private WifiManager wifiManager;
    private ProgressDialog connectingDialog;
    private ProgressDialog scanDialog;

    private ImageButton backButton;
    private ImageButton addButton;
    private TextView titleView;
    /**
     * Set by connectWifi from the tapped row just before connectNetwork is started with the same
     * values.
     */
    private String ssid;
    private String password;
    private int securityType;
    /**
     * Filled by the scan thread and read on the main thread by the handler, onItemClick and the
     * password dialog; positions in the list view map directly to indexes in this list.
     */
    private List<ScanResult> scanResults;
    /**
     * Quoted SSID of the network the device is on when a scan finishes, or empty when Wi-Fi is not
     * connected; passed to the list adapter with the results.
     */
    private String currentSsid = "";
    private TextView fourGView;
    private TextView tipsView;
    private RelativeLayout watermarkLayout;
    private ListView wifiList;
    /**
     * Held in a field so the confirm and cancel buttons inside its custom view can dismiss it.
     */
    AlertDialog passwordDialog;

    /**
     * Gets one entry in onCreate, the "path" extra; message 2 reads element 0 for a video or
     * passes the whole list for photos.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Replaced in onCreate by the "shareType" extra; any value other than the two known strings
     * leads to the guidance screen instead of a share.
     */
    private String shareType = "SHARE_TYPE_PHOTO";
    private Tencent tauthClient;
    private Bundle shareBundle;

    /**
     * Created during field initialisation on the main thread, so its messages run there; the scan
     * and connect threads post results here rather than touching views themselves.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Scan finished or list cleared: shows either the list or the empty watermark
                // depending on whether any networks remain.
                case 1:
                    if (scanDialog != null && scanDialog.isShowing()) {
                        scanDialog.dismiss();
                    }
                    if (scanResults != null && scanResults.size() != 0) {
                        watermarkLayout.setVisibility(View.GONE);
                        tipsView.setVisibility(View.VISIBLE);
                        // A new adapter is built each time, so the view reflects the current
                        // scanResults instance.
                        WifiListAdapter adapter = new WifiListAdapter(globalApp.getCurrentActivity(), scanResults, currentSsid);
                        wifiList.setAdapter(adapter);
                        wifiList.setOnItemClickListener(WiFiActionForWeiShiActivity.this);
                    } else {
                        watermarkLayout.setVisibility(View.VISIBLE);
                        tipsView.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Connected: picks the share path by shareType, then finishes this screen in every
                // branch.
                case 2:
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }

                    if ("SHARE_TYPE_VIDEO".equals(shareType)) {
                        shareVideo(imagePaths.get(0));
                    } else if ("SHARE_TYPE_PHOTO".equals(shareType)) {
                        sharePhotos(imagePaths);
                    } else {
                        Intent intent = new Intent(WiFiActionForWeiShiActivity.this, ShareToWeiShiGuidanceActivity.class);
                        startActivity(intent);
                    }
                    finish();

                    break;
                // Connection failed or timed out: only the spinner is removed, leaving the list up
                // for another attempt.
                case 3:
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * One listener instance is shared by both share methods and onActivityResult, so every
     * callback ends in the same log output.
     */
    ShareListener shareListener = new ShareListener();

    /**
     * Builds a bundle holding one local video path and queues the publish call on the handler;
     * since this runs inside message 2, the call executes after finish() has been called in that
     * same pass.
     */
    private void shareVideo(final String videoPath) {
        tauthClient = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        shareBundle = new Bundle();

        shareBundle.putInt("req_type", 4); // 如果要分享图片,则值为3
        shareBundle.putString("summary", "说说正文");
        shareBundle.putString("videoPath", videoPath);

        handler.post(new Runnable() {
            @Override
            public void run() {
                tauthClient.publishToQzone(WiFiActionForWeiShiActivity.this, shareBundle,
                        shareListener);
            }
        });
    }

    /**
     * Records the chosen row's SSID and security code, starts the background connect thread, then
     * shows a non-cancelable spinner that only message 2, message 3 or onStop dismisses.
     */
    private void connectWifi(String password, int positon) {
        ssid = scanResults.get(positon).SSID;
        this.password = password;
        // For example, capabilities "[WPA2-PSK-CCMP][ESS]" contain "WPA", so the code is 8.
        securityType = getSecurityType(scanResults.get(positon));
        connectNetwork(ssid, this.password, securityType);
        connectingDialog = new ProgressDialog(this);
        connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectingDialog.setMessage(getString(R.string.connecting_now));
        connectingDialog.setCancelable(false);
        connectingDialog.show();
    }

    /**
     * Same flow as shareVideo, but the bundle carries the whole path list under the image key with
     * request type 3.
     */
    private void sharePhotos(final ArrayList<String> imgPathList){
        tauthClient = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        shareBundle = new Bundle();

        shareBundle.putInt("req_type", 3); // 如果要分享图片,则值为3
        shareBundle.putString("summary", "说说正文");
        shareBundle.putStringArrayList("imageUrl", imgPathList);

        handler.post(new Runnable() {
            @Override
            public void run() {
                tauthClient.publishToQzone(WiFiActionForWeiShiActivity.this, shareBundle,
                        shareListener);
            }
        });
    }

    /**
     * Uses the per-type NetworkInfo for Wi-Fi and is true only when that interface reports an
     * established connection.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo.isConnected();
    }


    /**
     * Must run after setContentView and before scanWifi, because message 1 uses wifiList, tipsView
     * and watermarkLayout.
     */
    private void initViews() {
        wifiList = (ListView) findViewById(R.id.wifi_list);
        titleView = (TextView) findViewById(R.id.activity_title);
        titleView.setText(R.string.search_devices_wifi);
        addButton = (ImageButton) findViewById(R.id.eidt_all_add_devices);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.img_left_quan);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        watermarkLayout = (RelativeLayout) findViewById(R.id.watermark_layout);
        fourGView = (TextView) findViewById(R.id.wifi_content_4g);
        fourGView.setOnClickListener(this);
        tipsView = (TextView) findViewById(R.id.wifi_tips);
    }

    /**
     * Maps the scan capabilities text to the codes createConfiguration understands. WEP is checked
     * first, so text containing both yields 7; text with neither, such as "[ESS]", yields 6, the
     * open case.
     */
    public static int getSecurityType(ScanResult scanResult) {
        if (scanResult.capabilities.contains("WEP")) {
            return 7;
        } else if (scanResult.capabilities.contains("WPA")) {
            return 8;
        }
        return 6;
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_left_quan:
                finish();
                break;
            case R.id.eidt_all_add_devices:
                scanWifi();
                break;
            // The mobile-data label turns Wi-Fi off and empties the list, then reuses message 1 so
            // the empty watermark appears.
            case R.id.wifi_content_4g:
                // The manager is normally set by the scan thread; it is fetched here if that
                // thread has not yet done so.
                if (null == wifiManager) {
                    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
                wifiManager.setWifiEnabled(false);
                scanResults.clear();
                handler.obtainMessage(1).sendToTarget();
                break;
        }

    }

    /**
     * Shows a blocking spinner, then on a worker thread enables Wi-Fi, requests a scan and waits
     * for results before posting message 1; that message or onStop dismisses the spinner.
     */
    public void scanWifi() {
        scanDialog = new ProgressDialog(this);
        scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        scanDialog.setMessage(getString(R.string.scan_wifi));
        scanDialog.setCancelable(false);
        scanDialog.show();
        new Thread(new Runnable() {
            public void run() {
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                wifiManager.startScan();
                try {
                    // A first fixed wait gives the scan time to produce results before the first
                    // read.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Up to five more one-second polls while the list is empty; setting times to -1
                // ends the loop once results appear. Worst case is 1.5 s plus 5 × 1 s, about 6.5
                // s, before message 1 is sent with nothing found.
                int times = 5;
                if (null != scanResults) {
                    scanResults.clear();
                }
                scanResults = wifiManager.getScanResults();
                while (scanResults.size() < 1 && times > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    scanResults = wifiManager.getScanResults();
                    if (scanResults.size() < 1) {
                        times--;
                    } else {
                        times = -1;
                    }
                }
                if (isWifiConnected(WiFiActionForWeiShiActivity.this)) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // getSSID returns a UTF-8 name wrapped in double quotes, and that quoted form
                    // is what reaches the adapter.
                    currentSsid = wifiInfo.getSSID();
                } else {
                    currentSsid = "";
                }
                // Removes in place each entry whose SSID matchesRule accepts. index only advances
                // when nothing was removed, because removal shifts the next entry into the same
                // slot; with [A, B, C] where A and B match, index stays 0 twice and the list ends
                // as [C].
                int index = 0;
                while (index < scanResults.size()) {
                    if (GlobalApp.getInstance().matchesRule(WiFiActionForWeiShiActivity.this, scanResults.get(index).SSID)) {
                        scanResults.remove(index);
                    } else {
                        index++;
                    }
                }

                // Sorting happens before display, so list positions and the indexes onItemClick
                // uses both follow the comparator's order.
                WifiSignalComparator comparator = new WifiSignalComparator();
                Collections.sort(scanResults, comparator);
                handler.obtainMessage(1).sendToTarget();
            }
        }).start();
    }

    /**
     * Prefills the field with a password stored earlier under this SSID by connectNetwork. It
     * proceeds to connectWifi only when the field is non-empty; otherwise a toast is shown and the
     * dialog stays open.
     */
    public void showPasswordDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.import_password);
        RelativeLayout inputLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.input_password, null);
        final EditText passwordInput = (EditText) inputLayout.findViewById(R.id.password);
        String storedPassword = PreferencesUtils.getValue(this, scanResults.get(position).SSID, "");
        if (!TextUtils.isEmpty(storedPassword)) {
            passwordInput.setText(storedPassword);
        }
        builder.setView(inputLayout);
        inputLayout.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before the dialog closes, using the input field's window
                // token.
                InputMethodManager imm = (InputMethodManager) globalApp.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                String pass = passwordInput.getText().toString();
                if (pass == null || pass.length() == 0) {
                    Toast.makeText(WiFiActionForWeiShiActivity.this, R.string.wifi_password_null, Toast.LENGTH_SHORT).show();
                } else {
                    passwordDialog.dismiss();
                    connectWifi(pass, position);
                }
            }
        });
        inputLayout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.dismiss();
            }
        });
        // The field is assigned before show, so the button handlers above, which run later, find
        // it set.
        passwordDialog = builder.create();
        passwordDialog.show();
    }

    /**
     * On a worker thread, registers and enables a configuration, then polls every two seconds, up
     * to ten times (about 20 s), until the connected SSID equals the quoted configured SSID.
     * Message 2 is sent only when both enabling and the poll succeed; otherwise message 3 is sent.
     */
    public void connectNetwork(final String ssid, final String password, final int securityType) {
        new Thread() {
            public void run() {
                boolean enableNetworkResult = false;
                boolean success = false;
                WifiManager wifiManager = (WifiManager) globalApp.getCurrentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiConfiguration wifiConfiguration = createConfiguration(ssid, password, securityType);
                int networkId = wifiManager.addNetwork(wifiConfiguration);
                // addNetwork returns -1 when the configuration is refused; the fallback then adds
                // a bare PSK configuration and searches the saved networks for one with the same
                // quoted SSID to enable instead.
                if (networkId != -1) {
                    enableNetworkResult = wifiManager.enableNetwork(networkId, true);
                } else {
                    WifiConfiguration tempConfig = new WifiConfiguration();
                    tempConfig.SSID = "\"" + ssid + "\"";
                    tempConfig.preSharedKey = "\"" + password + "\"";
                    wifiManager.addNetwork(tempConfig);
                    List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
                    if (existingConfigs != null && existingConfigs.size() > 0) {
                        for (WifiConfiguration existingConfig : existingConfigs) {
                            if (existingConfig.SSID == null) {
                                continue;
                            } else if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                                enableNetworkResult = wifiManager.enableNetwork(existingConfig.networkId, true);
                                break;
                            }
                        }
                    }
                }
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                for (int i = 0; i < 10; i++) {
                    try {
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Both sides are quoted: a network named Cam is configured as "\"Cam\"", and
                    // getSSID also reports "\"Cam\"" when connected to it, so the two match.
                    if (!mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()
                            || !wifiConfiguration.SSID.equals(wifiManager.getConnectionInfo().getSSID())) {
                        continue;
                    } else {
                        // The password is stored under the plain SSID, the key showPasswordDialog
                        // later reads; open networks store an empty string.
                        if (!TextUtils.isEmpty(wifiConfiguration.SSID)) {
                            PreferencesUtils.saveValue(WiFiActionForWeiShiActivity.this, ssid, password);
                        }
                        success = true;
                        break;
                    }
                }
                // A connection seen by the poll still counts as a failure if enableNetwork
                // returned false.
                if (enableNetworkResult && success) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Clears every bitset first so only the flags chosen for the code remain. Code 6 gives an open
     * network, 7 a WEP key in slot 0 with shared-key auth, and 8 a WPA pre-shared key with TKIP
     * and CCMP ciphers; any other code sets only the SSID. SSID and keys are wrapped in double
     * quotes, the form the platform reads as text rather than hex.
     */
    public static WifiConfiguration createConfiguration(String SSID, String Password, int currentSecurityType) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.SSID = "\"" + SSID + "\"";
        if (currentSecurityType == 6) {
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (currentSecurityType == 7) {
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.wepKeys[0] = "\"" + Password + "\"";
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        if (currentSecurityType == 8) {
            wifiConfiguration.preSharedKey = "\"" + Password + "\"";
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        }
        return wifiConfiguration;
    }

    /**
     * Forwards every result to the SDK with shareListener; for request 10100 with one of the three
     * listed result codes, the data is also passed to handleResultData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);

        if(requestCode == 10100 && (resultCode == 10103 ||
                resultCode == 10104 || resultCode == 11103)){
                Tencent.handleResultData(data, shareListener);
        }
    }

    /**
     * Registers this screen as the current activity and with ExitApp, and sets globalApp before
     * scanWifi, because the handler and connect thread read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amba_weishi_wifi_activity_layout);
        // From Lollipop on, content is laid out behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        GlobalApp.getInstance().setAppContext(getApplicationContext());
        GlobalApp.getInstance().setCurrentActivity(this);
        ExitApp.getInstance().addActivity(this);

        String imgPath = getIntent().getStringExtra("path");
        shareType = getIntent().getStringExtra("shareType");
        imagePaths.add(imgPath);

        globalApp = GlobalApp.getInstance();
        initViews();
        scanWifi();

        Intent intent = new Intent();
        intent.setAction("action_close_activities_to_share");
        sendBroadcast(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A row needs a password when capabilities is null, or is neither empty nor exactly
        // "[ESS]". For example, "[WPA2-PSK-CCMP][ESS]" asks for one, while "[ESS]" connects at
        // once with an empty password.
        boolean needPass = scanResults.get(position).capabilities == null || (!scanResults.get(position).capabilities.equals("") && !scanResults.get(position).capabilities.equals("[ESS]")) ? true
                : false;
        if (needPass) {
            showPasswordDialog(position);
        } else {
            connectWifi("", position);
        }
    }

    /**
     * Dismisses any spinner still showing so it does not outlive the visible screen; the worker
     * threads keep running and may still post messages.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (connectingDialog != null && connectingDialog.isShowing()){
            connectingDialog.dismiss();
        }
        if (scanDialog != null && scanDialog.isShowing()){
            scanDialog.dismiss();
        }
    }

    /**
     * Receives cancel, error and completion callbacks from the Tencent SDK and only prints a line
     * for each, leaving the screen unchanged.
     */
    class ShareListener implements IUiListener{

        @Override
        public void onCancel() {
            System.out.println(">>>#分享取消");

        }

        @Override
        public void onError(UiError error) {
            System.out.println(">>>#分享失败");

        }

        @Override
        public void onComplete(Object result) {
            System.out.println(">>>#分享成功");
        }

    }
}

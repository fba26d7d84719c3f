/*
 * Drives the devices screen: it works out which camera the phone is joined to over Wi-Fi, and when
 * the connect button is pressed it either connects to that camera or walks the user through
 * location checks to the Wi-Fi list. onCreateView creates wifiHelper, fetches SSID rules from a
 * server into AppDatabase and registers the receiver. wifiHelper must exist before onStart,
 * because onStart and Wi-Fi broadcasts call loadCurrentDevice, which sets currentDevice from a
 * saved device or a matching rule. Connection work runs on background threads and reports back
 * through handler message codes, which close the progress dialogs and show toasts. The handler
 * also edits the devices list through position and count messages.
 */
package com.dravivia.icam.sportdv.app.frag;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.activity.DvPhotoActivity;
import com.dravivia.icam.sportdv.app.activity.WIFIListActivity;
import com.dravivia.icam.sportdv.app.common.WifiCameraConnector;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.DeviceInfo;
import com.dravivia.icam.sportdv.app.database.FilterInfo;
import com.dravivia.icam.sportdv.app.common.ExitApp;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.fuction.NetworkChecker;
import com.dravivia.icam.sportdv.app.util.permission.runtime.check.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DevicesFragment extends Fragment implements View.OnClickListener {
    /**
     * Filled from getActivity in initViews unless already set; every dialog, toast, database
     * lookup and connector call below uses it.
     */
    private Context context;
    private ImageView devicePicture;
    private RelativeLayout topLayout;
    private TextView connectButton;
    private RelativeLayout connectLayout;
    private WifiCameraConnector connector;
    /**
     * Null means no known camera on the current network; onClick uses this to choose between
     * connecting and the permission flow.
     */
    private DeviceInfo currentDevice;
    /**
     * Filled by message 26 in reverse database order and shrunk by message 21.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList();
    /**
     * Created in onCreateView; loadCurrentDevice and message 20 dereference it, so they must not
     * run before the view is created.
     */
    private NetworkChecker wifiHelper;
    /**
     * Replaced by each connect click and dismissed by handler messages 0, 1 and 3; it cannot be
     * cancelled by the user, so those messages are its only way to close.
     */
    private Dialog connectingDialog;
    Dialog confirmDialog;
    private Dialog loadingDialog;
    /**
     * Built without a Looper, so it binds to the looper of the thread that constructs the
     * fragment; the connector and the worker in connectToDevice post here so dialog and toast work
     * runs on that thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj carries an Integer position. An in-range position deletes that device,
                // and it leaves the list only if the database reports success. An out-of-range one
                // (for example 3 with three devices) opens the Wi-Fi permission flow instead.
                case 21:
                    int position = ((Integer) msg.obj).intValue();
                    if (position < DevicesFragment.this.devices.size()) {
                        DeviceInfo device = DevicesFragment.this.devices.get(position);
                        AppDatabase db = new AppDatabase();
                        // The second argument is true only for a device whose sync flag is
                        // HASSYNCFALSE.
                        if (db.removeDevice(device, device.getHasSYNC() == DeviceInfo.HASSYNCFALSE)) {
                            DevicesFragment.this.devices.remove(device);
                        }
                    } else {
                        DevicesFragment.this.checkWifiPermissions();
                    }
                    break;
                // When the current SSID matches a rule, the helper is pointed back at its saved
                // SSID and told to apply it. The handler's thread then blocks for 1500 ms before
                // msg.obj is read as a String.
                case 20:
                    if (GlobalApp.getInstance().matchesRule(DevicesFragment.this.context, DevicesFragment.this.wifiHelper.getCurrentSsid())) {
                        DevicesFragment.this.wifiHelper.setCurrentSsid(DevicesFragment.this.wifiHelper.getSavedSsid());
                        DevicesFragment.this.wifiHelper.applySsid();
                    }
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String result = (String) msg.obj;
                    break;
                // Failure code: connectToDevice passes 1 to the connector as its fail code and
                // also sends 1 itself when the SSID matches no rule or the worker throws.
                case 1:
                    if (DevicesFragment.this.connectingDialog != null) {
                        DevicesFragment.this.connectingDialog.dismiss();
                    }
                    DevicesFragment.this.showOpenWifiToast();
                    break;
                case 24:
                    DevicesFragment.this.checkWifiPermissions();
                    break;
                // Success code given to the connector through setSuccessWhat(0); it dismisses only
                // a dialog that is still showing.
                case 0:
                    if (DevicesFragment.this.connectingDialog != null && DevicesFragment.this.connectingDialog.isShowing()) {
                        DevicesFragment.this.connectingDialog.dismiss();
                    }
                    break;
                // Closes the progress dialog like code 1 but shows the toast directly.
                case 3:
                    if (DevicesFragment.this.connectingDialog != null) {
                        DevicesFragment.this.connectingDialog.dismiss();
                    }
                    Toast.makeText(DevicesFragment.this.context, R.string.no_connect_openwifi, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Log.d("AppStartAppStart", "CONNECT_RETRY");
                    break;

                // 101 and 102 pair up to show and hide a blocking loading dialog; each 101 builds
                // a new dialog, so only the latest one can be dismissed by 102.
                case 101:
                    DevicesFragment.this.loadingDialog = new Dialog(DevicesFragment.this.context, R.style.amba_download_dialog);
                    View downloadView = LayoutInflater.from(DevicesFragment.this.context).inflate(R.layout.amba_processing_dialog, null);
                    TextView titleTV = (TextView) downloadView.findViewById(R.id.amba_processing_tv);
                    titleTV.setText(R.string.now_showing);
                    DevicesFragment.this.loadingDialog.setContentView(downloadView);

                    DevicesFragment.this.loadingDialog.setCanceledOnTouchOutside(false);
                    DevicesFragment.this.loadingDialog.setCancelable(false);
                    DevicesFragment.this.loadingDialog.show();
                    break;
                case 102:
                    // The null check lets a 102 that arrives before any 101 do nothing.
                    if (DevicesFragment.this.loadingDialog != null)
                        DevicesFragment.this.loadingDialog.dismiss();
                    break;

                case 26:
                    // The count in msg.obj is unboxed but not used further; the list is loaded
                    // only when it is still empty, so repeated 26 messages do not duplicate
                    // entries.
                    int deviceCount = ((Integer) msg.obj).intValue();
                    if (DevicesFragment.this.devices.size() == 0) {
                        AppDatabase database = new AppDatabase();
                        List<DeviceInfo> temp = database.getDevicesByUser(GlobalApp.getInstance().loginName);
                        // A null result from the database is treated as no devices.
                        if (temp == null)
                            temp = new ArrayList();
                        DevicesFragment.this.devices.clear();


                        // Copies from last to first, so a database order of A, B, C ends up as C,
                        // B, A.
                        for (int i = temp.size() - 1; i >= 0; i--)
                            DevicesFragment.this.devices.add(temp.get(i));
                    }
                    break;
            }
        }
    };
    /**
     * Registered on the activity in onCreateView and unregistered in onDestroyView, so each view
     * creation pairs with exactly one removal.
     */
    NetworkConnectChangedReceiver networkReceiver = new NetworkConnectChangedReceiver();

    /**
     * Sends a pooled message carrying only the what code; the worker thread in connectToDevice
     * uses it to reach the handler.
     */
    private void sendHandlerMessage(int msgID) {
        this.handler.obtainMessage(msgID).sendToTarget();
    }

    /**
     * Debug-mode connect: it builds a type 1 device from GlobalApp's default SSID and password and
     * skips the rule check. Unlike connectToDevice, it does not set success or fail codes on the
     * connector.
     */
    private void connectDevice(Handler connhandler) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceType(0x01);
        device.setDeviceSSID(GlobalApp.defaultSsid);
        device.setDevicePWD(GlobalApp.defaultPassword);

        // This local shadows the connector field, so the field keeps whatever connectToDevice last
        // stored.
        WifiCameraConnector connector = WifiCameraConnector.getInstance(this.context);
        connector.setAutoStart(true);
        connector.setHandler(connhandler);
        connector.connect(device);
    }

    /**
     * The context fallback keeps a context that was set earlier. Only the rellay_devices_connect
     * view gets this fragment as its click listener here.
     */
    private void initViews(View view) {
        if (this.context == null) {
            this.context = getActivity();
        }
        devicePicture = view.findViewById(R.id.devices_pictrue);
        connectButton = view.findViewById(R.id.rellay_devices_connect);
        connectButton.setOnClickListener(this);
        connectLayout = view.findViewById(R.id.devices_connect_layout);
        topLayout = view.findViewById(R.id.connect_top_relativelayout);
    }

    /**
     * Runs on a new thread. The device SSID must match a server rule before the connector is used;
     * any other SSID, or any exception, ends as message 1 so the dialog opened by onClick is
     * closed.
     */
    private void connectToDevice(final DeviceInfo device) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String deviceSSID = device.getDeviceSSID();
                    if (GlobalApp.getInstance().matchesRule(DevicesFragment.this.context, deviceSSID)) {
                        DevicesFragment.this.connector = WifiCameraConnector.getInstance(DevicesFragment.this.context);
                        DevicesFragment.this.connector.setHandler(DevicesFragment.this.handler);
                        // Success and failure are mapped to handler codes 0 and 1, which are the
                        // cases that dismiss connectingDialog.
                        DevicesFragment.this.connector.setSuccessWhat(0);
                        DevicesFragment.this.connector.setFailWhat(1);
                        DevicesFragment.this.connector.setAutoStart(true);
                        DevicesFragment.this.connector.connect(device);
                    } else {
                        DevicesFragment.this.sendHandlerMessage(1);
                    }
                } catch (Exception e) {
                    DevicesFragment.this.sendHandlerMessage(1);
                }
            }
        }).start();
    }

    /**
     * Resolves currentDevice in three ways: a device saved under the current SSID, a device built
     * on the fly from a matching rule, or null with the connect layout.
     */
    private void loadCurrentDevice() {
        AppDatabase db = new AppDatabase();
        String currentSSID = this.wifiHelper.getCurrentSsid();

        int securityType = this.wifiHelper.getSecurityType();
        // No SSID or a security type of 0 is treated as not joined, and the SSID is forced to the
        // empty string before lookup.
        if (TextUtils.isEmpty(currentSSID) || securityType == 0) {
            currentSSID = "";
        }

        // Wi-Fi SSIDs can be reported wrapped in double quotes, so "\"Cam1\"" becomes Cam1;
        // replace removes every quote character, not just the outer pair.
        if (currentSSID.startsWith("\"")) {
            currentSSID = currentSSID.replace("\"", "");
        }
        Log.d(">>>TAG", currentSSID);
        String deviceName;
        List<DeviceInfo> currentDevices = db.getDevicesBySsid(currentSSID);
        int deviceType;
        // When several saved devices share the SSID, the first one returned wins.
        if (currentDevices != null && currentDevices.size() > 0) {
            this.currentDevice = currentDevices.get(0);

            deviceName = this.currentDevice.getmProductModelName();
            if (TextUtils.isEmpty(deviceName)) {
                this.currentDevice.getDeviceSSID();
            }

            showDeviceLayout();
        } else {
            // With no rules stored locally, which can happen before fetchDeviceRules has saved
            // any, no unsaved camera can be recognised.
            List<FilterInfo> rules = db.getRules();
            if (rules != null && rules.size() > 0) {
                boolean result = GlobalApp.getInstance().matchesRule(this.context, currentSSID);
                String key = "1234567890";
                if (result) {
                    Log.d(">>>TAG,isEKENDevices", "true");
                    // The device built here exists only in memory: it takes the fixed key as
                    // password and security value 6, a blank user name when not logged in, and is
                    // flagged as neither synced nor deleted.
                    DeviceInfo device = new DeviceInfo();
                    device.setDeviceSSID(currentSSID);
                    device.setDevicePWD(key);
                    device.setSEC(6);

                    String loginName = GlobalApp.getInstance().loginName;
                    device.setUserName(TextUtils.isEmpty(loginName) ? "" : loginName);
                    device.setHasSYNC(DeviceInfo.HASSYNCFALSE);
                    device.setHasDelete(DeviceInfo.HASDELETEFALSE);
                    FilterInfo filterInfo = GlobalApp.getInstance().findRuleForSsid(currentSSID);
                    if (filterInfo != null) {
                        deviceName = filterInfo.getmName();
                        if (deviceName == null || deviceName.equals("")) {
                            // The rule's name is preferred and its type name is the fallback. The
                            // type is stored as a string, so "2" parses to 2, while a non-numeric
                            // type would throw NumberFormatException out of this method.
                            deviceName = GlobalApp.getInstance().getDeviceTypeName(Integer.parseInt(filterInfo.getmType()));
                        }
                        deviceType = Integer.parseInt(filterInfo.getmType());
                    } else {
                        // An SSID that passed matchesRule but has no rule found by findRuleForSsid
                        // gets the unknown label and type -1.
                        deviceName = this.context.getString(R.string.devies_type_unkown);
                        deviceType = -1;
                    }
                    device.setDeviceType(deviceType);
                    device.setDeviceName(deviceName);
                    this.currentDevice = device;
                    showDeviceLayout();
                    return;
                }
                // Rules exist but none match this SSID.
                this.currentDevice = null;

                showConnectLayout();
                return;
            }
            this.currentDevice = null;

            showConnectLayout();
        }
    }

    /**
     * Listens for Wi-Fi on/off changes, Wi-Fi connection changes and the Wi-Fi list's own
     * connected broadcast. It is registered on the activity, so onDestroyView must unregister it
     * there.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction(WIFIListActivity.ACTION_WIFI_CONNECTED);
        getActivity().registerReceiver(this.networkReceiver, filter);
    }

    public void showConnectLayout() {
        connectLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 点击连接 -》无权限选择
     */
    public void showConfirmDialog(final int action, String tips) {
        // action selects what the confirm button does: 1 opens location settings, 2 requests both
        // location permissions with request code 10, and 3 opens the app's settings page; any
        // other value only closes the dialog. Back press cannot close it; each call replaces the
        // confirmDialog field.
        confirmDialog = new Dialog(context, R.style.amba_download_dialog);
        confirmDialog.setCancelable(false);

        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_before_delete, null);
        confirmDialog.setContentView(dialogView);

        TextView textView = (TextView) dialogView.findViewById(R.id.amba_weishi_download_title);
        textView.setText(tips);

        TextView confirmButton = (TextView) dialogView.findViewById(R.id.confirm_btn);
        confirmButton.setText(R.string.ws_format_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (action) {
                    case 1:
                        openLocationSettings();
                        break;
                    case 2:
                        // Code 10 is the one onRequestPermissionsResult handles.
                        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                        requestPermissions(perms, 10);
                        break;
                    case 3:
                        GlobalApp.openAppSettings(context);
                        break;
                    default:
                        break;
                }
                confirmDialog.dismiss();
            }
        });

        //cancel
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel_btn);
        cancelButton.setText(R.string.ws_format_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    public void showDeviceLayout() {
        connectLayout.setVisibility(View.VISIBLE);
    }
    /**
     * WIFI is off, 弹土司
     */
    public void showOpenWifiToast() {
        Toast.makeText(context, R.string.no_connect_openwifi, Toast.LENGTH_SHORT).show();
    }


    /**
     * From Android 6 on, Wi-Fi scanning needs location. The checks run in this order: location
     * services off gives dialog 1, fine location granted opens the list, a rationale due gives
     * dialog 2, and otherwise the permissions are requested. Older versions open the list
     * directly.
     */
    public void checkWifiPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!GlobalApp.getInstance().isGpsEnabled(this.context)) {
                showConfirmDialog(1, context.getResources().getString(R.string.open_wifi_Permission));
            } else if (PermissionUtils.hasPermissions(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Intent wifiListIntent = new Intent(this.context, WIFIListActivity.class);
                startActivity(wifiListIntent);
            } else if (PermissionUtils.shouldShowPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showConfirmDialog(2, context.getResources().getString(R.string.need_acces_fine_location));
            } else {
                String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(perms, 10);
            }
        } else {
            Intent wifiListIntent = new Intent(this.context, WIFIListActivity.class);
            startActivity(wifiListIntent);
        }
    }

    /**
     * Posts a JSON request as the form field data and, on a resultCode of "200", replaces the
     * stored rules with the content array. Errors and cancellation leave the stored rules as they
     * were.
     */
    public void fetchDeviceRules() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("c", "device");
            jsonObject.put("m", "get_rule_info");
            jsonObject.put("channelId", 1000);
            jsonObject.put("v", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams("https://api.example/");
        params.addBodyParameter("data", jsonObject.toString().trim());

        x.http().post(params, new Callback.CommonCallback<String>() {
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // org.json's getString turns a numeric 200 into "200" as well, so either form
                    // passes this check.
                    if (jsonObject.getString("resultCode").equals("200")) {
                        List<FilterInfo> rules = new ArrayList();
                        JSONArray array = jsonObject.getJSONArray("content");
                        for (int i = 0; i < array.length(); i++) {
                            FilterInfo item = new FilterInfo();
                            JSONObject objItem = array.getJSONObject(i);
                            // Numeric fields are stored as strings, so type 2 becomes "2";
                            // loadCurrentDevice parses it back.
                            item.setmType(objItem.getInt("type") + "");
                            item.setmRule(objItem.getString("rule"));
                            item.setIsHide(objItem.getInt("is_hide") + "");
                            item.setmName(objItem.getString("name"));
                            item.setIs_edit(objItem.getInt("is_edit") + "");
                            rules.add(item);
                        }
                        // Saving happens only after every entry has parsed, so one malformed entry
                        // throws into the catch and discards the whole batch.
                        new AppDatabase().saveRules(rules);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) {
                }
            }

            public void onCancelled(Callback.CancelledException cex) {
            }

            public void onFinished() {
            }
        });
    }

    /**
     * Opens the system location source page; checkWifiPermissions is called again only on the next
     * click.
     */
    public void openLocationSettings() {
        // 隐式意图
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }


    /**
     * Both connect ids run the same three branches. Debug mode connects with defaults regardless
     * of currentDevice; otherwise a null currentDevice starts the permission flow, and a known one
     * is connected with a blocking progress dialog.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.devices_connect:
                if (GlobalApp.debugMode) {
                    new Thread() {
                        public void run() {
                            DevicesFragment.this.connectDevice(DevicesFragment.this.handler);
                        }
                    }.start();
                    // The dialog is assigned on the same thread that processes handler messages,
                    // so a quick result from the worker is handled only after this method returns
                    // and the dialog exists.
                    this.connectingDialog = new Dialog(this.context, R.style.amba_download_dialog);
                    View view = LayoutInflater.from(this.context).inflate(R.layout.amba_processing_dialog, null);
                    this.connectingDialog.setContentView(view);

                    this.connectingDialog.setCanceledOnTouchOutside(false);
                    this.connectingDialog.setCancelable(false);
                    this.connectingDialog.show();
                } else if (this.currentDevice == null) {
                    checkWifiPermissions();
                } else {
                    // The connection starts before the dialog is built, which is fine because
                    // failure message 1 cannot be handled until this click handler has finished.
                    connectToDevice(this.currentDevice);
                    this.connectingDialog = new Dialog(this.context, R.style.amba_download_dialog);
                    View view = LayoutInflater.from(this.context).inflate(R.layout.amba_processing_dialog, null);
                    TextView title = (TextView)view.findViewById(R.id.amba_processing_tv);
                    title.setText(context.getString(R.string.connecting_now));
                    this.connectingDialog.setContentView(view);

                    this.connectingDialog.setCanceledOnTouchOutside(false);
                    this.connectingDialog.setCancelable(false);
                    this.connectingDialog.show();
                }
                return;
            // Opens the photo activity.
            case R.id.img_left_quan:
                startActivity(new Intent(context, DvPhotoActivity.class));
                break;
            case R.id.rellay_devices_connect:
                if (GlobalApp.debugMode) {
                    new Thread() {
                        public void run() {
                            DevicesFragment.this.connectDevice(DevicesFragment.this.handler);
                        }
                    }.start();
                    this.connectingDialog = new Dialog(this.context, R.style.amba_download_dialog);
                    View view = LayoutInflater.from(this.context).inflate(R.layout.amba_processing_dialog, null);
                    TextView title = (TextView) view.findViewById(R.id.amba_processing_tv);
                    title.setText(R.string.action_processing);
                    this.connectingDialog.setContentView(view);

                    this.connectingDialog.setCanceledOnTouchOutside(false);
                    this.connectingDialog.setCancelable(false);
                    this.connectingDialog.show();
                } else if (this.currentDevice == null) {
                    checkWifiPermissions();
                } else {
                    connectToDevice(this.currentDevice);
                    this.connectingDialog = new Dialog(this.context, R.style.amba_download_dialog);
                    View view = LayoutInflater.from(this.context).inflate(R.layout.amba_processing_dialog, null);
                    TextView title = (TextView) view.findViewById(R.id.amba_processing_tv);
                    title.setText(context.getString(R.string.connecting_now));
                    this.connectingDialog.setContentView(view);

                    this.connectingDialog.setCanceledOnTouchOutside(false);
                    this.connectingDialog.setCancelable(false);
                    this.connectingDialog.show();
                }
                break;
        }
    }

    /**
     * initViews runs first so context is set before GlobalApp receives it. The rule fetch is
     * asynchronous, so the first loadCurrentDevice in onStart may see only rules saved earlier.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devicesfragment, container, false);

        initViews(view);
        GlobalApp.getInstance().setAppContext(this.context);
        GlobalApp.getInstance().setCurrentActivity(getActivity());
        ExitApp.getInstance().addActivity(getActivity());

        wifiHelper = new NetworkChecker();
        fetchDeviceRules();
        registerReceivers();

        return view;
    }


    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Unregisters on the activity that registered it, matching the registration in onCreateView.
     */
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unregisterReceiver(this.networkReceiver);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 通过权限申请 -》 wifi列表
        if (requestCode == 10) {
            // Only the first result is read, which is fine location since both request paths list
            // it first. An empty array, as on a cancelled request, counts as denied and leads to
            // dialog 3 for the app settings.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent wifiListIntent = new Intent(this.context, WIFIListActivity.class);
                startActivity(wifiListIntent);
            } else {
                showConfirmDialog(3, context.getResources().getString(R.string.get_permission_by_settings));
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Re-resolves the device each time the fragment becomes visible, since the network may have
     * changed while it was hidden.
     */
    public void onStart() {
        super.onStart();
        loadCurrentDevice();
    }


    public void onStop() {
        super.onStop();
    }

    /**
     * Inner class so it can update currentDevice and the layout of the fragment that registered
     * it.
     */
    public class NetworkConnectChangedReceiver extends BroadcastReceiver {
        /**
         * Returns a label for mobile or Wi-Fi types and an empty string for any other type.
         */
        private String getNetworkName(int netType) {
            String netName = "";
            if (netType == ConnectivityManager.TYPE_MOBILE) {
                netName = "3G网络数据";
            } else if (netType == ConnectivityManager.TYPE_WIFI) {
                netName = "WIFI网络";
            }
            return netName;
        }

        public void onReceive(Context context, Intent intent) {
            int wifiState;
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                // The state defaults to 0 when the extra is missing and is only logged.
                wifiState = intent.getIntExtra("wifi_state", 0);
                Log.e(">>>TAG", "wifiState:" + wifiState);
                switch (wifiState) {
                    default:
                        break;
                }
            }

            if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                Parcelable parcelableExtra = intent.getParcelableExtra("networkInfo");
                if (parcelableExtra != null) {
                    // A connected state re-resolves the camera; any other state clears
                    // currentDevice so the next click goes through the permission flow.
                    boolean isConnected = ((NetworkInfo) parcelableExtra).getState() == NetworkInfo.State.CONNECTED;
                    Log.e(">>>TAG", "isConnected:" + isConnected);
                    if (isConnected) {
                        DevicesFragment.this.loadCurrentDevice();
                    } else {
                        DevicesFragment.this.currentDevice = null;
                        DevicesFragment.this.showConnectLayout();
                    }
                }
            }
            // The Wi-Fi list broadcasts this after joining a network, so the fragment picks up the
            // new camera without waiting for onStart.
            if (WIFIListActivity.ACTION_WIFI_CONNECTED.equals(intent.getAction())) {
                DevicesFragment.this.loadCurrentDevice();
            }
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (networkInfo != null) {
                    // A connected, available Wi-Fi or mobile network is logged as connected and
                    // returns; other connected types return silently, and anything else is logged
                    // as disconnected.
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            Log.i("TAG", getNetworkName(networkInfo.getType()) + "连上");
                            return;
                        }
                        return;
                    }
                    Log.i("TAG", getNetworkName(networkInfo.getType()) + "断开");
                }
            }
        }
    }
}

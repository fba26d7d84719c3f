/*
 * Lists nearby camera Wi-Fi networks, connects the phone to the chosen one, then hands the camera
 * to WifiCameraConnector. scanWifi runs on a worker thread. It enables Wi-Fi, scans and keeps the
 * SSIDs that contain CAMERA_SSID_FILTER. It then posts message 5 to rescan or 3 to show the list.
 * A tap first tries a fixed default password, but an SSID that failed before and whose security
 * type is not 6 opens the password dialog instead. Both paths end in connectCamera, and the
 * connector answers with message 1 or 2. The target fields and result lists are written on worker
 * threads and read on the main thread.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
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
import com.dravivia.icam.sportdv.app.adapter.WifiListAdapter;
import com.dravivia.icam.sportdv.app.common.ExitApp;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.common.WifiCameraConnector;
import com.dravivia.icam.sportdv.app.database.DeviceInfo;
import com.dravivia.icam.sportdv.app.database.FilterInfo;
import com.dravivia.icam.sportdv.app.database.WifiSignalComparator;
import com.dravivia.icam.sportdv.app.fuction.NetworkChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WIFIListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView wifiListView;
	private TextView titleView;
	// scaned result lists info of wifi
	private List<ScanResult> failedResults;
	/**
	 * Holds only the filtered camera networks, sorted by signal before display; list positions
	 * from onItemClick and the dialogs index straight into it.
	 */
	private List<ScanResult> cameraResults = new ArrayList<ScanResult>();
	/**
	 * Replaced by the list from getScanResults on each scan.
	 */
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	TextView connectingText;// 连接对话框中的文字
	// current connect wifi name and manager and connect config manager
	private WifiManager wifiManager;
	/**
	 * Passed to the adapter; left empty when Wi-Fi is not connected at scan time.
	 */
	private String currentSsid = "";
	private NetworkChecker wifiConfigManager;
	private ImageButton leftBackButton;
	private RelativeLayout emptyLayout;

	/**
	 * Compared against lower-cased SSIDs as a substring, so it only matches if it is lower case
	 * itself.
	 */
	public static String CAMERA_SSID_FILTER = "icam-midland h9";
	// 重新搜索按钮
	private ImageButton addButton;
	// 扫描对话款
	private Dialog scanDialog;
	// 连接对话框
	private Dialog connectDialog;
	// 密码连接对话框
	private Dialog passwordConnectDialog;
	private GlobalApp globalApp;
	/**
	 * Set before each connect attempt and read later by connectCamera on a worker thread, and by
	 * message 1 to record the connected SSID.
	 */
	private String targetSsid;// 选择连接wifi的ssid和密码和type
	private String targetPassword;
	private int targetSec;

	/**
	 * Broadcast once the camera connection succeeds.
	 */
	public static String ACTION_WIFI_CONNECTED = "ACTION_CAMERA_WIFI_HAS_CONNECTED";
	/**
	 * Decremented on each scan that finds no camera and reset to 3 by message 3, so an empty
	 * search scans at most four times in a row.
	 */
	private int retryCount = 3;// 最大的搜索次数

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifiactivity_layout);
		// From API 21 the layout draws under a transparent status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		GlobalApp.getInstance().setAppContext(getApplicationContext());
		GlobalApp.getInstance().setCurrentActivity(this);
		ExitApp.getInstance().addActivity(this);
		wifiConfigManager = new NetworkChecker();
		globalApp = GlobalApp.getInstance();
		initViews();
		// The dialog can't be cancelled; only message 3 or onStop dismisses it.
		scanDialog = new Dialog(this, R.style.amba_download_dialog);
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		View viewDl = inflaterDl.inflate(R.layout.amba_processing_dialog, null);
		TextView tv = ((TextView) viewDl.findViewById(R.id.amba_processing_tv));
		tv.setText(R.string.scan_wifi);
		scanDialog.setContentView(viewDl);
		scanDialog.setCanceledOnTouchOutside(false);
		scanDialog.setCancelable(false);
		scanDialog.show();

		scanWifi();
	}

	private void initViews() {
		wifiListView = (ListView) findViewById(R.id.wifi_list);
		titleView = (TextView) findViewById(R.id.activity_title);
		titleView.setText(R.string.search_devices_wifi);

		addButton = (ImageButton) findViewById(R.id.eidt_all_add_devices);
		addButton.setImageResource(R.drawable.new_add_add_devices_select);
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(this);

		leftBackButton = (ImageButton) findViewById(R.id.img_left_quan);
		leftBackButton.setVisibility(View.VISIBLE);
		leftBackButton.setOnClickListener(this);

		emptyLayout = (RelativeLayout) findViewById(R.id.watermark_layout);
	}

	// 搜索wifi
	public void scanWifi() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// if wifi is disable ,set wifi enable
				wifiManager = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				// Wi-Fi is switched on in case it is off, and a one-second wait gives the scan
				// time to produce results.
				wifiManager.setWifiEnabled(true);
				wifiManager.startScan();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A fresh list on every scan, so earlier default-password failures are forgotten
				// after a rescan.
				failedResults = new ArrayList<>();
				if (scanResults != null)
					scanResults.clear();
				if (cameraResults != null)
					cameraResults.clear();

				// One read plus up to four more at one-second intervals; -1 ends the loop at the
				// first non-empty read, e.g. empty, empty, results takes two extra waits.
				int forCount = 4;
				scanResults = wifiManager.getScanResults();
				while (scanResults.size() < 1 && forCount > 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					scanResults = wifiManager.getScanResults();
					if (scanResults.size() < 1) {
						forCount--;
					} else {
						forCount = -1;
					}
				}
				// Records the connected SSID so the adapter can mark it in the list.
				if (isWifiConnected(WIFIListActivity.this)) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					currentSsid = wifiInfo.getSSID();
				} else {
					currentSsid = "";
				}
				for (int i = 0; i < scanResults.size(); i++) {
					// Case-insensitive substring match; entries with an empty SSID are skipped.
					if (!TextUtils.isEmpty(scanResults.get(i).SSID)
							&& scanResults.get(i).SSID.toLowerCase().contains(
									CAMERA_SSID_FILTER)) {
						cameraResults.add(scanResults.get(i));
					}
				}
				// With no camera and retries left, message 5 makes the handler start another scan;
				// otherwise the sorted result, possibly empty, is shown by message 3.
				if ((cameraResults != null && cameraResults.size() < 1)
						&& retryCount > 0) {// 没有设备,并且可以重试次数>0,重试下
					messageHandler.sendEmptyMessage(5);
					retryCount--;
				} else {// 有设备或者搜索结束则显示信息
					WifiSignalComparator signalComparator = new WifiSignalComparator();
					// Sorted on this worker thread before message 3 hands the list to the adapter.
					Collections.sort(cameraResults, signalComparator);
					messageHandler.obtainMessage(3).sendToTarget();
				}
			}
		}).start();
	}

	// 显示密码对话框
	public void showPasswordDialog(final int position) {
		// Asks for a password for cameraResults[position]; an empty entry only shows a toast, and
		// since the dialog closes on the button the user must tap the network again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.import_password);
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.input_password, null);
		final EditText passwordInput = (EditText) view
				.findViewById(R.id.password);
		builder.setView(view);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						InputMethodManager imm = (InputMethodManager) globalApp
								.getAppContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								passwordInput.getWindowToken(), 0);
						String connectPsd = passwordInput.getText().toString();
						if (connectPsd == null || connectPsd.length() == 0) {
							Toast.makeText(WIFIListActivity.this,
									R.string.wifi_password_null,
									Toast.LENGTH_SHORT).show();
						} else {
							targetSsid = cameraResults.get(position).SSID;
							targetPassword = connectPsd;
							targetSec = wifiConfigManager.getSecurityType(cameraResults
									.get(position));
							// Unlike the default-password path, there is no isConnected wait here;
							// connectCamera starts at once on a new thread.
							wifiConfigManager.connect(targetSsid, targetPassword,
									targetSec);
							new Thread() {
								@Override
								public void run() {
									connectCamera();
								}
							}.start();
							// The progress dialog stays up until message 2, 4 or 11 or onStop
							// dismisses it, or success finishes the activity.
							passwordConnectDialog = new Dialog(
									WIFIListActivity.this,
									R.style.amba_download_dialog);
							LayoutInflater inflaterDl = LayoutInflater
									.from(WIFIListActivity.this);
							View viewDl = inflaterDl.inflate(
									R.layout.amba_processing_dialog, null);
							TextView tv = ((TextView) viewDl
									.findViewById(R.id.amba_processing_tv));
							tv.setText(R.string.connecting_now);
							passwordConnectDialog.setContentView(viewDl);
							passwordConnectDialog
									.setCanceledOnTouchOutside(false);
							passwordConnectDialog.setCancelable(false);
							passwordConnectDialog.show();
						}
					}
				});
		builder.setNegativeButton(R.string.gallery_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		builder.create().show();
	}

	// 连接摄像头
	public void connectCamera() {
		// Runs on a worker thread in both paths and reads the target fields set just before. It
		// describes the device for WifiCameraConnector, which reports success as message 1 and
		// failure as message 2.
		DeviceInfo connDevice = new DeviceInfo();
		connDevice.setDeviceSSID(targetSsid);
		connDevice.setDevicePWD(targetPassword);
		connDevice.setSEC(targetSec);
		String userName = GlobalApp.getInstance().loginName;
		connDevice.setUserName(TextUtils.isEmpty(userName) ? "" : userName);
		connDevice.setHasSYNC(DeviceInfo.HASSYNCFALSE);
		connDevice.setHasDelete(DeviceInfo.HASDELETEFALSE);
		// With no rule the name stays the unknown-type string and the type -1; with a rule but an
		// empty name, the name comes from the numeric type.
		FilterInfo info = GlobalApp.getInstance().findRuleForSsid(targetSsid);
		String name = getString(R.string.devies_type_unkown);
		int type = -1;
		if (info != null) {
			name = info.getmName();
			if (name == null || name.equals("")) {
				name = GlobalApp.getInstance().getDeviceTypeName(Integer.parseInt(info.getmType()));
			}
			type = Integer.parseInt(info.getmType());
		}
		connDevice.setDeviceType(type);
		connDevice.setDeviceName(name);

		WifiCameraConnector connector = WifiCameraConnector
				.getInstance(WIFIListActivity.this);
		connector.setHandler(messageHandler);
		connector.setSuccessWhat(1);
		connector.setFailWhat(2);
		connector.setAutoStart(true);
		connector.connect(connDevice);
	}

	// 使用默认密码连接
	public void connectWithDefaultPassword(int position) {
		// Shows a non-cancellable progress dialog, then connects on a worker thread with a fixed
		// default password and the network's own security type.
		connectDialog = new Dialog(WIFIListActivity.this,
				R.style.amba_download_dialog);
		LayoutInflater inflaterDl = LayoutInflater
				.from(WIFIListActivity.this);
		View viewDl = inflaterDl.inflate(R.layout.amba_processing_dialog,
				null);
		connectingText = ((TextView) viewDl
				.findViewById(R.id.amba_processing_tv));
		connectingText.setText(getString(R.string.connecting_now));
		connectDialog.setContentView(viewDl);
		connectDialog.setCanceledOnTouchOutside(false);
		connectDialog.setCancelable(false);
		connectDialog.show();
		targetSsid = cameraResults.get(position).SSID;
		targetPassword = "1234567890";
		targetSec = wifiConfigManager.getSecurityType(cameraResults.get(position));
		new Thread() {
			public void run() {
				wifiConfigManager.connect(targetSsid, targetPassword,
						targetSec);
				try {
					// Gives the first connect two seconds before checking.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Up to five more attempts 1.5 s apart, so a network that never connects is given
				// about 9.5 s in all.
				int forCount = 5;
				while (!wifiConfigManager.isConnected(
						WIFIListActivity.this, targetSsid) && forCount > 0) {// 未连接则重试
					wifiConfigManager.connect(targetSsid,
							targetPassword, targetSec);
					forCount--;
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A failure is recorded so the next tap on this SSID opens the password dialog
				// unless its security type is 6. Type 6 gets the timeout toast (11); other types
				// only close the dialogs (2).
				if (!wifiConfigManager
						.isConnected(WIFIListActivity.this, targetSsid)) {// 连接失败
					// 当连接超时时，认为是要输密码的
					failedResults.add(cameraResults.get(position));
					if (targetSec == 6) {
						messageHandler
								.obtainMessage(11)
								.sendToTarget();
					} else {
						messageHandler
								.obtainMessage(2)
								.sendToTarget();
					}
				} else {// 连接成功则连接摄像头
					// The dialog text is a view, so it is changed on the handler's thread instead
					// of this worker thread.
					messageHandler.post(new Runnable() {
						@Override
						public void run() {
							if (connectDialog != null && connectDialog.isShowing()) {
								connectingText
										.setText(getString(R.string.dialog_connecting_to_cam));
							}
						}
					});
					connectCamera();
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left_quan:
			finish();
			break;
		case R.id.eidt_all_add_devices:
			// Rebuilds the scan dialog and hides the no-device hint before a manual rescan.
			scanDialog = new Dialog(this, R.style.amba_download_dialog);
			LayoutInflater inflaterDl = LayoutInflater.from(this);
			View viewDl = inflaterDl.inflate(R.layout.amba_processing_dialog,
					null);
			TextView tv = ((TextView) viewDl
					.findViewById(R.id.amba_processing_tv));
			tv.setText(R.string.scan_wifi);
			scanDialog.setContentView(viewDl);
			scanDialog.setCanceledOnTouchOutside(false);
			scanDialog.setCancelable(false);
			scanDialog.show();
			emptyLayout.setVisibility(View.GONE);// 无设备提示
			scanWifi();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread and receives messages from the scan and connect threads and from
	 * WifiCameraConnector.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 连接成功
				// Records the connection globally, announces it by broadcast and closes the list.
				GlobalApp.getInstance().setCameraConnected(true);
				GlobalApp.getInstance().setCurrentSsid(targetSsid);
				Intent intent = new Intent(ACTION_WIFI_CONNECTED);
				sendBroadcast(intent);
				finish();
				break;
			case 2:// 连接失败
				if (passwordConnectDialog != null) {
					passwordConnectDialog.dismiss();
				}
				if (connectDialog != null) {
					connectDialog.dismiss();
				}
				break;
			case 3:// 搜索完成
				// A finished search restores the full retry budget for the next one.
				retryCount = 3;// 收到结果重置搜索次数
				if (scanDialog != null && scanDialog.isShowing()) {
					scanDialog.dismiss();
				}
				if (cameraResults == null || cameraResults.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
					// A new adapter is built for each result, pointing at the current list and
					// SSID.
					WifiListAdapter adapter = new WifiListAdapter(globalApp
							.getAppContext(), cameraResults, currentSsid);
					wifiListView.setAdapter(adapter);
					wifiListView.setOnItemClickListener(WIFIListActivity.this);
				}
				break;
			case 4:// 连接失败
				Toast.makeText(WIFIListActivity.this,
						R.string.no_connect_openwifi, Toast.LENGTH_SHORT)
						.show();
				if (passwordConnectDialog != null) {
					passwordConnectDialog.dismiss();
				}
				break;
			case 5:// 重新搜索WIFI
				scanWifi();
				break;
			case 6:
				finish();
				break;
			case 11:// 连接超时
				Toast.makeText(WIFIListActivity.this, R.string.dialog_timeout,
						Toast.LENGTH_LONG).show();
				if (passwordConnectDialog != null) {
					passwordConnectDialog.dismiss();
				}
				if (connectDialog != null) {
					connectDialog.dismiss();
				}
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String ssid = cameraResults.get(position).SSID;
		boolean usePasswordDialog = false;
		// Every entry is checked with no early exit, so the last matching failure decides.
		for (int i = 0; i < failedResults.size(); i++) {
			if (failedResults.get(i).SSID.equals(ssid)) {// 之前连接失败过的
				// 安全类型不为6则要求输入密码
				usePasswordDialog = wifiConfigManager
						.getSecurityType(cameraResults.get(position)) != 6;
			}
		}
		if (usePasswordDialog) {
			showPasswordDialog(position);// 弹出框 输入密码
		} else {
			connectWithDefaultPassword(position);// 认作使用默认密码
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialogs are dismissed when the activity leaves the screen; worker threads keep running
		// and may still post messages.
		if (passwordConnectDialog != null && passwordConnectDialog.isShowing()) {
			passwordConnectDialog.dismiss();
		}
		if (scanDialog != null && scanDialog.isShowing()) {
			scanDialog.dismiss();
		}
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
	}
}

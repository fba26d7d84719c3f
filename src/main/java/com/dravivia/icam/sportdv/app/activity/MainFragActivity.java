/*
 * Main tabbed screen of the app: a bottom bar of four tabs swaps fragments in one content area,
 * and startup fires a batch of HTTP posts whose answers are stored in preferences, the local
 * database and the shared GlobalApp instance. Tab switching shares one pending
 * FragmentTransaction: onClick begins it, and switchFragment adds or shows the target and commits
 * it. fetchFirewallRules stores the uuid field that the three key builders later read, so they
 * only make sense after it. Once storage permission is granted in onStart, a background thread
 * rebuilds the media table from the video folder.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.AmbaUtils;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.AuthInfo;
import com.dravivia.icam.sportdv.app.database.DeviceInfo;
import com.dravivia.icam.sportdv.app.database.MediaInfo;
import com.dravivia.icam.sportdv.app.database.UserInfo2;
import com.dravivia.icam.sportdv.app.common.ExitApp;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.frag.DevicesFragment;
import com.dravivia.icam.sportdv.app.frag.EditFilmFragment;
import com.dravivia.icam.sportdv.app.frag.MySelfFragment;
import com.dravivia.icam.sportdv.app.frag.NewsFragment;
import com.dravivia.icam.sportdv.app.utils.PhpDES3;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Hosts the four tab fragments and the startup network calls. onCreate must finish before any tab
 * is clicked, because onClick relies on fragmentManager, the bound views and currentFragment.
 */
public class MainFragActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Callback for raw touch events. dispatchTouchEvent hands every event to each listener in
     * eventListeners before normal dispatch, and a listener cannot consume the event.
     */
    public interface TouchListener {  
        public void onTouch(MotionEvent event);  
    } 
    
	public static String notificationToastKey = "NOTIFICATION_HAS_TOAST";

	private RelativeLayout allDevicesLayout, newsLayout, editFilmLayout,
			myselfLayout;

	private ImageView allDevicesIcon, newsIcon, editFilmIcon, myselfIcon;

	private TextView allDevicesText, newsText, editFilmText, myselfText;

	/**
	 * Set in onCreate. Every tab switch and showAllDevicesTab begin their transactions from it.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Pending transaction shared between onClick and switchFragment. It is begun in one and
	 * committed in the other, so it must be non-null when switchFragment runs.
	 */
	private FragmentTransaction fragmentTransaction;

	/**
	 * Fragment now visible in R.id.content. switchFragment hides it on the next switch, and it
	 * starts as the devices fragment set by showAllDevicesTab.
	 */
	private Fragment currentFragment;

	private MySelfFragment myselfFragment;

	private EditFilmFragment editFilmFragment;

	private DevicesFragment devicesFragment;

	private NewsFragment newsFragment;

	/**
	 * Launch counter read from "ONE_DAY_APK_TIME" with default 1. onCreate writes back the value
	 * plus one, so a first launch reads 1 and stores 2.
	 */
	private int launchCount;

	private ImageView rootTipImage;

	/**
	 * Persistent install id, filled by fetchFirewallRules from preferences or freshly generated.
	 * The buildCryptKey methods read it and fail with a null pointer if it was never set.
	 */
	private String uuid;

	/**
	 * Prefix joined to the uuid text before hashing in every key builder.
	 */
	private String secretKey = "YOUR_SECRET_KEY";

	private BluetoothAdapter bluetoothAdapter;

	private List<Object> pendingItems = new ArrayList<Object>();

	/**
	 * True only when Bluetooth was on at creation. onCreate then switches it off, and onDestroy
	 * switches it back on.
	 */
	boolean bluetoothWasEnabled = false;

	private boolean adShown = false;

	/**
	 * The four static temp paths stay empty until createTempDirs runs in onCreate. They are public
	 * so other code can read them without an instance.
	 */
	public static String tmpVideoDir = "";

	public static String tmpVideoThumbDir = "";

	public static String tmpSaveImageDir = "";
	
	public static String tmpImageDir = "";

	/**
	 * Set by both the success and the error callback of checkUpgrade, so it means "an answer
	 * arrived", not "an update exists".
	 */
	private boolean updateChecked = false;

	/**
	 * True after any successful reply to fetchUserTotal, even one without code 200. It is reset to
	 * false on error.
	 */
	private boolean userTotalLoaded = false;

	/**
	 * Created in onCreate. scanVideos writes to it from the background thread started in onStart,
	 * which always follows onCreate.
	 */
	private AppDatabase dataManager = null;

	private boolean unusedFlag = false;

	/**
	 * Root folder that scanVideosInBackground walks. It is built from the external storage path
	 * when the activity is constructed.
	 */
	private String videoDirectory = Environment.getExternalStorageDirectory().getPath()
			+ "/DCIM/WIT/WESEE/";
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Marks the plain tip as shown and reveals the tip badge on the bottom bar.
			case 1:
				PreferencesUtils.saveValue(MainFragActivity.this,
						"isShowTip", true);
				rootTipImage.setVisibility(View.VISIBLE);
				break;
			// A newer server version was found. Both the update flag and the root-tip flag are
			// saved before the badge is shown; the myself tab clears the root-tip flag again.
			case 2:
				PreferencesUtils.saveValue(MainFragActivity.this,
						"isupdateversion", true);
				PreferencesUtils.saveValue(MainFragActivity.this,
						"isShowRootTip", true);
				rootTipImage.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	private ArrayList<TouchListener> eventListeners = new ArrayList<TouchListener>();

	/**
	 * Kept in fields so the button listeners created inside the dialog builders can dismiss them.
	 */
	Dialog permissionDialog;
	Dialog settingsDialog;
	/**
	 * Creates the temporary cache directories.
	 */
	private void createTempDirs() {
		// Each path is the external cache path plus a fixed subfolder name.
		tmpVideoDir = AmbaUtils.getExternalCachePath(this) + "/" + "tmp_video";
		tmpVideoThumbDir = AmbaUtils.getExternalCachePath(this) + "/"
				+ "tmp_video_thumb";
		tmpSaveImageDir = AmbaUtils.getExternalCachePath(this) + "/"
				+ "tmp_save_image";
		tmpImageDir = AmbaUtils.getExternalCachePath(this) + "/"
				+ "tmp_image";

		// mkdirs also creates missing parents. Folders that already exist are left untouched, so
		// repeated launches keep earlier temp files.
		File file = new File(tmpVideoDir + "/");
		if (!file.exists()) {
			file.mkdirs();
		}
		File fileThumb = new File(tmpVideoThumbDir + "/");
		if (!fileThumb.exists()) {
			fileThumb.mkdirs();
		}
		File fileImage = new File(tmpImageDir + "/");
		if (!fileImage.exists()) {
			fileImage.mkdirs();
		}
		File fileSaveImage = new File(tmpSaveImageDir + "/");
		if (!fileSaveImage.exists()) {
			fileSaveImage.mkdirs();
		}
	}

	private void initViews() {
		// Every tab layout routes clicks to onClick. The icons and texts below are the views that
		// resetTabColors and onClick recolour, so this must run before showAllDevicesTab.
		allDevicesLayout = (RelativeLayout) findViewById(R.id.new_all_devices);
		newsLayout = (RelativeLayout) findViewById(R.id.main_buttom_layout_news);
		editFilmLayout = (RelativeLayout) findViewById(R.id.edit_film_layout);
		myselfLayout = (RelativeLayout) findViewById(R.id.new_btn_myself);
		allDevicesLayout.setOnClickListener(this);
		newsLayout.setOnClickListener(this);
		editFilmLayout.setOnClickListener(this);
		myselfLayout.setOnClickListener(this);

		allDevicesIcon = (ImageView) findViewById(R.id.message_image);
		allDevicesText = (TextView) findViewById(R.id.message_text);
		newsIcon = (ImageView) findViewById(R.id.main_buttom_layout_news_image);
		newsText = (TextView) findViewById(R.id.main_buttom_layout_news_text);
		editFilmIcon = (ImageView) findViewById(R.id.new_add_image);
		editFilmText = (TextView) findViewById(R.id.new_add_text);
		myselfIcon = (ImageView) findViewById(R.id.new_myself_image);
		myselfText = (TextView) findViewById(R.id.new_myself_text);
		rootTipImage = (ImageView) findViewById(R.id.root_tip);
		// The film editor needs Android 5.0 or later
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			editFilmLayout.setVisibility(View.VISIBLE);
		} else {
			editFilmLayout.setVisibility(View.GONE);
		}
	}

	private void showAllDevicesTab() {
		// Paints the first tab as selected, then adds the devices fragment only on the first call,
		// tagged with a string resource, and records it as current.
		resetTabColors();
		fragmentTransaction = fragmentManager.beginTransaction();
		allDevicesIcon.setImageResource(R.drawable.nav_all_devices_pre);
		allDevicesText.setTextColor(Color.parseColor("#1C6CC3"));
		if (devicesFragment == null) {
			devicesFragment = new DevicesFragment();
			fragmentTransaction.add(R.id.content, devicesFragment, getString(R.string.all_versions));
			currentFragment = devicesFragment;
			commitTransaction();
		}
	}
	
	private void commitTransaction() {
		// A committed FragmentTransaction cannot be committed again, so the field is cleared
		// afterwards. An empty transaction is skipped and left in place.
		if (fragmentTransaction != null && ! fragmentTransaction.isEmpty()) {
			fragmentTransaction.commit();
			fragmentTransaction = null;
		}
	}
	
	private void resetTabColors() {
		// Every tab goes to its normal icon and grey text. Callers then paint the chosen tab blue
		// with #1C6CC3, so exactly one tab looks selected.
		allDevicesIcon.setImageResource(R.drawable.nav_all_devices_nor);
		allDevicesText.setTextColor(Color.parseColor("#82858b"));
		newsIcon.setImageResource(R.drawable.nav_news_nor);
		newsText.setTextColor(Color.parseColor("#82858b"));
		editFilmIcon.setImageResource(R.drawable.nav_edit_film_nor);
		editFilmText.setTextColor(Color.parseColor("#82858b"));
		myselfIcon.setImageResource(R.drawable.nav_myself_nor);
		myselfText.setTextColor(Color.parseColor("#82858b"));
	}

	private void fetchAdConfig() {
		// Values saved earlier by other screens describe the last connected camera. Both default
		// to empty strings.
		final String extraConfigLastModelName = PreferencesUtils.getValue(this,
				"extra_config_last_model_name", "");
		final String extraConfigLastSSID = PreferencesUtils.getValue(this,
				"extra_config_last_SSID", "");
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		String token = "";
		// Any failure reading the stored token leaves it empty, and then the type and token fields
		// are left out of the request.
		try{
			token = PreferencesUtils.getValue(getApplicationContext(),
					"GOOGLE_TOKEN", "");
		}catch(Exception e){
			
		}
		try {
			json.put("c", "adv");
			json.put("m", "config");
			if(!TextUtils.isEmpty(token)){
				json.put("type", "android");
				json.put("token", token);
			}
			Log.d(">>>FCM", "token: "+token);
			// model_name is sent only when known, but ssid is always sent, possibly as an empty
			// string.
			if(!TextUtils.isEmpty(extraConfigLastModelName))
				json.put("model_name", extraConfigLastModelName);
			json.put("ssid", extraConfigLastSSID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The whole JSON goes as one form field named "data". The same layout is used by every
		// request in this activity.
		params.addBodyParameter("data", json.toString().trim());

		// The post is asynchronous: onCreate continues at once, and the preferences below change
		// whenever the answer arrives.
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (ex instanceof HttpException) { // 网络错误
				}
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int resultCode = json.getInt("resultCode");
					// Only code 200 changes anything. Other codes keep the previous ad settings.
					if (resultCode == 200) {
						JSONArray contentArr = json.getJSONArray("content");
						// An empty content list switches ads off by storing AD_ENABLE as 0.
						if (contentArr == null || contentArr.length() == 0) {
							// 如果没有广告开关，则关闭
							PreferencesUtils.saveValue(MainFragActivity.this,
									"AD_ENABLE", 0);
						} else {
							JSONObject content = null;
							for (int i = 0; i < contentArr.length(); i++) {
								content = contentArr.getJSONObject(i);
								int position = content.getInt("position");
								// Only entries with position 0 are stored. If several match, the
								// last one wins because each overwrites the same keys.
								if (position == 0) {
									int enabled = content
											.getInt("enabled");
									int showWithDV = content.getInt("show_with_dv");
									int maxCount = content.getInt("max_count");
									int adCloseCount = content.getInt("close_number");
									String adShowSource = content.getString("source");
									JSONArray dataArr = content.getJSONArray("date_range");
									JSONArray frencyArr = content.getJSONArray("frequence");
									int length=frencyArr.length();
									// Each frequence value is stored under its index. For example
									// [3, 5] saves item0 = 3 and item1 = 5; longer earlier lists
									// leave stale higher items behind.
									for (int j = 0; j < length; j++) {
										int frency = frencyArr.getInt(j);
										PreferencesUtils.saveValue(MainFragActivity.this, "item"+j, frency);
									}
									String url = content.getString("link");
									PreferencesUtils.saveValue(MainFragActivity.this, "ad_link", url);
									PreferencesUtils.saveValue(MainFragActivity.this, "GOOGLE_AD_SHOW_TIME", maxCount);
									PreferencesUtils.saveValue(MainFragActivity.this, "AD_SHOW_SOURCE", adShowSource);
									PreferencesUtils.saveValue(MainFragActivity.this, "AD_ENABLE", enabled);
									PreferencesUtils.saveValue(MainFragActivity.this, "AD_CLOSE_BTN_MAX", adCloseCount);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private String getLanguage() {
		// Returns the language code of the current resource configuration, such as "en".
		// sendFeedback sends it as "lang".
		Locale locale = this.getResources().getConfiguration().locale;
		return locale.getLanguage();
	}

	public void switchFragment(Fragment from, Fragment to) {
		// Clicking the tab that is already shown returns without committing. The transaction begun
		// in onClick stays pending until the next click replaces it.
		if (currentFragment != null && currentFragment == to)
			return;
		// A fragment is added to the container only the first time. Later switches just show it
		// again, so its state and views survive tab changes.
		if (!to.isAdded()) {
			fragmentTransaction.hide(from).add(R.id.content, to).commit();
		} else {
			fragmentTransaction.hide(from).show(to).commit();
		}
		currentFragment = to;
	}

	// 扫描当前文件夹中视频
	public void scanVideos(String file) {
		File f = new File(file);
		File[] filearry = f.listFiles();
		// listFiles returns null when the path is missing or not a folder. The walk then just ends
		// for that branch.
		if (null != filearry) {
			for (int i = 0; i < filearry.length; i++) {
				String name = filearry[i].getName();
				if (filearry[i].isDirectory()) {
					if (!filearry[i].getName().equals("THUMB")) {
						scanVideos(filearry[i].getAbsolutePath());
					}
				} else if (name.toLowerCase().endsWith("mov")
						|| name.toLowerCase().endsWith("mp4")) {

					String newfile = filearry[i].getAbsolutePath();
					System.out.println("---" + newfile);

					MediaInfo medianew = new MediaInfo();
					medianew.setmFilePath(newfile);
					dataManager.saveMediaInfo(medianew);

				}
			}
		}
	}

	public void showPermissionSettingsDialog(String str) {
		// Non-cancelable dialog built from the delete-confirmation layout. Confirm opens the app's
		// settings page, and both buttons dismiss it. Each call replaces the settingsDialog field.
		settingsDialog = new Dialog(this, R.style.amba_download_dialog);
		settingsDialog.setCancelable(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout relativelayout = (RelativeLayout) inflater.inflate(
				R.layout.dialog_before_delete, null);
		settingsDialog.setContentView(relativelayout);
		TextView textView = (TextView) relativelayout.findViewById(R.id.amba_weishi_download_title);
		textView.setText(R.string.get_permission_by_settings);
		TextView confirm = (TextView) relativelayout.findViewById(R.id.confirm_btn);
		confirm.setText(R.string.ws_format_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalApp.openAppSettings(MainFragActivity.this);
				settingsDialog.dismiss();
			}
		});
		TextView cancel = (TextView) relativelayout.findViewById(R.id.cancel_btn);
		cancel.setText(R.string.ws_format_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsDialog.dismiss();
			}
		});
		settingsDialog.show();
	}
	
	public void showStoragePermissionDialog() {
		// Explains why storage is needed. Confirm asks for both storage permissions with request
		// code 13, which onRequestPermissionsResult handles.
		permissionDialog = new Dialog(this, R.style.amba_download_dialog);
		permissionDialog.setCancelable(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout relativelayout = (RelativeLayout) inflater.inflate(
				R.layout.dialog_before_delete, null);
		permissionDialog.setContentView(relativelayout);
		TextView textView = (TextView) relativelayout.findViewById(R.id.amba_weishi_download_title);
		textView.setText(R.string.need_external_storage);
		TextView confirm = (TextView) relativelayout.findViewById(R.id.confirm_btn);
		confirm.setText(R.string.ws_format_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityCompat.requestPermissions(MainFragActivity.this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE },
						13);
				permissionDialog.dismiss();
			}
		});
		TextView cancel = (TextView) relativelayout.findViewById(R.id.cancel_btn);
		cancel.setText(R.string.ws_format_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
			}
		});
		permissionDialog.show();
	}

	public void scanVideosInBackground() {
		// The scan touches the file system and database, so it runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Clearing first makes the table mirror the folder after each scan, so rows for
				// deleted files disappear. Holding the lock across clear and scan stops two scans
				// from interleaving their deletes and inserts.
				synchronized (AppDatabase.class) { // one scan of the media table at a time
					dataManager.clearMediaInfos();
					scanVideos(videoDirectory);
				}
			}
		}).start();
	}

	public static String md5(String str) {
		// Returns the lower-case hex MD5 of the UTF-8 bytes: 32 characters, two per byte. If
		// either checked exception occurs, the result is "".
		String reStr = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(str.getBytes("UTF-8"));
			StringBuffer stringBuffer = new StringBuffer();
			for (byte b : bytes) {
				// Masking turns a signed byte into 0 to 255. For example -1 becomes 255, which
				// prints as "ff".
				int bt = b & 0xff;
				// Single-digit values get a leading zero. For example byte 10 prints as "a" and is
				// written as "0a", which keeps every byte at two characters.
				if (Integer.toHexString(bt).length() == 1) {
					stringBuffer.append("0").append(Integer.toHexString(bt));
				} else {
					stringBuffer.append(Integer.toHexString(bt));
				}
			}
			reStr = stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return reStr;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Listeners see the event first. The return value is the normal dispatch result, so no
		// listener can block the event.
		for (TouchListener listener : eventListeners) {
			listener.onTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void checkSystemAccount() {
		// Default login runs only when there is no stored user or its type is not "1", and only
		// while the "hasSystemAccout" flag is still false.
		UserInfo2 info = new AppDatabase().getUserInfo();
		if (info == null || !"1".equals(info.getType())) {
			boolean hasSystemAccout = PreferencesUtils.getValue(this,
					"hasSystemAccout", false);
			if (!hasSystemAccout) {
				StringBuilder url = new StringBuilder();
				url.append("http://server.example/").append("defaultLogin.php");
				RequestParams params = new RequestParams(url.toString());
				JSONObject json = new JSONObject();
				try {
					json.put("mName", GlobalApp.getInstance().phoneModel);
					json.put("unique", GlobalApp.getInstance().uniqueId);
					// channelId 1000 is sent unchanged by several requests in this activity.
					json.put("channelId", 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.addBodyParameter("data", String.valueOf(json));
				x.http().post(params, new CommonCallback<String>() {
					@Override
					public void onCancelled(CancelledException arg0) {
						
					}

					@Override
					public void onError(Throwable ex, boolean arg1) {
						if (ex instanceof HttpException) {
						}
					}

					@Override
					public void onFinished() {						
						
					}

					@Override
					public void onSuccess(String response) {
						try {
							AppDatabase db = new AppDatabase();
							UserInfo2 user = new UserInfo2();
							JSONObject json = new JSONObject(response);
							String resultCode = json.getString("resultCode");
							if (resultCode.equals("200")) {
								// The flag is saved before the reply is parsed. If a later key is
								// missing, the exception leaves the account flagged as present and
								// this login is not tried again.
								PreferencesUtils.saveValue(
										MainFragActivity.this,
										"hasSystemAccout", true);
								String sessionId = json.getString("sessionId");
								String seesionTime = json
										.getString("seesionTime");
								// Session, icon and login name go into GlobalApp as well as the
								// stored user, so other screens can use them without a database
								// read.
								GlobalApp.getInstance().sessionId = sessionId;
								JSONObject userInfo = json
										.getJSONObject("userInfo");
								user.setUid(userInfo.getString("uid"));
								user.setType(userInfo.getString("type"));
								user.setFullName(userInfo.getString("fullName"));
								user.setUseEmail(userInfo.getString("email"));
								user.setAddress(userInfo.getString("address"));
								user.setPhoneNumber(userInfo
										.getString("phoneNumber"));
								user.setNickname(userInfo.getString("nickname"));
								user.setIconUrl(userInfo.getString("iconUrl"));
								GlobalApp.getInstance().iconUrl = userInfo
										.getString("iconUrl");
								user.setPassword("");
								String username = userInfo.getString("username");
								GlobalApp.getInstance().loginName = username;
								user.setUsername(username);
								user.setUnique(GlobalApp.getInstance().uniqueId);
								user.setSessionID(sessionId);
								user.setSeesionTime(seesionTime);
								db.saveUserInfo(user);
								// Saves the user, then reassigns device ownership to it.
								db.updateDeviceOwner(user);

								JSONArray deviceList = json
										.getJSONArray("deviceInfo");
								// Each server device is stored with fixed SEC and sync values. The
								// owner name is set only when its unique id is non-empty, and the
								// table is replaced only when at least one device arrived.
								if (deviceList != null && deviceList.length() > 0) {
									List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
									for (int i = 0; i < deviceList.length(); i++) {
										JSONObject obj = deviceList
												.getJSONObject(i);
										DeviceInfo d = new DeviceInfo();
										d.setDeviceName(obj.getString("dName"));
										d.setDeviceSSID(obj.getString("unique"));
										d.setDevicePWD(obj
												.getString("wifiPwd"));
										d.setSEC(8);
										d.setHasSYNC(DeviceInfo.HASSYNCTRUE);
										if (!TextUtils.isEmpty(d
												.getDeviceSSID())) {
											d.setUserName(username);
										}
										devices.add(d);
									}
									if (devices.size() > 0) {
										db.replaceDevices(devices);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	public void fetchUserTotal() {
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		try {
			// Asks for the user total. On code 200 the total and the "au" value are stored in
			// GlobalApp as userTotal and ssidPassword.
			json.put("c", "user");
			json.put("m", "get_user_total");
			json.put("v", "1");
			params.addBodyParameter("data", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				userTotalLoaded = false;
				if (ex instanceof HttpException) { // 网络错误
				}
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String response) {
				// Set before parsing, so a reply without code 200, or one that fails to parse,
				// still counts as loaded.
				userTotalLoaded = true;
				try {
					JSONObject json = new JSONObject(response);
					String resultCode = json.getString("resultCode");
					if (resultCode.equals("200")) {
						JSONObject rObj = json.getJSONObject("content");
						if (rObj != null) {
							GlobalApp.getInstance().userTotal = rObj.getString("total");
							GlobalApp.getInstance().ssidPassword = rObj.getString("au");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void checkUpgrade() {
		// Fetches the latest published build. The server version is compared with the installed
		// version code, and a larger one triggers handler message 2.
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		try {
			json.put("c", "upgrade");
			json.put("m", "get_info");
			json.put("channelId", 1000);
			json.put("v", "1");
			params.addBodyParameter("data", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				updateChecked = true;
				if (ex instanceof HttpException) { // 网络错误
				}
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String response) {
				updateChecked = true;
				try {
					JSONObject json = new JSONObject(response);
					String resultCode = json.getString("resultCode");
					if (resultCode.equals("200")) {
						JSONObject rObj = json.getJSONObject("content");
						if (rObj != null) {
							AuthInfo authInfo = new AuthInfo();
							authInfo.setName(rObj.getString("name"));
							authInfo.setUrl(rObj.getString("url"));
							authInfo.setVersion(rObj.getString("version"));
							GlobalApp.getInstance().setAuthInfo(authInfo);
							// parseInt throws on a non-numeric version. The catch below then skips
							// the comparison, so no tip is shown.
							int remoteVersion = Integer.parseInt(authInfo
									.getVersion());
							int localVersion = GlobalApp.getVersionCode(MainFragActivity.this);
							// Only a strictly larger number counts. For example remote 27 against
							// local 25 sends message 2, while equal versions send nothing.
							if (remoteVersion > localVersion) {
								handler.sendEmptyMessage(2);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void reportUsage() {
		// One-shot usage report built from stored camera details, the SDK level as text, and "apk
		// " followed by the version name. The last connected device id goes out under the "uuid"
		// key.
		int osver = android.os.Build.VERSION.SDK_INT;
		String ssid = PreferencesUtils.getValue(this,
				"CONFIG_SID", "");
		String mac = PreferencesUtils.getValue(this,
				"CONFIG_BSID", "");
		String modelName = PreferencesUtils.getValue(this,
				"CONFIG_MODELNAME", "");
		String app = "apk "+GlobalApp.getVersionName(this);
		// The "deny" flag comes from preferences and defaults to 0 when never set.
		int deny = PreferencesUtils.getValue(this,
				"PUT_TO_SERVICE_MYCOMPAY", 0);
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		try {
			json.put("c", "device");
			json.put("m", "usage");
			json.put("channelId", 1000);
			json.put("v", "1");
			json.put("os", String.valueOf(osver));
			json.put("ssid", ssid);
			json.put("mac", mac);
			json.put("modelName", modelName);
			json.put("deny", deny);
			json.put("app", app);
			String pid = PreferencesUtils.getValue(this,
					"CONNECT_LAST_TIME_CONNECTED_PID", "");
			json.put("uuid", pid);
			params.addBodyParameter("data", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reply is ignored; every callback only writes the same log line.
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException arg0) {
				Log.e("UsageReport", "---------onDestroy--:");
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("UsageReport", "---------onDestroy--:");
			}

			@Override
			public void onFinished() {
				Log.e("UsageReport", "---------onDestroy--:");
			}

			@Override
			public void onSuccess(String arg0) {
				Log.e("UsageReport", "---------onDestroy--:");
			}
		});
	}

	public void fetchSiteConfig() {
		// Fetches site URLs. Each part is saved to preferences only when the server returns a
		// non-empty value.
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		try {
			json.put("c", "api");
			json.put("m", "get_site");
			json.put("v", "1");
			params.addBodyParameter("data", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int resultCode = json.getInt("resultCode");
					if (resultCode == 200) {
						JSONObject content = json.getJSONObject("content");
						// The chart URLs are saved before newsInfo is read. A missing newsInfo
						// therefore throws after the chart URLs are stored and leaves the news
						// keys unchanged.
						JSONObject total = content.getJSONObject("totalInfo");
						String totalEN = total.getString("en");
						String totalCN = total.getString("cn");
						if (!TextUtils.isEmpty(totalEN))
							PreferencesUtils.saveValue(MainFragActivity.this,
									"SPORTDV_CONFIG_SERVIER_OTHER_CHART", totalEN.trim());
						if (!TextUtils.isEmpty(totalCN))
							PreferencesUtils.saveValue(MainFragActivity.this,
									"SPORTDV_CONFIG_SERVIER_CHINA_CHART", totalCN.trim());
						JSONObject news = content.getJSONObject("newsInfo");
						String newsEN = news.getString("en");
						String newsCN = news.getString("cn");
						// Each news base gets two stored variants. A trimmed base "n" becomes
						// "n?catalog=1" under the _DV key and "n?catalog=2" under the _DRONE key.
						if (!TextUtils.isEmpty(newsEN)) {
							PreferencesUtils.saveValue(MainFragActivity.this,
									"SPORTDV_CONFIG_SERVIER_OTHER_NEWS_DV",
									newsEN.trim() + "?catalog=1");
							PreferencesUtils.saveValue(MainFragActivity.this,
									"SPORTDV_CONFIG_SERVIER_OTHER_NEWS_DRONE",
									newsEN.trim() + "?catalog=2");
						}
						if (!TextUtils.isEmpty(newsCN)) {
							PreferencesUtils.saveValue(MainFragActivity.this,
									"SPORTDV_CONFIG_SERVIER_CHINA_NEWS_DV",
									newsCN.trim() + "?catalog=1");
							PreferencesUtils.saveValue(MainFragActivity.this,
									"SPORTDV_CONFIG_SERVIER_CHINA_NEWS_DRONE",
									newsCN.trim() + "?catalog=2");
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void fetchFirewallRules() {
		// The install id is created once and kept in preferences, so later launches send and hash
		// the same value. A null from the generator falls back to a fixed id.
		uuid = PreferencesUtils.getValue(this,
				"CREATE_UUID_UNIQE", "");
		if (TextUtils.isEmpty(uuid)) {
			uuid = AmbaUtils.generateUuid();
			if (uuid == null)
				uuid = "1243520234";
			PreferencesUtils.saveValue(this,
					"CREATE_UUID_UNIQE", uuid);
		}
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		try {
			json.put("c", "device");
			json.put("m", "firewall");
			// The server uses the same unique id, both to pick the rules and, through the hash, to
			// derive the key.
			json.put("unique", uuid);
			json.put("os", "android");
			json.put("v", 2);
			params.addBodyParameter("data", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String resultCode = json.getString("resultCode");
					if (resultCode.equals("200")) {
						String content = json.getString("content");
						String cryptKey = "";
						// The reply's "v" picks how the decryption key is derived from the uuid.
						// Any other value leaves the key as "".
						int version = json.getInt("v");
						switch (version) {
						case 0:
							cryptKey = buildCryptKeyPlain();
							break;
						case 1:
							cryptKey = buildCryptKeyShift4();
							break;
						case 2:
							cryptKey = buildCryptKeyShift2();
							break;
						}
						// The key must be set on PhpDES3 before decode runs on the content.
						PhpDES3.setPasswordCryptKey(cryptKey);
						// A decode failure is caught here, so LINKRULE keeps its previous value
						// instead of being overwritten.
						try {
							String decode = PhpDES3.decode(content);
							PreferencesUtils.saveValue(MainFragActivity.this,
									"LINKRULE", decode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public String buildCryptKeyPlain() {
		// MD5 of the prefix joined to the uuid exactly as stored, with no trimming.
		return md5(secretKey + uuid);
	}

	// Moves the last four characters of the uuid to the front and the first four to the end
	public String buildCryptKeyShift4() {
		// Example: "abcdefghij" splits into head "abcd", body "ef" and tail "ghij", giving
		// "ghijefabcd". Ids shorter than 8 characters make substring throw, and the onSuccess
		// catch absorbs it. The rotated text is trimmed before hashing.
		int len = uuid.length();
		String head = uuid.substring(0, 4);
		String body = uuid.substring(4, len - 4);
		String tail = uuid.substring(len - 4, len);
		body = tail + body + head;
		return md5(secretKey + body.trim());
	}

	// Moves the last two characters of the uuid to the front and the first two to the end
	public String buildCryptKeyShift2() {
		// Example: "abcdefghij" splits into head "ab", body "cdefgh" and tail "ij", giving
		// "ijcdefghab". Ids shorter than 4 characters make substring throw.
		int len = uuid.length();
		String head = uuid.substring(0, 2);
		String body = uuid.substring(2, len - 2);
		String tail = uuid.substring(len - 2, len);
		body = tail + body + head;
		return md5(secretKey + body.trim());
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 10001 is handled. Its "videoPath" extra goes to the film editor, and
		// only once that fragment has been created.
		if (resultCode == 10001) {
			String videoPath = data.getStringExtra("videoPath");
			if (!TextUtils.isEmpty(videoPath) && editFilmFragment != null) {
				editFilmFragment.setVideoPath(videoPath);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// A fresh transaction is begun on every click. switchFragment commits it, or leaves it
		// pending when the tab is already current.
		fragmentTransaction = fragmentManager.beginTransaction();

		switch (v.getId()) {
		case R.id.new_all_devices:
			resetTabColors();

			allDevicesIcon.setImageResource(R.drawable.nav_all_devices_pre);
			allDevicesText.setTextColor(Color.parseColor("#1C6CC3"));
			// Each fragment is created on the first click of its tab and then reused. The news
			// fragment receives this activity.
			if (devicesFragment == null) {
				devicesFragment = new DevicesFragment();
			}
			switchFragment(currentFragment, devicesFragment);

			break;
		case R.id.main_buttom_layout_news:
			resetTabColors();

			newsIcon.setImageResource(R.drawable.nav_news_pre);
			newsText.setTextColor(Color.parseColor("#1C6CC3"));
			if (newsFragment == null) {
				newsFragment = new NewsFragment(this);

			}
			switchFragment(currentFragment, newsFragment);

			break;
		case R.id.edit_film_layout:
			resetTabColors();

			editFilmIcon.setImageResource(R.drawable.nav_edit_film_pre);
			editFilmText.setTextColor(Color.parseColor("#1C6CC3"));
			if (editFilmFragment == null) {
				editFilmFragment = new EditFilmFragment();

			}
			switchFragment(currentFragment, editFilmFragment);
			
			break;
		case R.id.new_btn_myself:
			resetTabColors();

			// 隐藏这个提醒
			PreferencesUtils.saveValue(this, "isShowRootTip",
					false);
			rootTipImage.setVisibility(View.GONE);

			myselfIcon.setImageResource(R.drawable.nav_myself_pre);
			myselfText.setTextColor(Color.parseColor("#1C6CC3"));
			if (myselfFragment == null) {
				myselfFragment = new MySelfFragment();

			}
			switchFragment(currentFragment, myselfFragment);
			
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_frag);
		// From Android 5.0, the layout flags let content draw under a transparent status bar
		// without layout jumps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(option);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		createTempDirs();

		launchCount = PreferencesUtils.getValue(this,
				"ONE_DAY_APK_TIME", 1);
		PreferencesUtils.saveValue(this, "ONE_DAY_APK_TIME",
				launchCount + 1);

		// The database must exist before the scan started in onStart and before the stored user is
		// read below.
		dataManager = new AppDatabase();
		
		ExitApp.getInstance().addActivity(this);

		fragmentManager = getSupportFragmentManager();

		// These requests all run in parallel. Their answers arrive after onCreate has returned, so
		// nothing below depends on them.
		checkConnectedDevice();
		checkSystemAccount();
		fetchAdConfig();
		sendFeedback();
		if (!updateChecked)
			checkUpgrade();
		if (!userTotalLoaded)
			fetchUserTotal();
		if (!unusedFlag) {
		}

		// Views must be bound before showAllDevicesTab recolours them, and fragmentManager must
		// already be set.
		initViews();
		reportUsage();
		fetchFirewallRules();
		fetchSiteConfig();
		// A stored user with a username restores the session into GlobalApp, so a previous login
		// survives restarts.
		UserInfo2 user = dataManager.getUserInfo();
		if (user != null && !TextUtils.isEmpty(user.getUsername())) {
			GlobalApp.getInstance().loginName = user.getUsername();
			GlobalApp.getInstance().sessionId = user.getSessionID();
			GlobalApp.getInstance().iconUrl = user.getIconUrl();
		}

		showAllDevicesTab();

		// getDefaultAdapter returns null on devices without Bluetooth. The flag then stays false
		// and nothing is switched.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothWasEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
		if (bluetoothWasEnabled) {
			bluetoothAdapter.disable();
		}
		// A file path saved under LAST_UP_COMPLETE_DOWNLOAD is deleted on each launch if the file
		// still exists.
		String lastUpdateComplete = PreferencesUtils.getValue(this,
				"LAST_UP_COMPLETE_DOWNLOAD", "");
		if (!TextUtils.isEmpty(lastUpdateComplete)) {
			File updateFile = new File(lastUpdateComplete);
			if (updateFile.exists())
				updateFile.delete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turns Bluetooth back on only if this activity switched it off in onCreate.
		if (bluetoothWasEnabled) {
			bluetoothAdapter.enable();
		}
		
		// Resets the shared pending-task flag and the current SSID in GlobalApp, so stale values
		// do not outlive the screen.
		GlobalApp.getInstance().setPendingTask(false);
		GlobalApp.getInstance().setCurrentSsid("");
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 13 comes from both onStart and the storage dialog. Only the first result is
		// checked, which is the write permission.
		if (requestCode == 13) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				scanVideosInBackground();
			} else {
				showPermissionSettingsDialog(getResources().getString(R.string.get_permission_by_settings));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runtime checks apply only from Android 6.0. Older versions grant at install time, so the
		// scan starts directly. This runs on every start, so the media table is rebuilt each time
		// the screen returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            // When the system says a rationale is due, the explaining dialog comes first.
	            // Otherwise the request goes straight out with the same code 13.
	            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            	showStoragePermissionDialog();
	            } else {
	            	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
	            }
	        } else {
	        	scanVideosInBackground();
	        }
		} else {
			scanVideosInBackground();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void sendFeedback() {
		// Sends app and device details. The reply is parsed, but nothing is stored from it.
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		try {
			json.put("c", "device");
			json.put("m", "feedback");
			json.put("v", "1");
			json.put("appid", GlobalApp.getInstance().uniqueId);
			json.put("appver", GlobalApp.getVersionName(this));
			json.put("os", GlobalApp.getOsVersion());
			json.put("phone", GlobalApp.getInstance().phoneModel);
			json.put("lang", getLanguage());
			json.put("channelId", 1000);

		} catch (Exception e) {
			e.printStackTrace();
		}
		params.addBodyParameter("data", json.toString().trim());
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (ex instanceof HttpException) { // 网络错误
				}
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int resultCode = json.getInt("resultCode");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void checkConnectedDevice() {
		// Without a remembered device id there is nothing to check, so no request is sent.
		final String pid = PreferencesUtils.getValue(this,
				"CONNECT_LAST_TIME_CONNECTED_PID", "");
		if (TextUtils.isEmpty(pid))
			return;
		String mac = PreferencesUtils.getValue(this,
				"CONNECT_LAST_TIME_CONNECTED_MAC", "");
		String url = "http://server.example/";
		RequestParams params = new RequestParams(url);
		JSONObject json = new JSONObject();
		try {
			json.put("c", "device");
			json.put("m", "check_device");
			json.put("v", 2);
			json.put("deviceId", pid);
			json.put("mac", mac);
			json.put("lang", Locale.getDefault().getLanguage());

		} catch (Exception e) {
			e.printStackTrace();
		}
		params.addBodyParameter("data", json.toString().trim());
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException arg0) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (ex instanceof HttpException) { // 网络错误
				}
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int resultCode = json.getInt("resultCode");
					if (resultCode == 200) {
						JSONObject content = json.getJSONObject("content");
						int result = content.getInt("result");
						String msg = content.getString("message");
						// The result is stored under the device id itself: true when result is 0,
						// false for any other value. For example id "P1" with result 1 stores P1 =
						// false plus the server message, while result 2 stores false and no
						// message.
						PreferencesUtils.saveValue(MainFragActivity.this,
								pid, result == 0 ? true : false);
						if (result == 1) {
							PreferencesUtils.saveValue(MainFragActivity.this,
									"CONNECT_NO_PREVIEW_MESSAGE",
									msg);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}

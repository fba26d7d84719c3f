/*
 * Finds and registers a camera over its control socket. connect picks a product type and calls
 * tryConnect, which runs fetchDeviceInfo: a ProbeTask on a one-thread pool opens a socket to the
 * camera, sends one JSON request and parses the reply, while the caller blocks. On success the
 * model and firmware are copied onto the DeviceInfo, the current SSID, BSSID and model go to
 * preferences, the device is stored in GlobalApp and the database, and successWhat is sent;
 * otherwise failWhat. setHandler, setSuccessWhat and setFailWhat must come before connecting.
 */
package com.dravivia.icam.sportdv.app.common;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.dravivia.icam.sportdv.app.amba.AmbaMainWeiShiActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaUtils;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.DeviceInfo;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiCameraConnector {

	private Context context;
	private String tag = "FlowController";
	/**
	 * Product types tried in order when the device's type is -1; only 1 is added.
	 */
	private ArrayList<Integer> supportedTypes = new ArrayList<Integer>();
	/**
	 * Shared instance created on the first getInstance call with that call's context; contexts
	 * passed later are ignored.
	 */
	static WifiCameraConnector instance;
	private int productType = 0;
	private String modelName = "";
	private String firmwareVersion = "";
	private Handler handler = null;
	private boolean wifiConnected = false;
	private boolean cameraFound = false;
	private int successWhat = -1;
	private int failWhat = -1;
	private boolean paused = false;
	private boolean autoStart = false;
	public DeviceInfo device = null;

	public static WifiCameraConnector getInstance(Context context) {
		if (instance == null)
			instance = new WifiCameraConnector(context);
		return instance;
	}

	public WifiCameraConnector(Context context) {
		this.context = context;
		supportedTypes.add(1);
	}

	class ProbeTask implements Callable<JSONObject> {

		/**
		 * Passed to connectToCamera; the constructor always replaces the default of 5.
		 */
		private int retryCount = 5;

		public ProbeTask(int retryCount) {
			this.retryCount = retryCount;
		}

		/**
		 * The socket is closed in finally whether or not a reply arrives; a null socket makes
		 * queryDeviceInfo return null.
		 */
		public JSONObject probe() throws IOException, JSONException {
			Socket socket = connectToCamera(retryCount);
			try {
				return queryDeviceInfo(socket);
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}

		@Override
		public JSONObject call() throws IOException, JSONException {
			return probe();
		}

	}
	
	private JSONObject queryDeviceInfo(Socket socket) throws IOException, JSONException {
		if (socket != null && socket.isConnected()) {
			for(int i = 0; i < 2; i++){
				switch(i){
				case 0:
					{
						BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
						// The request is a single JSON object with token -3 and msg_id 257 and no
						// line ending.
						bw.write("{\"token\":"+(-3)+",\"msg_id\":"+257+"}");
						bw.flush();
						BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						char[] cbuf = new char[4096];
						String resultStr = "";
						// One read of up to 4096 chars is taken as the whole reply; a read past
						// the 3 s timeout throws, and an empty reply gives null.
						int len = br.read(cbuf);
						if(len != -1){
							resultStr = new String(cbuf, 0, len);
						}
						
						if (!TextUtils.isEmpty(resultStr)) {
							JSONObject jsonObj = new JSONObject(resultStr);
							return jsonObj;
						}
					}
				}
				
			}
		
		}
		return null;
	}
	
	private Socket connectToCamera(int retry) {
		// connects to the camera's control port; a failed attempt ends the loop
		Socket socket = null;
		while (retry > 0) {
			try {
				socket = new Socket(AmbaUtils.CAMERA_IP, 7878);
				// This read timeout bounds how long queryDeviceInfo waits for the camera.
				socket.setSoTimeout(3000);
				socket.setKeepAlive(true); 
				if (socket != null && socket.isConnected()) {
					break;
				}
			} catch (Exception e) {
				retry--;
				e.printStackTrace();
				break;
			}
		}
		return socket;
	}

	public boolean connect(DeviceInfo device) {
		// A stored product type other than -1 is tried alone; -1 sends the device through
		// getMode's type and then every supported type until one succeeds.
		if (device.getmProductType() != -1) {
			return tryConnect(device.getmProductType(), device);
		} else {
			boolean result = tryConnect(getMode(device.getDeviceSSID()), device);
			if (!result) {
				// try all supported connection modes
				for (int i = 0; i < supportedTypes.size(); i++) {
					result = tryConnect(supportedTypes.get(i), device);
					if (result){
						break;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Returns 1 for any SSID.
	 */
	public int getMode(String ssid) {
		return 1;
	}
	
	public void setFailWhat(int what){
		failWhat = what;
	}


	public boolean tryConnect(int productType, DeviceInfo device) {
		boolean ret = false;
		// Only product type 1 is handled; any other type returns false without sending a handler
		// message.
		switch (productType) {
			case 1:
				ret = fetchDeviceInfo(1);
				if (ret) {
					// With autoStart on, the main activity opens before the SSID and preferences
					// are saved, using this.device, which is set just above.
					if(autoStart){
						this.device = device;
						this.device.setmProductModelName(modelName);
						this.device.setDeviceType(this.productType);
						openMainActivity();
					}
					
					// Gets the Wi-Fi service through GlobalApp's current activity, so one must be
					// registered there.
					WifiManager wm = (WifiManager) GlobalApp.getInstance().getCurrentActivity().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wi = wm.getConnectionInfo();
					String SSID = wi.getSSID();
					// The SSID is reported in double quotes for UTF-8 names, so a quoted Cam_1
					// becomes Cam_1; replace removes every quote, including any inside the name.
					if(SSID.startsWith("\"") && SSID.endsWith("\"")){
						SSID = SSID.replace("\"", "");
					}
					String BSSID = wi.getBSSID();
					
					PreferencesUtils.saveValue(context, "CONFIG_SID", SSID);
					PreferencesUtils.saveValue(context, "CONFIG_BSID", BSSID);
					PreferencesUtils.saveValue(context, "CONFIG_MODELNAME", modelName);
					
					device.setmProductModelName(modelName);
					device.setmProductType(this.productType);
					device.setmFWVersion(firmwareVersion);
					GlobalApp.getInstance().saveDeviceInfo(device);
					
					saveDevice(device);
					handler.sendEmptyMessage(successWhat);
				}
				else {
					handler.sendEmptyMessage(failWhat);
				}
				

				break;
		}
		return ret;
	}
	
	public void setSuccessWhat(int what) {
		successWhat = what;
	}

	public void saveDevice(DeviceInfo device) {
		new AppDatabase().saveDevice(device);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Blocks the calling thread on future.get until the probe finishes; socket errors arrive
	 * wrapped in ExecutionException and give false, as do a null reply, a missing or nonzero rval,
	 * or an empty model.
	 */
	public boolean fetchDeviceInfo(int retryCount) {
		boolean ret = false;
		ExecutorService pool = Executors.newFixedThreadPool(1);
		Future<JSONObject> future = pool.submit(new ProbeTask(retryCount));
		try {
			JSONObject obj = future.get();
			if (obj != null) {
				// productType becomes 1 as soon as rval is 0, before model and fw_ver are read, so
				// it stays 1 even if a later getString throws.
				if (obj.has("rval") && obj.getInt("rval") == 0) {
					productType = 1;
					modelName = obj.getString("model");
					firmwareVersion = obj.getString("fw_ver");
					if (!TextUtils.isEmpty(modelName)) {
						ret = true;
						GlobalApp.getInstance().modelName = modelName;
					}
					else {
						ret = false;
					}
				} else {
					ret = false;
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pool.shutdown();
		return ret;
	}

	
	/**
	 * Requires this.device to be set, as tryConnect does when autoStart is on; it records the
	 * model and SSID and flags a pending task in GlobalApp before starting the activity.
	 */
	public void openMainActivity() {
		
		Intent it = new Intent();
		it.setClass(context, AmbaMainWeiShiActivity.class);
		
		PreferencesUtils.saveValue(context, "extra_config_last_model_name", device.getmProductModelName());
		PreferencesUtils.saveValue(context, "extra_config_last_SSID", device.getDeviceSSID());
		GlobalApp.getInstance().setPendingTask(true);
		GlobalApp.getInstance().setCurrentSsid(device.getDeviceSSID());
		GlobalApp.getInstance().saveDeviceInfo(device);
		context.startActivity(it);
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart  =autoStart;
		
		
	}
}

/*
 * Lists scanned Wi-Fi networks, showing each SSID, a marker on the row whose SSID equals the
 * connected one, and a signal icon.
 */
package com.dravivia.icam.sportdv.app.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {

	LayoutInflater inflater;
	List<ScanResult> scanResults;
	private Context context;
	/**
	 * This can arrive wrapped in double quotes, as Android reports a connected SSID; getView
	 * strips the quotes on first use.
	 */
	private String connectedSsid = "";
	
	public WifiListAdapter(Context context, List<ScanResult> scanResults, String ssid) {
		inflater = LayoutInflater.from(context);	
		this.scanResults = scanResults;
		this.context = context;
		connectedSsid = ssid;
	}

	@Override
	public int getCount() {
		return scanResults.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated for every position, so no text or icon carries over from another
		// network.
		View view = inflater.inflate(R.layout.wifi_status, null);
		ScanResult scanResult = scanResults.get(position);
		
		TextView wifiName = (TextView)view.findViewById(R.id.wifi_name);
		wifiName.setText(scanResult.SSID);
		TextView alreadyConnected = (TextView)view.findViewById(R.id.already_connect);
		if(connectedSsid == null || connectedSsid.length() == 0){
			alreadyConnected.setText("");
		}else{
			// All quotes are removed only when the name starts with one, and the field itself
			// changes, so later rows compare against the stripped name.
			if(connectedSsid.startsWith("\"")){
				connectedSsid = connectedSsid.replace("\"", "");
			}
			if(scanResult.SSID.equals(connectedSsid.trim())){
				alreadyConnected.setText(context.getString(R.string.wifi_already_connect));
			}
		}
		ImageView wifiSignal = (ImageView)view.findViewById(R.id.wifi_signal);
		WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The RSSI is bucketed into levels 0 to 4: level 4 shows wifi_4, 3 shows wifi_3, and 0 to
		// 2 show wifi_2.
		int signal = wifi.calculateSignalLevel(scanResult.level, 5);
		if(signal >= 4){
			wifiSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_4));
		}else if(signal == 3){
			wifiSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_3));
		}else if(signal <= 2){
			wifiSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_2));
		}
		return view;
	}
	
}

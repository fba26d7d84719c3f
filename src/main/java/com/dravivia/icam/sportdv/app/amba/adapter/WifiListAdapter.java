/*
 * Lists Wi-Fi scan results, each row showing the network name, a lock for secured networks, an
 * already-connected label for the network matching the given SSID, and one of three signal icons.
 * Every getView call inflates a new row instead of reusing the passed view.
 */
package com.dravivia.icam.sportdv.app.amba.adapter;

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
    private String connectedSsid = "";

    public WifiListAdapter(Context context, List<ScanResult> scanResults, String connectedSsid) {
        inflater = LayoutInflater.from(context);
        this.scanResults = scanResults;
        this.context = context;
        this.connectedSsid = connectedSsid;
    }

    @Override
    public int getCount() {
        return scanResults.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the ScanResult.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.amba_wifi_list_item, null);
        ScanResult result = scanResults.get(i);
        TextView wifiName = (TextView) v.findViewById(R.id.wifi_name);
        wifiName.setText(result.SSID);
        TextView alreadyConnect = (TextView) v.findViewById(R.id.already_connect);
        ImageView lockIcon = (ImageView) v.findViewById(R.id.wifi_password_need);


        // Capabilities that are empty or exactly [ESS] count as open and hide the lock; any other
        // non-null string, such as [WPA2-PSK-CCMP][ESS], shows it.
        if (result.capabilities != null && (result.capabilities.equals("") || result.capabilities.equals("[ESS]"))) {
            lockIcon.setVisibility(View.GONE);
        } else {
            lockIcon.setVisibility(View.VISIBLE);
        }
        if (null != connectedSsid && connectedSsid.length() != 0) {
            // A quoted SSID has all quotes removed, and the result is stored back in the field, so
            // later rows compare against the bare name.
            if (connectedSsid.startsWith("\"")) {
                connectedSsid = connectedSsid.replace("\"", "");
            }
            if (result.SSID.equals(connectedSsid.trim())) {
                alreadyConnect.setText(context.getString(R.string.wifi_already_connect));
                lockIcon.setVisibility(View.GONE);
            }
        } else {
            alreadyConnect.setText("");
        }

        ImageView imageSignal = (ImageView) v.findViewById(R.id.wifi_signal);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Five levels give 0 to 4: 4 uses the strongest icon, 3 the middle one, 0 to 2 the
        // weakest.
        int level = wifiManager.calculateSignalLevel(result.level, 5);
        if (level >= 4) {
            imageSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_s_3));
        } else if (level == 3) {
            imageSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_s_2));
        } else if (level <= 2) {
            imageSignal.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_s_1));
        }
        return v;
    }
}

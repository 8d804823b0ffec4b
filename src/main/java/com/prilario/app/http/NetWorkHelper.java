/*
 * Answers whether the device is on Wi-Fi by asking the platform connectivity service for the Wi-Fi
 * network's info.
 */
package com.prilario.app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkHelper {

	/**
	 * True when Wi-Fi is connected.
	 */
	public static boolean isWifiDataEnable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without Wi-Fi support gets null info, which counts as not connected.
		return wifi != null && wifi.isConnected();
	}

}

/*
 * Reports how the device is connected, using the active network from ConnectivityManager. The
 * result is one of three int codes, or a message text matching that code.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * @return TYPE_WIFI on a connected Wi-Fi network, TYPE_MOBILE on any other connected network,
	 *         TYPE_NOT_CONNECTED when no network is connected
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which is read as not connected. A network that is present
		// but not yet connected also counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return TYPE_NOT_CONNECTED;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return TYPE_WIFI;
		}
		return TYPE_MOBILE;
	}

	public static String getConnectivityStatusString(Context context) {
		int status = getConnectivityStatus(context);
		if (status == TYPE_WIFI) {
			return "Wifi enabled";
		} else if (status == TYPE_MOBILE) {
			return "Mobile data enabled";
		}
		return "Not connected to Internet";
	}
}

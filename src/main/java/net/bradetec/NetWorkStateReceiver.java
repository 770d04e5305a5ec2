/*
 * Maps the active network to one of three SLLib states and passes it to the native side on each
 * connectivity broadcast.
 */
package net.bradetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.bradetec.lib.SLLib;

/**
 * Registered by HomeActivity for connectivity changes; tells the native side which kind of network
 * is up.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		int state;
		if (info == null || !info.isConnected()) {
			state = SLLib.NS_NO_NETWORK;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			state = SLLib.NS_WIFI;
		} else {
			// Any connected network that is not Wi-Fi, whether mobile or another type, is reported
			// as NS_3G.
			state = SLLib.NS_3G;
		}
		SLLib.onNetworkReachabilityChanged(state);
	}
}

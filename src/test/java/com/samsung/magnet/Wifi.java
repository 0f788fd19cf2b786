/*
 * Sets Robolectric's view of the Wi-Fi connection for tests. set() changes only what
 * ConnectivityManager reports. change() also sends the system's state-change broadcast and runs
 * what it posted, so registered receivers react.
 */
package com.samsung.magnet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's Wi-Fi as Robolectric's ConnectivityManager and broadcasts show it. */
public final class Wifi {

	private Wifi() {
	}

	public static NetworkInfo info(boolean connected) {
		// Type Wi-Fi, subtype 0, marked available; only the connected flag varies.
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	public static void set(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a broadcast, code that queries ConnectivityManager sees the change, but
		// receivers are not told.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(connected));
	}

	/** Sends the intent as the system does, and runs what it posted. */
	public static void broadcast(Context context, Intent intent) {
		context.sendBroadcast(intent);
		// Robolectric delivers broadcasts through the main looper, so idling runs the receivers
		// before this returns.
		Recorder.idle();
	}

	/** The connection changes: NETWORK_STATE_CHANGED_ACTION with the new state. */
	public static void change(Context context, boolean connected) {
		set(context, connected);
		// The state is set before the broadcast, so a receiver that queries ConnectivityManager
		// sees the same state as the intent's extra.
		broadcast(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info(connected)));
	}
}

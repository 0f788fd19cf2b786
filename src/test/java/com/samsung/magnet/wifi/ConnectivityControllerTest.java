package com.samsung.magnet.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityControllerTest {

	private Application app;
	private final List<String> events = new ArrayList<String>();
	private ConnectivityController controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		controller = new ConnectivityController(app);
		controller.setConnectivityNotifier(new IConnectivityNotifier() {
			public void onConnected() {
				events.add("connected");
			}

			public void onDisconnected() {
				events.add("disconnected");
			}
		});
	}

	private static NetworkInfo wifi(boolean connected) {
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(connected));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void networkState(boolean connected) {
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(connected)));
	}

	private void apState(int state) {
		broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
	}

	@Test
	public void stateMachineFollowsWifiBroadcasts() {
		setWifi(true);
		controller.init();
		assertEquals(Arrays.asList("connected"), events);

		// already connected: a second CONNECTED changes nothing
		networkState(true);
		networkState(false);
		networkState(false);
		networkState(true);
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertEquals(Arrays.asList("connected", "disconnected", "connected", "disconnected"), events);

		apState(13);
		assertEquals("connected", events.get(4));

		// the AP going off while client Wi-Fi is enabled keeps the state
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		apState(11);
		assertEquals(5, events.size());
		wm.setWifiEnabled(false);
		apState(4);
		assertEquals("disconnected", events.get(5));

		controller.halt();
		assertEquals(Arrays.asList("connected", "disconnected", "connected", "disconnected",
				"connected", "disconnected", "disconnected"), events);
	}

	@Test
	public void startsDisconnectedWithoutWifi() {
		setWifi(false);
		controller.init();
		networkState(true);
		controller.halt();
		assertEquals(Arrays.asList("disconnected", "connected", "disconnected"), events);
	}

	@Test
	public void wifiInfoComesFromTheWifiManager() throws Exception {
		setWifi(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadowInfo = shadowOf(info);
		shadowInfo.setInetAddress(InetAddress.getByName("198.51.100.7"));
		shadowInfo.setSSID("mesh");
		shadowInfo.setRssi(-52);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);

		assertEquals("198.51.100.7", controller.getIP());
		assertEquals("\"mesh\"", controller.getSSID());
		assertEquals(-52, controller.getSignalStrength());
		assertEquals("Connected", controller.getWifiStatus());
		setWifi(false);
		assertEquals("Disconnected", controller.getWifiStatus());
	}
}

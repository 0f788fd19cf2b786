/*
 * Drives ConnectivityController through Wi-Fi broadcasts and Robolectric WifiManager shadows.
 * Every notifier callback is recorded in events, so each test can compare the whole sequence of
 * callbacks. The state-machine tests call Wifi.set before init to choose the first event. They
 * then check that only real transitions add events, while halt adds a disconnected event even when
 * the state is already disconnected. The info test feeds a shadow WifiInfo and configured networks
 * to the IP, SSID, signal, status and security getters. It ends with a WifiManager whose
 * configured network list is null.
 */
package com.samsung.magnet.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;


import com.samsung.magnet.Wifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityControllerTest {

	private Application app;
	/**
	 * This list is filled by the anonymous notifier and compared by the assertions; JUnit makes a
	 * new instance for each test, so every test starts with an empty list.
	 */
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

	/**
	 * Sends the access-point state change with the state as a raw int under the "wifi_state"
	 * extra.
	 */
	private void apState(int state) {
		Wifi.broadcast(app, new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
	}

	@Test
	public void stateMachineFollowsWifiBroadcasts() {
		Wifi.set(app, true);
		controller.init();
		// Client Wi-Fi is on at init, so exactly one "connected" is reported.
		assertEquals(Arrays.asList("connected"), events);

		// already connected: a second CONNECTED changes nothing
		Wifi.change(app, true);
		// Trace: the earlier true adds nothing, this false adds "disconnected", the second false
		// adds nothing, true adds "connected", and WIFI_STATE_DISABLED adds "disconnected", giving
		// four events in all.
		Wifi.change(app, false);
		Wifi.change(app, false);
		Wifi.change(app, true);
		Wifi.broadcast(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertEquals(Arrays.asList("connected", "disconnected", "connected", "disconnected"), events);

		// AP state 13 arrives while disconnected and is reported as connected, at index 4.
		apState(13);
		assertEquals("connected", events.get(4));

		// the AP going off while client Wi-Fi is enabled keeps the state
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		// Client Wi-Fi is enabled, so AP state 11 adds nothing and the count stays at 5.
		apState(11);
		assertEquals(5, events.size());
		wm.setWifiEnabled(false);
		// With client Wi-Fi disabled, AP state 4 reports "disconnected" at index 5.
		apState(4);
		assertEquals("disconnected", events.get(5));

		// halt appends another "disconnected" although the last state was already disconnected.
		controller.halt();
		assertEquals(Arrays.asList("connected", "disconnected", "connected", "disconnected",
				"connected", "disconnected", "disconnected"), events);
	}

	@Test
	public void startsDisconnectedWithoutWifi() {
		Wifi.set(app, false);
		controller.init();
		// Trace: init with Wi-Fi off gives "disconnected", the change gives "connected" and halt
		// gives the final "disconnected".
		Wifi.change(app, true);
		controller.halt();
		assertEquals(Arrays.asList("disconnected", "connected", "disconnected"), events);
	}

	/**
	 * Sets one KeyMgmt bit, which is what decides whether the network counts as secure.
	 */
	private static WifiConfiguration network(String ssid, int keyManagement) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.allowedKeyManagement.set(keyManagement);
		return config;
	}

	@Test
	public void wifiInfoComesFromTheWifiManager() throws Exception {
		Wifi.set(app, true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadowInfo = shadowOf(info);
		shadowInfo.setInetAddress(InetAddress.getByName("198.51.100.7"));
		shadowInfo.setSSID("mesh");
		shadowInfo.setRssi(-52);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);

		// getIP returns the shadow connection's address in dotted form.
		assertEquals("198.51.100.7", controller.getIP());
		assertEquals("\"mesh\"", controller.getSSID());
		assertEquals(-52, controller.getSignalStrength());
		assertEquals("Connected", controller.getWifiStatus());

		// getSSID() quotes the SSID, as config.SSID does: a WPA network is secure, an open one not
		wm.addNetwork(network("\"mesh\"", WifiConfiguration.KeyMgmt.WPA_PSK));
		wm.addNetwork(network("\"cafe\"", WifiConfiguration.KeyMgmt.NONE));
		assertTrue(controller.isSecureNetwork());
		// The quoted SSID now matches the open network, so the result is not secure.
		shadowInfo.setSSID("cafe");
		assertFalse(controller.isSecureNetwork());
		Wifi.set(app, false);
		// The status turns Disconnected once client Wi-Fi is off, with the connection info left
		// unchanged.
		assertEquals("Disconnected", controller.getWifiStatus());

		// with client Wi-Fi disabled the configured networks can be null: not secure
		IWifiManager service = (IWifiManager) Proxy.newProxyInstance(IWifiManager.class.getClassLoader(),
				new Class<?>[] { IWifiManager.class }, (proxy, method, args) -> 0);
		WifiManager disabled = new WifiManager(app, service, Looper.getMainLooper()) {
			@Override
			public List<WifiConfiguration> getConfiguredNetworks() {
				return null;
			}
		};
		// Swaps the manager held by the controller's mWifiUtils, so isSecureNetwork reads the null
		// network list.
		ReflectionHelpers.setField(ReflectionHelpers.getField(controller, "mWifiUtils"), "mWifiManager", disabled);
		assertFalse(controller.isSecureNetwork());
	}
}

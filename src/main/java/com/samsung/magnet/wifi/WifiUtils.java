/*
 * Answers status queries about the device's Wi-Fi: SSID, signal, IP, connection status, and
 * whether the network is secured. Each public query first asks the hidden isWifiApEnabled method
 * whether the device is hosting a hotspot. It then reads either the client connection info or the
 * hotspot configuration. The only state is the two system services fetched in the constructor.
 */
package com.samsung.magnet.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.List;

public class WifiUtils {

	private ConnectivityManager mConnManager;
	private WifiManager mWifiManager;

	public WifiUtils(Context context) {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * In AP mode the SSID comes from the hotspot configuration, or is "Unknown" when that can't be
	 * read. In client mode it is whatever the connection info reports.
	 */
	public String getWifiSSID() {
		String ssid = "";

		if (!isWifiApEnabled()) {
			ssid = mWifiManager.getConnectionInfo().getSSID();
		} else {
			WifiConfiguration apConf = getWifiApConfiguration();
			if (apConf != null) {
				ssid = apConf.SSID;
			} else {
				ssid = "Unknown";
			}
		}

		return ssid;
	}

	/**
	 * Client mode returns the connection's RSSI. AP mode has no link to measure and returns 0.
	 */
	public int getSignalStrength() {
		int signalStrength = 0;

		if (!isWifiApEnabled()) {
			signalStrength = mWifiManager.getConnectionInfo().getRssi();
		}

		return signalStrength;
	}

	/**
	 * AP mode returns a fixed address rather than querying an interface.
	 */
	public String getWifiIP() {
		String ip = "0.0.0.0";
		if (!isWifiApEnabled()) {
			int ipAddress = mWifiManager.getConnectionInfo().getIpAddress();
			ip = intToIp(ipAddress);
		} else {
			ip = "192.168.43.1";
		}

		return ip;
	}

	/**
	 * The int holds the address lowest byte first, so bytes 0x01, 0x02, 0x03 and 0x04, from low to
	 * high, print in that order. Masking with 0xFF drops the sign bits that the arithmetic shift
	 * brings in for the top byte.
	 */
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	public String getWifiStatus() {
		String status = "";

		if (!isWifiApEnabled()) {
			NetworkInfo netInfo = mConnManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (netInfo.isConnected()) {
				status = "Connected";
			} else {
				status = "Disconnected";
			}
		} else {
			status = "AP Mode";
		}

		return status;
	}

	/**
	 * Any reflection failure is logged and reported as false, so devices without the hidden method
	 * are treated as client mode.
	 */
	public boolean isWifiApEnabled() {
		Method methods;
		try {
			methods = mWifiManager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) methods.invoke(mWifiManager);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private WifiConfiguration getWifiApConfiguration() {
		Method methods;
		try {
			methods = mWifiManager.getClass().getMethod("getWifiApConfiguration");
			return (WifiConfiguration) methods.invoke(mWifiManager);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the security of the first saved configuration whose SSID matches the current one.
	 * Missing connection info or no match gives false.
	 */
	public boolean isSecureNetwork() {
		if (!isWifiApEnabled()) {
			// Client mode
			WifiInfo wInfo = mWifiManager.getConnectionInfo();
			if (wInfo != null) {
				String ssid = wInfo.getSSID();
				// config.SSID holds it in double quotes; getSSID() gives a UTF-8 SSID quoted already.
				if (!ssid.startsWith("\"")) {
					ssid = convertToQuotedString(ssid);
				}

				List<WifiConfiguration> lNetworks = mWifiManager
						.getConfiguredNetworks();
				// null while client Wi-Fi is disabled
				if (lNetworks == null) {
					return false;
				}
				for (WifiConfiguration config : lNetworks) {
					if (config.SSID.equals(ssid)) {
						return isSecureConfig(config);
					}
				}
			}

			return false;
		} else {
			// AP mode
			return isSecureConfig(getWifiApConfiguration());
		}
	}

	/**
	 * Example: a key-management set of {WPA_PSK} gives true and {NONE} gives false. An empty set
	 * has cardinality 0, so it also gives true.
	 */
	private boolean isSecureConfig(WifiConfiguration config) {
		if (config != null) {
			BitSet keyMngt = config.allowedKeyManagement;
			// only key management 0 (none) set means an open network
			if (keyMngt.cardinality() == 1 && keyMngt.get(WifiConfiguration.KeyMgmt.NONE)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private String convertToQuotedString(String string) {
		return "\"" + string + "\"";
	}
}

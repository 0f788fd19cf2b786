/*
 * Tracks whether the device has a usable Wi-Fi link, meaning a client connection, its own hotspot,
 * or an interface named mesh0, and reports changes to an IConnectivityNotifier. init acquires a
 * high-performance Wi-Fi lock, then either notifies at once when mesh0 is up or runs START and
 * registers a receiver for three Wi-Fi broadcasts. Each broadcast is mapped to an event by
 * handleWifiIntent and fed to handleEvents, a synchronized OFF/CONNECTED/DISCONNECTED state
 * machine that calls the notifier on each transition. halt drives HALT, unregisters the receiver
 * when one was registered, and releases the lock. Set a notifier before init, and call init before
 * halt.
 */
package com.samsung.magnet.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

public class ConnectivityController {

	private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	private static final String EXTRA_WIFI_AP_STATE = "wifi_state";

	/**
	 * Each array lists the raw AP-state integers from the broadcast extra that compApStates treats
	 * as that state.
	 */
	public static final int[] WIFI_AP_STATE_DISABLED = { 1, 11 };
	public static final int[] WIFI_AP_STATE_ENABLED = { 3, 13 };
	public static final int[] WIFI_AP_STATE_FAILED = { 4 };

	private static final String TAG = "ConnectivityController";

	// @formatter:off
	private enum States { 	OFF,
					CONNECTED,
					DISCONNECTED };

	/**
	 * START and HALT come from init and halt. The other events are mapped from broadcasts in
	 * handleWifiIntent.
	 */
	private enum SupportedEvents {	START,
							CONNECTED,
							DISCONNECTED,
							AP_ENABLED,
							AP_DISABLED,
							WIFI_DISABLED,
							HALT};
	// @formatter:on

	private IConnectivityNotifier mNotifier;
	private WifiManager mWifiManager;
	private WifiUtils mWifiUtils;

	private boolean DEBUG = true;
	private Context mContext;
	private States mState;
	private WifiManager.WifiLock mWifiLock;
	private boolean wasMeshUp = false;

	public ConnectivityController(Context context) {
		mState = States.OFF;
		mContext = context;

		mWifiUtils = new WifiUtils(mContext);

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Guards mNotifier so that swapping the notifier and calling it don't interleave. This field,
	 * mFilter and mReceiver are initialised before the constructor body runs, even though they
	 * appear after it.
	 */
	private Object mNotifierLock = new Object();

	public void setConnectivityNotifier(IConnectivityNotifier notifier) {
		synchronized (mNotifierLock) {
			mNotifier = notifier;
		}
	}

	/**
	 * Both branches call the notifier, so one must be set first. The lock acquired here is
	 * released in halt, so calls must pair init with halt.
	 */
	public void init() {
		LOGD("-- init --");

		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
				"Magnet_lock");
		mWifiLock.acquire();

		if (isMeshInterfaceUp()) {
			// mesh is already up: notify directly, no receiver is registered
			// (and none is unregistered on halt)
			wasMeshUp = true;
			mNotifier.onConnected();
		} else {
			wasMeshUp = false;
			// START picks CONNECTED or DISCONNECTED from the current client or AP state and
			// notifies before any broadcast arrives.
			handleEvents(SupportedEvents.START);

			mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			mFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
			mContext.registerReceiver(mReceiver, mFilter);
		}
	}

	public void halt() {
		handleEvents(SupportedEvents.HALT);

		if (!wasMeshUp) {
			mContext.unregisterReceiver(mReceiver);
		}

		mWifiLock.release();
	}

	private final IntentFilter mFilter = new IntentFilter();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Registering replays the last sticky broadcast for each action. Skipping it avoids
			// re-reporting the state that START already captured.
			if (!isInitialStickyBroadcast()) {
				handleWifiIntent(intent);
			}
		}
	};

	private void handleWifiIntent(Intent intent) {
		final String action = intent.getAction();
		LOGD("Received inten action: " + action);

		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			// Only Wi-Fi-type NetworkInfo drives events; other types are ignored.
			NetworkInfo wifiNetInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			if (wifiNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				NetworkInfo.State netState = wifiNetInfo.getState();
				LOGD("NetworkInfo is: " + netState);

				// any state other than CONNECTED counts as a disconnection
				if (netState == NetworkInfo.State.CONNECTED) {
					handleEvents(SupportedEvents.CONNECTED);
				} else if (netState != NetworkInfo.State.CONNECTED) {
					handleEvents(SupportedEvents.DISCONNECTED);
				}
			}
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// Only the DISABLED value produces an event. Enabling, enabled and unknown states are
			// ignored, because connection is reported later through NETWORK_STATE_CHANGED.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			if (WifiManager.WIFI_STATE_DISABLED == state) {
				handleEvents(SupportedEvents.WIFI_DISABLED);
			}
		} else if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra gives -1, which matches none of the state arrays, so the intent is
			// ignored.
			int apState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1);
			if (compApStates(apState, WIFI_AP_STATE_ENABLED)) {
				handleEvents(SupportedEvents.AP_ENABLED);
			} else if (compApStates(apState, WIFI_AP_STATE_DISABLED)
					|| compApStates(apState, WIFI_AP_STATE_FAILED)) {
				handleEvents(SupportedEvents.AP_DISABLED);
			}
		}
	}

	/**
	 * Synchronized so that broadcast-driven events and init/halt calls run one at a time.
	 * Combinations not listed leave mState unchanged, so listeners see each transition once. For
	 * example, AP_DISABLED while CONNECTED with client Wi-Fi still enabled stays CONNECTED, and
	 * CONNECTED while already CONNECTED notifies nothing.
	 */
	private synchronized void handleEvents(SupportedEvents event) {
		States lastState = mState;

		LOGD("Received Event: " + event);

		// This'll be your state machine. mState is the state label, and the
		// actions are determined by the event you're receiving
		switch (mState) {
		case OFF: {
			if (event == SupportedEvents.START) {
				if (checkWifiConnected() || isWifiApEnabled()) {
					synchronized (mNotifierLock) {
						mNotifier.onConnected();
					}
					mState = States.CONNECTED;
				} else {
					synchronized (mNotifierLock) {
						mNotifier.onDisconnected();
					}
					mState = States.DISCONNECTED;
				}
			}

			break;
		}

		case CONNECTED: {
			if (event == SupportedEvents.DISCONNECTED
					|| event == SupportedEvents.WIFI_DISABLED
					|| (event == SupportedEvents.AP_DISABLED && !mWifiManager
							.isWifiEnabled())) {
				synchronized (mNotifierLock) {
					mNotifier.onDisconnected();
				}

				mState = States.DISCONNECTED;
			}
			break;
		}

		case DISCONNECTED: {
			if (event == SupportedEvents.CONNECTED
					|| event == SupportedEvents.AP_ENABLED) {
				if (event == SupportedEvents.AP_ENABLED) {
					// The sleep runs while this method's monitor is held, so other events wait
					// until it ends.
					try {
						// short delay after the AP comes up before notifying
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				synchronized (mNotifierLock) {
					mNotifier.onConnected();
				}

				mState = States.CONNECTED;
			}

			break;
		}
		}

		// HALT is checked outside the switch so it applies from every state, including OFF. It
		// always notifies a disconnection and returns to OFF.
		if (event == SupportedEvents.HALT) {
			synchronized (mNotifierLock) {
				mNotifier.onDisconnected();
			}

			mState = States.OFF;
		}

		LOGD("Event: " + event + ";  " + lastState + " --> " + mState);
	}

	/**
	 * Used only for the START decision; later changes arrive through broadcasts.
	 */
	private boolean checkWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mWifi.isConnected();
	}

	/**
	 * Builds an open-authentication configuration with the given SSID. Returns the hidden method's
	 * result, or false when the lookup or the invocation throws.
	 */
	public boolean setWifiApEnabled(String SSID, boolean enable) {
		WifiConfiguration netConfig = new WifiConfiguration();
		netConfig.SSID = SSID;
		netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

		// the AP methods are hidden, so they're looked up by reflection
		Method m;
		try {
			m = mWifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			return (Boolean) m.invoke(mWifiManager, netConfig, enable);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing interface and a SocketException both count as down.
	 */
	private boolean isMeshInterfaceUp() {
		try {
			NetworkInterface iface = NetworkInterface.getByName("mesh0");
			if (iface != null && iface.isUp()) {
				return true;
			}
		} catch (SocketException e) {
			return false;
		}

		return false;
	}

	public boolean isWifiApEnabled() {
		Method m;
		try {
			m = mWifiManager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) m.invoke(mWifiManager);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Linear membership test. For example, apState 13 matches WIFI_AP_STATE_ENABLED, while 4
	 * matches only WIFI_AP_STATE_FAILED.
	 */
	private boolean compApStates(int state, int[] apStateConst) {
		for (int val : apStateConst) {
			if (state == val) {
				return true;
			}
		}

		return false;
	}

	private void LOGD(String logMsg) {
		if (DEBUG)
			Log.d(TAG, logMsg);
	}

	/**
	 * The getters below delegate to WifiUtils, which answers from the hotspot configuration while
	 * hotspot mode is on.
	 */
	public String getIP() {
		return mWifiUtils.getWifiIP();
	}

	public String getSSID() {
		return mWifiUtils.getWifiSSID();
	}

	public int getSignalStrength() {
		return mWifiUtils.getSignalStrength();
	}

	public String getWifiStatus() {
		return mWifiUtils.getWifiStatus();
	}

	public boolean isSecureNetwork() {
		return mWifiUtils.isSecureNetwork();
	}
}

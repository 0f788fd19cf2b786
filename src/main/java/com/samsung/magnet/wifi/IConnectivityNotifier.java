/*
 * Two parameterless callbacks, one for each change of Wi-Fi usability.
 */
package com.samsung.magnet.wifi;

/**
 * Told by ConnectivityController when Wi-Fi becomes usable or stops being usable.
 */
public interface IConnectivityNotifier {

	void onConnected();

	void onDisconnected();
}

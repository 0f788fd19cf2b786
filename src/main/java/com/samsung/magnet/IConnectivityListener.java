/*
 * Callback that ConnectivityUtils calls with one INTERFACE_TYPE_* value and one NET_STATE_* value;
 * the two value sets overlap numerically, starting at 0.
 */
package com.samsung.magnet;

interface IConnectivityListener {

    public static final int NET_STATE_CONNECTED = 0;
    public static final int NET_STATE_DISCONNECTED = 1;

    public static final int INTERFACE_TYPE_WIFI = 0;
    public static final int INTERFACE_TYPE_WIFIP2P = 1;
    public static final int INTERFACE_TYPE_WIFIAP = 2;

    public void onChangedConnectivity(int interfaceType, int status);
}

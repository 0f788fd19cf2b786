/*
 * Tracks Wi-Fi, Wi-Fi Direct and Wi-Fi hotspot state for one Context and reports it to a single
 * IConnectivityListener. setListener registers a broadcast receiver when a listener is set and
 * unregisters it when null is passed. The receiver turns each system broadcast into an interface
 * type plus a connected or disconnected state, and forwards that pair through notifyListener. The
 * same interface-type constants drive the synchronous queries: getInterfaceName maps a type to a
 * network interface name for getIp4Address, and isAvailableInterfaceType checks the current state.
 * The class also owns one partial wake lock, acquired and released on demand.
 */
package com.samsung.magnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

class ConnectivityUtils {

    private static final String TAG = "magnet";

    /**
     * Hotspot state broadcast action and its int extra key, both matched by the receiver in
     * onReceive.
     */
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final String EXTRA_WIFI_AP_STATE = "wifi_state";

    /**
     * getInterfaceName returns this name for both INTERFACE_TYPE_WIFI and INTERFACE_TYPE_WIFIAP,
     * so those two types give the same address in getIp4Address.
     */
    public static final String INTERFACE_NAME_WLAN0 = "wlan0";

    public static final String INTERFACE_NAME_WIFIP2P = "p2p-wlan0-0";

    private Context mContext = null;

    /**
     * True while mBroadcastReceiver is registered on mContext; it stops a second registration and
     * an unregister of a receiver that was never registered.
     */
    private boolean mRegisted = false;

    private IConnectivityListener mListener = null;

    /**
     * Created on the first acqureWakeLock call and reused afterwards.
     */
    private PowerManager.WakeLock mWakeLock = null;

    public ConnectivityUtils(Context context) {
        mContext = context;
    }

    /**
     * A non-null listener passed while already registered only replaces mListener, because the
     * receiver reads mListener on each broadcast. Passing null unregisters the receiver if it was
     * registered and clears the flag.
     */
    public void setListener(IConnectivityListener listener) {
        mListener = listener;

        if (mListener == null) {
            if (mRegisted) {
                mContext.unregisterReceiver(mBroadcastReceiver);
            }
            mRegisted = false;
        } else {
            if (mRegisted) {
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mBroadcastReceiver, filter);
            mRegisted = true;
        }
    }

    /**
     * Any value other than the three INTERFACE_TYPE_* constants logs a warning and returns null,
     * and getIp4Address turns that null into an empty string.
     */
    public String getInterfaceName(int interfaceType) {
        if (interfaceType == IConnectivityListener.INTERFACE_TYPE_WIFI) {
            return INTERFACE_NAME_WLAN0;
        } else if (IConnectivityListener.INTERFACE_TYPE_WIFIP2P == interfaceType) {
            return INTERFACE_NAME_WIFIP2P;
        } else if (IConnectivityListener.INTERFACE_TYPE_WIFIAP == interfaceType) {
            return INTERFACE_NAME_WLAN0;
        } else {
            Log.w(TAG, "ConnectivityUtils.getInterfaceName : "
                    + "invalid interface type (" + interfaceType + ")");
            return null;
        }
    }

    /**
     * Unknown types return false. The hotspot type counts as available when it is enabled, while
     * Wi-Fi and Wi-Fi Direct need a connected network.
     */
    public boolean isAvailableInterfaceType(int interfaceType) {
        if (interfaceType == IConnectivityListener.INTERFACE_TYPE_WIFI) {
            return isWifiConnected();
        } else if (IConnectivityListener.INTERFACE_TYPE_WIFIP2P == interfaceType) {
            return isWifiP2pConnected();
        } else if (IConnectivityListener.INTERFACE_TYPE_WIFIAP == interfaceType) {
            return isWifiApEnabled();
        } else {
            Log.w(TAG, "ConnectivityUtils.isAvailableInterfaceType : "
                    + "invalid interface type (" + interfaceType + ")");
            return false;
        }
    }

    public String getIp4Address(int interfaceType) {
        try {
            String name = getInterfaceName(interfaceType);
            NetworkInterface intf = (name == null) ? null : NetworkInterface.getByName(name);
            if (intf == null) {
                return "";
            }
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (inetAddress.isLoopbackAddress()) {
                    continue;
                }
                if (inetAddress instanceof Inet4Address) {
                    return inetAddress.getHostAddress();
                }
            }
        } catch (SocketException e) {
        }
        return "";
    }

    /**
     * Returns the Wi-Fi MAC unchanged for every type except Wi-Fi Direct, and returns null when
     * WifiManager gives no connection info.
     */
    public String getMacAddress(int interfaceType) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            Log.e(TAG, "Fail to getMacAddress");
            return null;
        }
        if (IConnectivityListener.INTERFACE_TYPE_WIFIP2P != interfaceType) {
            return wifiInfo.getMacAddress();
        }

        // Wi-Fi Direct address: the Wi-Fi MAC with the locally administered bit set
        String firstMac = wifiInfo.getMacAddress().substring(0, 2);
        // firstMac holds the first octet's two hex digits and lastMac holds the rest, including
        // the leading colon: "a4:5e:60:01:02:03" splits into "a4" and ":5e:60:01:02:03".
        String lastMac = wifiInfo.getMacAddress().substring(2, wifiInfo.getMacAddress().length());
        // Integer.toHexString drops leading zeros, and OR-ing 2 into an octet below 0x10 keeps it
        // below 0x10, so the "0" is put back by hand. For example, "00" becomes 0 | 2 = 2, printed
        // as "2", then padded to "02".
        if (firstMac.substring(0,1).equals("0")) {
            return new StringBuilder().append("0")
                    .append(Integer.toHexString(Integer.parseInt(firstMac, 16) | 2))
                    .append(lastMac).toString().toLowerCase();
        } else {
            // Octets from 0x10 upward always print as two digits. For example, 0xa4 | 2 = 0xa6, so
            // "a4:5e:60:01:02:03" becomes "a6:5e:60:01:02:03".
            return new StringBuilder().append(Integer.toHexString(Integer.parseInt(firstMac, 16) | 2))
                    .append(lastMac).toString().toLowerCase();
        }
    }

    /**
     * If the lock is already held, it is released once before acquiring again. Repeated calls
     * therefore leave a single hold on the reference-counted lock, and one releaseWakeLock call
     * frees it.
     */
    public void acqureWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerMgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Magnet Wake Lock");
            Log.d(TAG, "acqureWakeLock : new");
        }
        if (mWakeLock.isHeld()) {
            Log.w(TAG, "acqureWakeLock : already acquire");
            mWakeLock.release();
        }
        Log.d(TAG, "acqureWakeLock : acquire");
        mWakeLock.acquire();
    }

    /**
     * Does nothing when the lock was never created or is not held, so it may be called without a
     * matching acquire.
     */
    public void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            Log.d(TAG, "releaseWakeLock");
            mWakeLock.release();
        }
    }

    /**
     * A missing NetworkInfo for TYPE_WIFI counts as not connected.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo == null) {
            Log.e(TAG, "Fail to get Wi-Fi info");
            return false;
        }
        if (netInfo.isConnected()) {
            Log.d(TAG, "ConnectivityUtils.isWifiConnected()");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check as isWifiConnected, applied to the Wi-Fi Direct network type.
     */
    private boolean isWifiP2pConnected() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 13: hidden network type for Wi-Fi Direct
        NetworkInfo netInfo = connManager.getNetworkInfo(13);
        if (netInfo == null) {
            Log.e(TAG, "Fail to get Wi-Fi Direct info");
            return false;
        }
        if (netInfo.isConnected()) {
            Log.d(TAG, "ConnectivityUtils.isWifiP2pConnected()");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up isWifiApEnabled on the WifiManager's runtime class by reflection. A missing method
     * or a failed invocation is logged and reported as not enabled.
     */
    private boolean isWifiApEnabled() {
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        Method m = null;
        try {
            m = wifiMgr.getClass().getMethod("isWifiApEnabled");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "ConnectivityUtils.isWifiApEnabled : " + e);
            return false;
        }
        try {
            boolean apEnabled = (Boolean) m.invoke(wifiMgr);
            if (apEnabled) {
                Log.w(TAG, "ConnectivityUtils.isWifiApEnabled");
                return true;
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "ConnectivityUtils.isWifiApEnabled : " + e);
            return false;
        } catch (IllegalAccessException e) {
            Log.w(TAG, "ConnectivityUtils.isWifiApEnabled : " + e);
            return false;
        } catch (InvocationTargetException e) {
            Log.w(TAG, "ConnectivityUtils.isWifiApEnabled : " + e);
            return false;
        }
        return false;
    }

    /**
     * Registered without a Handler, so Android delivers these broadcasts on the Context's main
     * thread, and the listener callbacks run there too.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }
            // Skips the sticky broadcast replayed at registration, so the listener only hears
            // changes made after setListener and not the state at that moment.
            if (isInitialStickyBroadcast()) {
                return;
            }
            if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (netInfo == null) {
                    Log.d(TAG, "fail to extrainfo : " + action);
                    return;
                }
                // Every Wi-Fi Direct state that is not connected, including connecting, is
                // reported as disconnected.
                if (netInfo.isConnected()) {
                    notifyListener(IConnectivityListener.INTERFACE_TYPE_WIFIP2P,
                            IConnectivityListener.NET_STATE_CONNECTED);
                } else {
                    notifyListener(IConnectivityListener.INTERFACE_TYPE_WIFIP2P,
                            IConnectivityListener.NET_STATE_DISCONNECTED);
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (netInfo == null) {
                    Log.d(TAG, "fail to extrainfo : " + action);
                    return;
                }
                // Only TYPE_WIFI info is used. States other than CONNECTED and DISCONNECTED, such
                // as CONNECTING, produce no callback.
                if (ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
                    NetworkInfo.State netState = netInfo.getState();
                    if (NetworkInfo.State.CONNECTED == netState) {
                        notifyListener(IConnectivityListener.INTERFACE_TYPE_WIFI,
                                IConnectivityListener.NET_STATE_CONNECTED);
                    } else if (NetworkInfo.State.DISCONNECTED == netState) {
                        notifyListener(IConnectivityListener.INTERFACE_TYPE_WIFI,
                                IConnectivityListener.NET_STATE_DISCONNECTED);
                    }
                }
            } else if (action.equals(WIFI_AP_STATE_CHANGED_ACTION)) {
                // A missing extra gives -1, which matches neither branch, so no callback is sent;
                // any other unlisted state is ignored the same way.
                int apState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1);
                // 13 / 11: hidden Wi-Fi AP enabled / disabled states
                if (apState == WifiManager.WIFI_STATE_ENABLED
                        || apState == 13) {
                    notifyListener(IConnectivityListener.INTERFACE_TYPE_WIFIAP,
                            IConnectivityListener.NET_STATE_CONNECTED);
                } else if (apState == WifiManager.WIFI_STATE_DISABLED
                        || apState == 11) {
                    notifyListener(IConnectivityListener.INTERFACE_TYPE_WIFIAP,
                            IConnectivityListener.NET_STATE_DISCONNECTED);
                }
            }
        }
    };

    /**
     * Drops the event when no listener is set, for example after setListener(null).
     */
    private void notifyListener(int interfaceType, int status) {
        if (mListener != null) {
            mListener.onChangedConnectivity(interfaceType, status);
        }
    }
}

package com.samsung.magnet;

/**
 * IMagnetManagerListener is an interface class to give the application the
 * ability to receive events of Magnet.
 *
 * @see IMagnetManager
 */
public interface IMagnetManagerListener {

    /**
     * Manager start reason and error constants.
     */
    public static final int STARTED_BY_USER         = 0;
    public static final int STARTED_BY_RECONNECTION = 1;
    public static final int ERROR_START_FAIL        = 1000;
    /**
     * Start reasons (0, 1) are passed to onStarted, and errors (1000 and above) to onError. The
     * two sets never share a value. After ERROR_START_FAIL, start may be called again once network
     * and Wi-Fi work.
     */
    public static final int ERROR_UNEXPECTED_STOP   = 1001;

    /**
     * Notifies the started local Node to the application.
     *
     * If the creating DeviceId fails, force IMagnetManagerListener.onError is
     * called with an error code. Then, the API can be called again after
     * checking network and WiFi state is working properly.
     *
     * @attention none
     *
     * @param nodeName Node name
     * @param startReason Reason for starting Magnet
     *
     * @see IMagnetManager#start(int)
     * @see #onNetworkDisconnected()
     * @see #onError(int)
     */
    public void onStarted(String nodeName, int startReason);

    /**
     * Notifies the disconnected network to the application.
     *
     * @attention none
     *
     * @see IMagnetManager#start(int)
     * @see #onStarted(String, int)
     * @see #onError(int)
     */
    public void onNetworkDisconnected();

    /**
     * Notifies the error code to the application.
     *
     * @attention none
     *
     * @param errorCode Error code
     *
     * @see IMagnetManager#start(int)
     * @see #onStarted(String, int)
     * @see #onNetworkDisconnected()
     */
    public void onError(int errorCode);
}

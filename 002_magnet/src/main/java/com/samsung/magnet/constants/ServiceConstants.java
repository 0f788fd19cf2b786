/*
 * Holds values shared by the service and its agents: the SDK versions an agent may register with,
 * the public channel name that requests without a channel fall back to, the package name, the
 * reason codes placed under "error" in replies, and the event kinds reported by the channel layer.
 */
package com.samsung.magnet.constants;

public class ServiceConstants {
    
    /** The array of supported sdk versions. */
    public static final int[] SUPPORTED_SDK_VERSIONS = new int[] { 5 };
    /** The public magnet channel. */
    public static final String PUBLIC_MAGNET_CHANNEL = "Magnet";
    /** The magnet service package name. */
    public static final String MAGNET_SERVICE_PACKAGE_NAME = "com.samsung.magnet";
    /** Magnet core is not initialized. */
    public static final int REASON_MAGNET_CORE_NOT_INIT = -1;
    /** The reason magnet core failed. */
    public static final int REASON_MAGNET_CORE_FAILED = -2;
    /** Magnet timed out responding to us */
    public static final int REASON_MAGNET_CORE_TIMEOUT = -3;
    /** The reason transaction expired. */
    public static final int REASON_TRANSACTION_EXPIRED = -4;
    /** Requested channel not added to list of in use channels */
    public static final int REASON_CHANNEL_NOT_FOUND = -5;
    /** The file to be removed is not found locally */
    public static final int REASON_FILE_NOT_FOUND = -6;
    /** Transaction is on going */
    public static final int REASON_TRANSACTION_ONGOING = 69;

    /**
     * MagnetService turns PEERS, NO_PEERS and LISTENING (while connected) into service state, and
     * forwards JOIN, LEAVE and any LISTENING received without connectivity to agents as
     * CHANNEL_EVENT, using the enum's name as the event text.
     */
    public static enum ServiceEvent { LISTENING, PEERS, NO_PEERS, JOIN, LEAVE };
}

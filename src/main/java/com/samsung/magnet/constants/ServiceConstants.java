/*
 * Configuration shared by the service: accepted SDK versions, the default public channel name and
 * reason codes put in the "error" field of replies.
 */
package com.samsung.magnet.constants;

public class ServiceConstants {
	
	//SDK versions accepted from agents
	public static final int[] SUPPORTED_SDK_VERSIONS = {6};

	//Channel related constants
	public static final String PUBLIC_MAGNET_CHANNEL = "Magnet";

	//Put all related Magnet Service constants
	public static final String MAGNET_SERVICE_PACKAGE_NAME = "com.samsung.magnet";
	public static final int REASON_MAGNET_CORE_NOT_INIT = -1;
	public static final int REASON_MAGNET_CORE_FAILED = -2;
	public static final int REASON_MAGNET_CORE_TIMEOUT = -3;
	public static final int REASON_TRANSACTION_EXPIRED = -4;
	/**
	 * The only positive reason: a file share was started, and its outcome arrives later as another
	 * SERVICE_SEND_RETURN.
	 */
	public static final int REASON_TRANSACTION_ONGOING = 1;
	public static final int REASON_CHANNEL_NOT_FOUND = -5;
	public static final int REASON_FILE_NOT_FOUND = -6;


	
	public static enum ServiceEvent{
		LISTENING,
		PEERS,
		NO_PEERS,
		JOIN,
		LEAVE,
		CLOSEST_PEER_UPDATED
	}
}

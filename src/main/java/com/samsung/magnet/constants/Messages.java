/*
 * Integer codes carried in Message.what between agents and MagnetService. A negative code is the
 * failure form of the positive code with the same magnitude, for example SERVICE_PEERS 3 and
 * SERVICE_NO_PEERS -3. Codes are grouped by tens: single digits and teens are service-level, 20s
 * are channel membership, 30s are outgoing sends, 40s are decisions on incoming files, 50s are
 * received-data callbacks, and 99 is a generic channel event. MagnetService's handler relays the
 * notification codes to every agent registered on the bundle's channel.
 */
package com.samsung.magnet.constants;

/**
 * Describes the different Messages the can be sent to Service from the Agent
 */
public abstract class Messages {

	/**
	 * From this point Messages don't need to pass by the Channel layer
	 */
	public static final int SERVICE_VERIFY_SDK = 1; //triggers the registration of Agent -- callback: -1/2/3/4
	/**
	 * Sent only to an agent whose sdk_version is not in ServiceConstants.SUPPORTED_SDK_VERSIONS;
	 * that agent is not registered.
	 */
	public static final int SERVICE_INVALID_SDK = -1; // error
	public static final int SERVICE_CONNECTIVITY = 2;
	public static final int SERVICE_NO_CONNECTIVITY = -2;
	public static final int SERVICE_PEERS = 3;
	public static final int SERVICE_NO_PEERS = -3;
	public static final int SERVICE_AGENT_ACCEPTED = 4; //when it answered the first message
	public static final int SERVICE_UNREGISTER = 5; //triggers the unregistration of Agent from all channels and notifications
	public static final int SERVICE_CONNECTED_NODES = 6; //gets a list of current connected nodes -- callback: 11
	public static final int SERVICE_JOINED_CHANNELS = 7; //gets all channels that the Agent (through the Application) has joined
	public static final int SERVICE_SET_PROPERTY = 8; //sets a property of the local node and shares it with the peers
	public static final int SERVICE_GET_PROPERTY = 9; //gets a property of the local or a remote node -- callback: 9
	public static final int SERVICE_CONNECTED_NODES_RES = 11; //Agent's version of SERVICE_CONNECTED_NODES -- returns the list of connected nodes
	public static final int SERVICE_CLOSEST_PEER_UPDATED = 13; //Indicates the closest peer information has been updated.  No callback.
	/**
	 * Reply to SERVICE_SET_PROPERTY, SHARE_FILE and SEND_DATA carrying trans_id; an "error" key is
	 * present only when something is reported.
	 */
	public static final int SERVICE_SEND_RETURN = 10;


	/**
	 * From this point, messages should pass by the channel.  
	 */
	public static final int JOIN_CHANNEL = 20;
	public static final int LEAVE_CHANNEL = 21;

	public static final int SHARE_FILE = 30;
	public static final int SEND_DATA = 31;
	

	
	/**
	 * From this point, messages should pass by the channel.  
	 */
	public static final int ACCEPT_FILE = 40;
	/**
	 * Rejects an incoming file when a core trans_id is given, otherwise cancels an outgoing
	 * exchange by exchange_id.
	 */
	public static final int CANCEL_FILE = 41;

	public static final int RECV_FILE_NOTI = 50; // data received callback: file notification
	public static final int RECV_FILE_CHNK = 51;   // data received callback: file chunk
	public static final int RECV_FILE_COMP = 52; //data received callback: file received
	public static final int RECV_FILE_FAIL = 53; // data received callback: file failed
	public static final int RECV_DATA = 54;
	
	public static final int CHANNEL_EVENT = 99; //general channel event callback
	
}

package com.samsung.magnet.constants;

/**
 * The public constants in the class define the Magnet Network Messages.
 */
public abstract class NetworkMessages {

	/**
	 * sent to the whole network from a specific Channel when a Node joins the
	 * Channel
	 */
	public static final String JOIN = "JOIN";
	/**
	 * sent to the whole network from a specific Channel when the Node accepts a
	 * JOIN
	 */
	public static final String JOIN_ACK = "JOIN_ACK";
	/**
	 * sent to the whole network from a specific Channel when the Node leaves
	 * the Channel
	 */
	public static final String LEAVE = "LEAVE";
}

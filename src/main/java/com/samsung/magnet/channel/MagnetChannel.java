package com.samsung.magnet.channel;

/**
 * One channel bound to a name. transactionId here is a caller-chosen int that is echoed back, not
 * the core's string transaction id.
 */
public interface MagnetChannel {

    /**
     * sends binary data to specified node through particular channel
     * @param destination - node to send data
     * @param type - data type
     * @param payload - data in the form of byte array array
     */
    void sendData(String destination, String type, byte[][] payload);
    /**
     * shares file to specified node through particular channel
     * @param destination - node to receive file
     * @param exchangeId - unique id for file exchange
     * @param type - file type
     * @param path - path to file
     * @param transactionId - identifier of operation
     */
    void shareFile(String destination, String exchangeId, String type, String path, int transactionId);
    /**
     * retrieves information about active nodes in current channel
     * @param transactionId - identifier of operation
     */
    void getActiveNodes(int transactionId);

    /**
     * Leave this channel.
     */
    void leaveChannel();
}

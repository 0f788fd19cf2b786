package com.samsung.magnet;

/**
 * IMagnetChannelListener is an interface class to give the application the
 * ability to receive events of Channel.
 *
 * @see IMagnetChannel
 */
public interface IMagnetChannelListener {

    /**
     * Channel error constants.
     */
    public static final int ERROR_FILE_SEND_FAILED = 2000;
    /**
     * These codes arrive as the reason argument of onFileFailed. After a failure, onFileSent or
     * onFileReceived is not called for that exchange.
     */
    public static final int ERROR_FILE_REJECTED  = 2001;
    /**
     * Part of the same 2000 range, which keeps file failure reasons apart from the manager errors
     * in the 1000 range.
     */
    public static final int ERROR_FILE_CANCELED = 2002;
    /**
     * Each value is distinct, so a reason can be compared to one constant without masking.
     */
    public static final int ERROR_FILE_CREATE_FAILED  = 2003;
    public static final int ERROR_FILE_NO_RESOURCE = 2004;
    public static final int ERROR_FILE_TIMEOUT = 2005;

    /**
     * Notifies that Node is joined.
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Node name who joined
     *
     * @see IMagnetChannelManager#createChannel(String, IMagnetChannelListener)
     * @see IMagnetChannelManager#removeChannel(String)
     * @see IMagnetChannelManager#getChannel(String)
     * @see IMagnetManagerListener#onStarted(String, int)
     * @see #onNodeLeft(String, String)
     */
    public void onNodeJoined(String channelName, String nodeName);

    /**
     * Notifies that Node is left.
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Node name who left
     *
     * @see IMagnetChannelManager#createChannel(String, IMagnetChannelListener)
     * @see IMagnetChannelManager#removeChannel(String)
     * @see IMagnetChannelManager#getChannel(String)
     * @see #onNodeJoined(String, String)
     *
     */
    public void onNodeLeft(String channelName, String nodeName);

    /**
     * Notifies that Data is received from a Node.
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Node name who sent data
     * @param payloadType Payload type
     * @param payload Received data
     *
     * @see IMagnetChannel#sendData(String, String, byte[][])
     * @see IMagnetChannel#sendDataToAll(String, byte[][])
     */
    public void onDataReceived(String channelName, String nodeName, String payloadType,
            byte[][] payload);

    /**
     * Notifies that there is file that will be received from Node. Event is
     * called when receiving notification for incoming.
     *
     * @attention The result of this event which is the result of whether the
     *            File is accepted or rejected should be returned by the API
     *            which is IMagnetChannel.rejectFile() or
     *            IMagnetChannel.acceptFile()
     *
     * @param channelName Channel name
     * @param nodeName Name of the Node who sent the Notification
     * @param fileName Name of the sent File
     * @param hash Hash value of the sent File
     * @param fileType Type of the sent File
     * @param exchangeId ID of the sent File
     * @param fileSize Size of the sent File
     *
     * @see #onFileChunkReceived(String, String, String, String, String,
     *      String, long, long)
     * @see #onFileReceived(String, String, String, String, String, String,
     *      long, String)
     * @see #onFileFailed(String, String, String, String,String, int)
     */
    public void onFileWillReceive(String channelName, String nodeName, String fileName, String hash,
            String fileType, String exchangeId, long fileSize);

    /**
     * Notifies that a File chunk of the sent file is received from a Node.
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Name of the Node who sent the File
     * @param fileName Name of the sent File
     * @param hash Hash value of the sent File
     * @param fileType Type of the sent File
     * @param exchangeId ID of the sent File chunk
     * @param offset Offset of the sent File
     * @param fileSize Size of the sent File
     *
     * @see #onFileWillReceive(String, String, String, String, String, String,
     *      long)
     * @see #onFileReceived(String, String, String, String, String, String,
     *      long, String)
     * @see #onFileFailed(String, String, String, String,String, int)
     */
    public void onFileChunkReceived(String channelName, String nodeName, String fileName,
            String hash, String fileType, String exchangeId, long offset, long fileSize);

    /**
     * Notifies that file is received from a Node.
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Name of the Node who sent the File
     * @param fileName Name of the received File
     * @param hash Hash value of the received File
     * @param fileType Type of the received File
     * @param exchangeId ID of the received File
     * @param fileSize Size of the received File
     * @param tmpFilePath Absolute temporary file path for the received file
     *
     * @see #onFileWillReceive(String, String, String, String, String, String,
     *      long)
     * @see #onFileChunkReceived(String, String, String, String, String, String,
     *      long, long)
     * @see #onFileFailed(String, String, String, String,String, int)
     */
    public void onFileReceived(String channelName, String nodeName, String fileName, String hash,
            String fileType, String exchangeId, long fileSize, String tmpFilePath);

    /**
     * Notifies that file chunk is sent to a Node
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Name of the Node to which the File is sent
     * @param fileName Name of the sent File
     * @param hash Hash value of the sent File
     * @param fileType Type of the sent File
     * @param exchangeId ID of the sent File
     * @param fileSize Size of the sent File
     * @param offset Offset of the sent File
     * @param chunkSize Size of the splited chunk
     *
     * @see IMagnetChannel#sendFile(String, String, String, long)
     * @see #onFileFailed(String, String, String, String,String, int)
     * @see #onFileSent(String, String, String, String, String, String)
     */
    public void onFileChunkSent(String channelName, String nodeName, String fileName, String hash,
            String fileType, String exchangeId, long fileSize, long offset, long chunkSize);

    /**
     * Notifies that file is sent to a Node
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Name of the Node to which the File is sent
     * @param fileName Name of the sent File
     * @param hash Hash value of the sent File
     * @param fileType Type of the sent File
     * @param exchangeId ID of the sent File
     *
     * @see IMagnetChannel#sendFile(String, String, String, long)
     * @see #onFileFailed(String, String, String, String,String, int)
     * @see #onFileChunkSent(String, String, String, String, String, String,
     *      long, long, long)
     */
    public void onFileSent(String channelName, String nodeName, String fileName, String hash,
            String fileType, String exchangeId);

    /**
     * Notifies that the transaction between nodes is failed.
     *
     * If the opposite rejects the file, onFileFailed(), not
     * onFileSent(), is called
     * So, it is used to know that the transaction failed. (rejected,
     * canceled or failed)
     *
     * @attention none
     *
     * @param channelName Channel name
     * @param nodeName Name of the Node to which the File is sent
     * @param fileName Name of the sent File
     * @param hash Hash value of the sent File
     * @param exchangeId ID of the sent File
     * @param reason Failed reason
     *
     * @see IMagnetChannel#sendFile(String, String, String, long)
     * @see #onFileWillReceive(String, String, String, String, String, String,
     *      long)
     * @see #onFileChunkReceived(String, String, String, String, String, String,
     *      long, long)
     * @see #onFileReceived(String, String, String, String, String, String,
     *      long, String)
     */
    public void onFileFailed(String channelName, String nodeName, String fileName, String hash,
            String exchangeId, int reason);

}

package com.samsung.magnet;

import java.util.List;

/**
 * IMagnetChannel is an interface class for a Channel, which is provided by the
 * Magnet framework.
 *
 * Magnet supports Channel-based approach, where each Channel is an virtual
 * communication bus (or virtual communication space) between Nodes. Multiple
 * Channels can coexist in the same local network at the same time.
 *
 * <p>
 * <dl>
 * <dt>How to use Channel</dt>
 * <dd> Channel communication is event-based. For each Channel, Magnet provides
 * 4 types of events (such as node relevant events, data exchange relevant
 * events, file exchange relevant events, and internal error event) which are
 * regarded as some channel's state change and are reported to the
 * IMagnetChannelListener interface. Thereafter, based on the events the
 * application is able to decide how to deal with the event, for example, like
 * when to send which data, when and how to prepare for the incoming file,
 * whether to accept or reject the incoming file.
 *
 * @see IMagnetChannelListener
 * @see IMagnetChannelManager
 */
public interface IMagnetChannel {

    /**
     * Gets the name of Channel.
     *
     * @attention none
     *
     * @see #isName(String)
     * @return name of Channel
     */
    public String getName();

    /**
     * Checks whether the name is the same as the Channel name.
     *
     * @attention none
     *
     * @param channelName Channel name to compare
     * @see #getName()
     * @return TRUE, if the name is the same as Channel name; otherwise FALSE
     */
    public boolean isName(String channelName);

    /**
     * Gets the list of joined Node names.
     *
     * @attention none
     *
     * @see IMagnetChannelListener#onNodeJoined(String, String)
     * @see IMagnetChannelListener#onNodeLeft(String, String)
     * @return List of Node name
     */
    public List<String> getJoinedNodeList();

    /**
     * Sends data to the Node. Note that payload is an array of byte array.
     *
     * @attention none
     *
     * @param nodeName Name of target Node
     * @param payloadType Type of Payload
     * @param payload Payload
     *
     * @see IMagnetChannelListener#onDataReceived(String, String, String,
     *      byte[][])
     * @see #sendDataToAll(String, byte[][])
     * @return TRUE, if send successful; or FALSE
     */
    public boolean sendData(String nodeName, String payloadType, byte[][] payload);

    /**
     * Sends data to all Nodes. Note that payload is an array of byte array.
     *
     * @attention none
     *
     * @param payloadType Type of Payload
     * @param payload Payload
     *
     * @see IMagnetChannelListener#onDataReceived(String, String, String,
     *      byte[][])
     * @see #sendData(String, String, byte[][])
     * @return TRUE, if send successful; or FALSE
     */
    public boolean sendDataToAll(String payloadType, byte[][] payload);

    /**
     * Sends a File to the Node.
     *
     * @brief If result is succeed, the IMagnetChannelListener.onFileSent() will
     * be received for sent file, and the IMagnetChannelListener.onFileReceived()
     * will be received for the received file
     *
     * @attention none
     *
     * @param nodeName Name of the Node to which the File is sent
     * @param sourceFilepath Path of the sent File
     * @param fileType Type of the sent File
     * @param chunkSize Chunk size of the File to split.
     * @see IMagnetChannelListener#onFileChunkReceived(String, String, String,
     *      String, String, String, long, long)
     * @see IMagnetChannelListener#onFileChunkSent(String, String, String,
     *      String, String, String, long, long, long)
     * @see IMagnetChannelListener#onFileFailed(String, String, String, String,
     *      String, int)
     * @return ExchangeID string of Exchanged file
     */
    public String sendFile(String nodeName, String sourceFilepath, String fileType, long chunkSize);

    /**
     * Accepts the File. This API should be called after receiving
     * IMagnetChannelListener.onFileWillReceive() API.
     *
     * @attention none
     *
     * @param option - 0: accept after complete receiving a file
     *               - 1: accept chunks during receiving a file
     * @param exchangeId Exchange ID
     * @param offset Offset of the received chunk
     * @param chunkSize Size of the splited chunk
     *
     * @see IMagnetChannelListener#onFileWillReceive(String, String, String,
     *      String, String, String, long)
     *
     * @see IMagnetChannelListener#onFileReceived(String, String, String,
     *      String, String, String, long, String)
     * @see #isName(String)
     */
    public void acceptFile(String exchangeId, long offset, int option, long chunkSize);

    /**
     * Rejects the File.
     *
     * @param exchangeId Exchange ID
     *
     * @attention none
     *
     * @see IMagnetChannelListener#onFileWillReceive(String, String, String,
     *      String, String, String, long)
     *
     * @see #acceptFile(String, long, int, long)
     */
    public void rejectFile(String exchangeId);

    /**
     * Cancels the File.
     *
     * @param exchangeId Exchange ID
     *
     * @attention none
     *
     * @see #acceptFile(String, long, int, long)
     * @see #rejectFile(String)
     */
    public void cancelFile(String exchangeId);

    /**
     * Gets the Node IP Address.
     *
     * @attention none
     *
     * @see IMagnetChannelListener#onNodeJoined(String, String)
     * @return IP address of the Node
     */
    public String getNodeIpAddress(String nodeName);
}

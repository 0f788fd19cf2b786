package com.samsung.magnet.wrapper;

import android.content.Context;

import java.util.List;

/**
 * Client entry point to the Magnet connection service. Calls that take a listener return nothing,
 * so their result or failure reaches the caller only through that listener. Remote properties can
 * be read only after that node has shared them. A property set locally is stored here and then
 * sent to the other nodes.
 */
public interface MagnetAgent {

    /**
     * Init the Magnet Connection Service.
     */
    void initService(Context context, MagnetServiceListener serviceListener);

    /**
     * Init the Magnet Connection Service with a custom service action.
     */
    void initServiceWithCustomAction(String serviceAction, Context context, MagnetServiceListener
            serviceListener);

    /**
     * Releases the MagnetConnectionService Client.
     */
    boolean releaseService();

    /**
     * Retrieves from MagnetConnectionService a unique channelId.
     * @return the channelId
     */
    String getUniqueChannelId();

    /**
     * Retrieves the local user name
     * @return the name
     */
    String getLocalName();

    /**
     * Register a public channelListener to listen on events for publicChannelId.
     * @param channelListener Listener for Join, Leave, Data Received and File Events.
     */
    void registerPublicChannelListener(ChannelListener channelListener);

    /**
     * Unregister the public channelListener.
     */
    void unregisterPublicChannelListener();

    /**
     * Joins a channelListId.
     * @param channelId the channel name
     * @param channelListener Listener for Join, Leave, Data Received and File Events.
     */
    void joinChannel(String channelId, ChannelListener channelListener);

    /**
     * Leaves a channelListId.
     * @param channelId the channel name
     */
    void leaveChannel(String channelId);

    /**
     * Retrieves the list of all the joined channelList.
     * @param listener the listener to get the final result or any error
     */
    void getJoinedChannels(ChannelListListener listener);

    /**
     * Retrieves the list of all currently active nodes on the specified channel
     * @param channelId the requested channel.
     * @param listener the listener to get the final result or any error
     */
    void getConnectedNodes(String channelId, NodeListListener listener);

    /**
     * Sends a file to the indicated nodename on the specified channel
     * @param channelId the specific channel
     * @param targetNodename the target node name
     * @param fileName the file name
     * @param filePath the stored file path
     * @param mimeType the mime type
     * @param listener the listener to get the final result or any error
     */
    void shareFile(String channelId, String targetNodename, String fileName, String filePath,
                   String mimeType, MagnetListener listener);

    /**
     * Accepts the incoming file transfer related to the specified fileId.
     * @param fileId a sent incoming file id. (received by ChannelListener.onFileNotified()).
     */
    void acceptFile(String fileId);

    /**
     * Refuses the incoming file transfer related to the specified fileId
     * @param fileId a sent incoming file id. (received by ChannelListener.onFileNotified()).
     */
    void rejectFile(String fileId);

    /**
     * Cancels the sent/received file transfer related to the specified fileId.
     * @param fileId a sent or received file id.
     */
    void cancelFile(String fileId);

    /**
     * Sends bean data to the indicated nodename on the specified channel.
     * @param channelId the specific channel
     * @param targetNodename the target node name
     * @param dataType the mime type
     * @param bean the list of byte[] to send
     * @param listener the listener to get the final result or any error
     */
    void sendData(String channelId, String targetNodename, String dataType, List<byte[]> bean,
                  MagnetListener listener);

    /**
     * Retrieves a property of a remote node.
     * @param key the property key
     * @param nodename the name of the remote node (null for localnode)
     * @param listener the listener to get the final result or any error
     */
    void getProperty(String key, String nodename, PropertyListener listener);

    /**
     * Retrieves a local property.
     * @param key the property key
     * @param listener the listener to get the final result or any error
     */
    void getProperty(String key, PropertyListener listener);

    /**
     * Sends locally properties to all other nodeList on the channel.
     * @param key the property key
     * @param data the data to send
     * @param listener the listener to get the final result or any error
     */
    void setProperty(String key, byte[] data, MagnetListener listener);

    /**
     * Service-wide state callbacks, kept apart from per-request results. This interface does not
     * extend MagnetListener, so it has no onFailure. Service problems arrive as onServiceNotFound,
     * onInvalidSdk or onServiceTerminated instead. Peer and Wi-Fi availability each come as a pair
     * of opposite events, so a listener should expect both directions.
     */
    public interface MagnetServiceListener {
        /**
         * Magnet peers are available.
         */
        void onMagnetPeers();

        /**
         * No Magnet peers are available.
         */
        void onMagnetNoPeers();

        /**
         * The Magnet service could not be found.
         */
        void onServiceNotFound();

        /**
         * The MagnetService is terminated.
         */
        void onServiceTerminated();

        /**
         * The MagnetService detected the requiring of the SDK updating.
         */
        void onInvalidSdk();

        /**
         * A Wi-Fi connectivity has been detected.
         */
        void onWifiConnectivity();

        /**
         * The Wi-Fi connectivity has been lost.
         */
        void onNoWifiConnectivity();
    }

    /**
     * Base of every result listener. Each sub-interface inherits onFailure, so any request may end
     * with an integer error code instead of its onResult call.
     */
    public interface MagnetListener {
        /**
         * Notifies the onFailure error.
         * @param e the error code
         */
        void onFailure(int e);
    }

    /**
     * The nodename and key come back with the data, so one listener passed to several getProperty
     * calls can tell the answers apart. For a local read, nodename is whatever identifies the
     * local node.
     */
    public interface PropertyListener extends MagnetListener {
        /**
         * Sends the result of the requested property.
         * @param nodename the node name
         * @param key the property key
         * @param data the data to be read
         */
        void onResult(String nodename, String key, byte[] data);
    }

    /**
     * Result of getJoinedChannels, with the names of every channel currently joined.
     */
    public interface ChannelListListener extends MagnetListener {
        /**
         * Sends the list of joined channelList.
         * @param channelList the list of joined channelList.
         */
        void onResult(List<String> channelList);
    }

    /**
     * The channel is returned with the node list, so one listener shared by several
     * getConnectedNodes calls can match each list to its request.
     */
    public interface NodeListListener extends MagnetListener {
        /**
         * Sends the list of nodeList for a specific channel.
         * @param channel the channel criteria
         * @param nodes the list of nodeList.
         */
        void onResult(String channel, List<String> nodes);
    }

    /**
     * Per-channel events for one joined channel or the public channel. Since this extends
     * MagnetListener, channel errors also arrive as onFailure. A fileId from onFileNotified is the
     * handle for acceptFile, rejectFile and cancelFile. The same fileId then appears in
     * onChunkReceived, onFileReceived or onFileFailed. Progress is fileOff out of fileSize: for
     * example, fileOff 512000 with fileSize 1024000 means half the file has arrived.
     */
    public interface ChannelListener extends MagnetListener {
        /**
         * A new node has joined the channel.
         * @param channelId the channel name
         * @param nodename the nodename that has joined
         */
        void onJoinEvent(String channelId, String nodename);

        /**
         * A node has left the channel.
         * @param channelId the channel name
         * @param nodename the nodename that left
         */
        void onLeaveEvent(String channelId, String nodename);

        /**
         * Data has been received.
         * @param channelId the channel name
         * @param nodename the nodename that send the data
         * @param dataType the data type
         * @param data the received data
         */
        void onDataReceived(String channelId, String nodename, String dataType, List<byte[]> data);

        /**
         * A file has been notified.
         * @param channelId the channel name
         * @param nodename the nodename that send the file
         * @param fileId the file ID.
         * @param fileName the incoming file name.
         * @param mimeType the mime type
         * @param fileUri the file uri
         * @param fileSize file size
         * @param checksum checksum value
         */
        void onFileNotified(String channelId, String nodename, String fileId, String fileName,
                            String mimeType, String fileUri, long fileSize, String checksum);

        /**
         * A file chunk has been received.
         * @param channelId the channel name
         * @param nodename the nodename that send the file
         * @param fileId the file ID.
         * @param fileName the incoming file name.
         * @param mimeType the mime type
         * @param fileUri the file uri
         * @param fileOff the file offset
         * @param fileSize file size
         */
        void onChunkReceived(String channelId, String nodename, String fileId, String fileName,
                             String mimeType, String fileUri, long fileOff, long fileSize);

        /**
         * A file has been received.
         * @param channelId the channel name
         * @param nodename the nodename that send the file
         * @param fileId the file ID.
         * @param fileName the incoming file name.
         * @param mimeType the mime type
         * @param fileUri the file uri
         * @param fileSize file size
         * @param checksum checksum value
         */
        void onFileReceived(String channelId, String nodename, String fileId, String fileName,
                            String mimeType, String fileUri, long fileSize, String checksum);

        /**
         * A file failed.
         * @param channelId the channel name
         * @param nodename the nodename that sent the file
         * @param fileId the file ID.
         * @param fileName the incoming file name.
         * @param mimeType the mime type
         * @param status file transfer status
         */
        void onFileFailed(String channelId, String nodename, String fileId, String fileName,
                          String mimeType, int status);
    }
}

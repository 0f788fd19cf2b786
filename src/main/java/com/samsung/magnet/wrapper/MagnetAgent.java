package com.samsung.magnet.wrapper;

import android.content.Context;

import java.util.List;

/**
 * Client-side contract for the MagNet service. Every callback type is nested here, so implementers
 * refer to them as MagnetAgent.ChannelListener and so on. ChannelListListener, NodeListListener
 * and ChannelListener all extend MagnetListener, so any object passed to joinChannel,
 * registerPublicChannelListener, getJoinedChannels or getConnectedNodes must also implement
 * onFailure(int). MagnetServiceListener does not extend MagnetListener. Service lifecycle problems
 * therefore reach clients only through its own methods, such as onServiceNotFound or onInvalidSdk,
 * and never as an error code.
 */
public interface MagnetAgent {
    /**
     * A interface that extends MagnetListener to get Channel Listing Status
     *
     */
    interface ChannelListListener extends MagnetListener {
        /**
         * Result of getJoinedChannels. Because this interface extends MagnetListener, the same
         * object also receives onFailure when the request results in an error. Implementations
         * should handle both paths and not assume onResult will always be called.
         */
        void onResult(List< String> channels);
    }
    
    /**
     * Listener that DOES provide Channel related callbacks
     * 
     *
     */
    interface ChannelListener extends MagnetListener {
        
        /**
         * Notifies when a remote peer joins a channel
         * @param channelId channel ID
         * @param peerId remote peer ID
         */
        abstract void onJoinEvent(String channelId, String peerId);

        /**
         * Notifies when a remote peer leaves a channel
         * @param channelId channel ID
         * @param peerId remote peer ID
         */
        abstract void onLeaveEvent(String channelId, String peerId);

        /**
         * Notifies upon receiving data (if any)
         * @param channelId channel ID
         * @param senderId sender ID
         * @param dataType data type
         * @param data list of data
         */
        abstract void onDataReceived(String channelId, String senderId, String dataType, List< byte[]> data);

        /**
         * Notifies that a formal start of file transfer
         */
        abstract void onFileNotified(String uniqueFileId, String senderId, String fileType, String fileName, String fullPath, String exchangeId, long dataLength, String fileStatus);

        /**
         * Notifies that a chunk has been received for an incoming file transfer
         * 
         * @param uniqueFileId unique file ID
         * @param senderId sender ID
         * @param fileType file MIME type
         * @param fileName file name
         * @param fullPath full path of file
         * @param exchangeId exchange ID
         * @param chunkIdx chunk index
         * @param chunkLen chunk length
         */
        abstract void onChunkReceived(String uniqueFileId, String senderId, String fileType, String fileName, String fullPath, String exchangeId, long chunkIdx, long chunkLen);

        /**
         * Notifies upon receiving a file
         * @param uniqueFileId Unique File ID specific for this file push operation
         * @param senderId sender ID
         * @param fileType file MIME type
         * @param fileName file name
         * @param fileExchangeId exchange ID
         * @param fullPath full path of file
         * @param fileSize number of bytes transferred (if any)
         * @param fileStatus file transfer status
         */
        abstract void onFileReceived(String uniqueFileId, String senderId, String fileType, String fileName, String fileExchangeId, String fullPath, long fileSize, String fileStatus);

        /**
         * Notifies that a file transfer failed
         * @param uniqueFileId Unique File ID specific for this file push operation
         * @param senderId sender ID
         * @param fileType file MIME type
         * @param fileExchangeId exchange ID
         * @param fullPath full path of file
         * @param errorCode error code
         */
        abstract void onFileFailed(String uniqueFileId, String senderId, String fileType, String fileExchangeId, String fullPath, int errorCode);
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
     * Listener that will be used when getting connected nodes from a channel
     * 
     *
     */
    interface NodeListListener extends MagnetListener {
        /**
         * Result of getConnectedNodes. The channel ID is handed back alongside the node list, so
         * one listener instance can serve requests for several channels and still tell the results
         * apart. As with the other result listeners, a failed request is reported through the
         * inherited onFailure instead.
         */
        void onResult(String channelId, List< String> nodes);
    }

    /**
     * Listener to notify failure messages if any
     * 
     *
     */
    interface MagnetListener {
        /**
         * Notifies failure any if client operation results in error
         * 
         * @param errorCode error code
         */
        void onFailure(int errorCode);
    }

    /**
     * Listener that may be used to get service lifecycle updates should it be
     * of interest to client apps
     * 
     *
     */
    interface MagnetServiceListener {
        /**
         * Notifies client once MagNet is terminated (explicitly or otherwise)
         */
        abstract void onServiceTerminated();

        /**
         * Notifies client that the SDK is invalid
         */
        abstract void onInvalidSdk();

        /**
         * Notifies client that a WiFi connection is available and MagNet can
         * use it for data exchange
         */
        abstract void onWifiConnectivity();

        /**
         * Notifies client that a WiFi connection is NOT available and MagNet
         * can NOT proceed sharing files
         * 
         */
        abstract void onNoWifiConnectivity();

        /**
         * Notifies that MagnetService could not be found
         */
        abstract void onServiceNotFound();
        /**
         * Interface methods are implicitly public and abstract, so these modifiers change nothing.
         * Implementations must still declare the method public. There are no default bodies in
         * MagnetServiceListener, so every implementer has to provide these three peer callbacks
         * along with the lifecycle ones, even if it ignores them.
         */
        public abstract void onMagnetPeers();
        /**
         * Counterpart of onMagnetPeers. Neither method carries a peer list, so a client that needs
         * the actual peers must query them separately.
         */
        public abstract void onMagnetNoPeers();
        /**
         * Only this peer callback carries an argument, the ID of the closest peer as a String.
         */
        void onClosestPeerUpdated(String closestPeerId);
    }

    /**
     * Listener to register primarily for Channel Events and add/remove peers
     * from the application's channels
     * 
     * @param listener channel listener
     */
    void registerPublicChannelListener(ChannelListener listener);

    /**
     * Release registered public channel listener so that callbacks are no
     * longer received
     * 
     */
    void unregisterPublicChannelListener();
    
    /**
     * Starts the magnet service with a custom action
     * @param packageName package name
     * @param appContext application context
     * @param mslistener service listener
     */
    void initServiceWithCustomAction(String packageName, Context appContext, MagnetServiceListener mslistener);

    /**
     * Starts the magnet service
     * @param context context
     * @param mslistener service listener
     */
    void initService(Context context, MagnetServiceListener mslistener);

    /**
     * Releases the magnet service
     */    
    boolean releaseService();

    
    /**
     * This is for getting Unique Channel Id
     */    
    String getUniqueChannelId();
    
    /**
     * This is for getting Local Name
     */    
    String getLocalName();

    /**
     * Request to join a channel
     * 
     * @param channelId channel ID
     * @param listener channel listener
     */
    void joinChannel(String channelId, ChannelListener listener);

    /**
     * 
     * Request to leave a channel of interest
     * 
     * @param channelId channel ID
     */
    void leaveChannel(String channelId);

    /**
     * Request to push a file on a channel of interest
     * 
     * @param uniqueFileId
     *            unique file ID
     * @param channelId
     *            target channel ID
     * @param descrip
     *            file description
     * @param fullPath
     *            full path of the file to be pushed
     * @param fileType
     *            file MIME type
     * @param listener
     *            sending callback listener
     */
    void shareFile(String uniqueFileId, String channelId, String descrip, String fullPath, String fileType, MagnetListener listener);

    /**
     * Request to send data on a channel of interest
     * 
     * @param channelId
     *            target channel ID
     * @param descrip
     *            data description
     * @param dataType
     *            data type
     * @param data
     *            data to be pushed
     * @param listener
     *            sending callback listener
     */
    void sendData(String channelId, String descrip, String dataType, List< byte[]> data, MagnetListener listener);

    /**
     * Request to accept a file reception request
     * @param fileExchangeId  request File ID
     */
    void acceptFile(String fileExchangeId);

    /**
     * Request to reject a file reception request  from client side
     * @param fileExchangeId  request File ID
     */
    void rejectFile(String fileExchangeId);
    
    /**
     * Request to cancel a file push request from server side
     * @param fileExchangeId  request File ID
     */
    void cancelFile(String fileExchangeId);
    
    /**
     * Request to retrieve list of joined channels.
     */
    void getJoinedChannels(ChannelListListener listener);
    
    /**
     * Request to retrieve list of connected nodes of interest.
     */
    void getConnectedNodes(String channelId, NodeListListener listener);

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
}

package com.samsung.magnet.channel;

import com.samsung.magnet.constants.ServiceConstants;

public interface MagnetChannelManager {

    /**
     * joins particular magnet channel
     * @param name - channel name
     * @return new instance of magnet channel
     */
    MagnetChannel joinChannel(String name);

    /**
     * @param name - channel name
     * @return channel with the given name
     */
    MagnetChannel getChannel(String name);

    /**
     * Leave Channel by name
     * @param name Channel name
     */
    void leaveChannel(String name);

    /**
     * adds listener
     * @param callback
     */
    void addMagnetChannelCallback(MagnetChannelCallback callback);
    /**
     * removes listener
     * @param callback
     */
    void removeMagnetChannelCallback(MagnetChannelCallback callback);

    /**
     * creates core
     */
    void createCore();

    /**
     * destroys core
     */
    void destroyCore();

    /**
     * rejoins channels
     */
    void rejoinChannels();

    /**
     * accepts file
     * @param transactionId - file identifier
     */
    void acceptFile(String transactionId);
    /**
     * rejects file
     * @param transactionId - file identifier
     */
    void rejectFile(String transactionId);
    /**
     * cancels file
     * @param exchangeId - exchange id
     */
    void cancelFile(String exchangeId);

    /**
     * Destroy Channel manager
     */
    void onDestroy();

    /**
     * Mirrors MeshMessageReceiver with the channel name added. tId in onFileNotified is the string
     * to pass to acceptFile or rejectFile.
     */
    interface MagnetChannelCallback {
        /**
         * channel identifies the channel the event is reported for.
         */
        void onEventReceived(String from, ServiceConstants.ServiceEvent se, String channel);
        void onDataReceived(String from, String channel, String type, byte[][] data);
        void onFileNotified(String from, String channel, String origFileName, String md5Sum,
                               String exchangeId, String type, long fileSize, String tId);
        void onChunkReceived(String from, String channel, String origFileName, String md5Sum,
                                String exchangeId, String type, long fileSize, long offset);
        void onFileReceived(String from, String channel, String origFileName, String md5Sum,
                               String exchangeId, String type, long fileSize, String tmpFilePath);
        void onFileFailed(String from, String channel, String origFileName, String md5Sum,
                             String exchangeId, int result);
        void onConnectedNodes(int transactionId, String channel, String[] nodes);
        /**
         * transactionId is the int given to MagnetChannel.shareFile; result is the core's return
         * code from starting the share.
         */
        void onShareFileReturn(int transactionId, String channel, int result);
    }

    /**
     * This node's id, null until the core is listening.
     */
    public String getName();
}

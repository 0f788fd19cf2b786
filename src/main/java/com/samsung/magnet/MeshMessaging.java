package com.samsung.magnet;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for work with MeshMessaging
 * Defines contract between MeshMessaging Core and user application
 *
 */
public class MeshMessaging {

    /**
     * LISTENING is reported with this instance's own node id; APPEARED and DISAPPEARED carry the
     * id of another node.
     */
    public enum NodeEvent {
        LISTENING,
        APPEARED,
        DISAPPEARED
    }

    /**
     * Listener interface, notify user of all asynchronous events
     */
    public interface MeshMessageReceiver {
        /**
         * Data was received.
         *
         * @param fromNode    Node that sent data
         * @param fromChannel Channel that the data was sent over, or null if it was a private
         *                    communication.
         * @param type        Data type.
         * @param payload     User data, array of byte arrays.
         */
        void onDataReceived(
                String fromNode,
                String fromChannel,
                String type,
                byte[][] payload);

        /**
         * A file share notification was received.
         *
         * @param fromNode         Node that requested file share.
         * @param fromChannel      Channel that the file share request was sent over.
         * @param originalName     Original file name.
         * @param hash             Hash sum of the file.
         * @param exchangeId       Exchange Id of the file
         * @param type             Data type.
         * @param size             File size.
         * @param coreTransactionId Transaction Id that core uses to send chunks
         */
        void onFileNotified(
                String fromNode,
                String fromChannel,
                String originalName,
                String hash,
                String exchangeId,
                String type,
                long size,
                String coreTransactionId);

        /**
         * Chunk of a file was successfully received
         *
         * @param fromNode         Node that sent the file
         * @param fromChannel      Channel that the file was sent over
         * @param originalName     Original file name.
         * @param hash             Hash sum of the file.
         * @param exchangeId       Exchange Id of the file
         * @param type             Data type.
         * @param size             File size.
         * @param offset           Offset from the beginning of the file
         */
        void onChunkReceived(
                String fromNode,
                String fromChannel,
                String originalName,
                String hash,
                String exchangeId,
                String type,
                long size,
                long offset);

        /**
         * File was received completely and successfully.
         *
         * @param fromNode         Node that sent the file.
         * @param fromChannel      Channel that the file was sent over.
         * @param originalName     Original file name.
         * @param hash             Hash sum of the file.
         * @param exchangeId       Exchange Id of the file
         * @param type             Data type.
         * @param size             File size.
         * @param tmpPath          Path to the incoming temp folder where file is stored.
         */
        void onFileReceived(
                String fromNode,
                String fromChannel,
                String originalName,
                String hash,
                String exchangeId,
                String type,
                long size,
                String tmpPath);

        /**
         * File failed during share.
         *
         * @param fromNode         Node that sent the file.
         * @param fromChannel      Channel that the file was sent via.
         * @param originalName     Original file name.
         * @param hash             Hash sum of the file.
         * @param exchangeId       Exchange Id of the file
         * @param failReason       Unsuccessful file share result code.
         */
        void onFileFailed(
                String fromNode,
                String fromChannel,
                String originalName,
                String hash,
                String exchangeId,
                int failReason);

        /**
         * Report events, like nodes appearing or disappearing.
         *
         * @param fromNode
         * @param event
         */
        void onEventReceived(String fromNode, NodeEvent event);

        /**
         * Notifies that a node joined a channel.
         *
         * @param fromNode Node id.
         * @param fromChannel Channel node joined.
         */
        void onNodeJoined(String fromNode, String fromChannel);

        /**
         * Notifies that a node parted a channel.
         *
         * @param fromNode    Node id.
         * @param fromChannel Channel node parted.
         */
        void onNodeParted(String fromNode, String fromChannel);

        /**
         * Notifies error.
         *
         * @param message Error message text.
         */
        void onError(String message);

        /**
         * Receive information on nodes connected to channel.
         *
         * @param transactionId Transaction ID.
         * @param channelName   Name of channel.
         * @param nodeList      List of nodes reported as connected.
         */
        void onConnectedNodes(int transactionId, String channelName, String[] nodeList);

        /**
         * Notifies that the closest peer has changed.
         *
         * @param fromNode Id of the new closest peer.
         */
        void onClosestPeerUpdated(String fromNode);
    }

    public interface Channel {
        /**
         * Getter for channel
         *
         * @return String
         */
        String getName();
    }

    /**
     * Every private callback below dereferences this without a null check, so a receiver must be
     * set before the core starts delivering events.
     */
    private MeshMessageReceiver messageReceiver;

    static {
        // Runs once when the class is initialized, so every native method below can resolve
        // against the "magnet" library. If loading fails, the class cannot be used at all.
        System.loadLibrary("magnet");
    }

    /**===========Native methods===========**/

    native int launch();

    /**
     * Called from whatever thread calls onDestroy. It does not wait for the worker thread that
     * runs launch.
     */
    native int terminate();

    /**
     * The result code is discarded by joinChannel.
     */
    native int join_channel(String name);

    native int leave_channel(String name);

    /**
     * sendData replaces a null type with "" and a null payload with one empty element before
     * calling this.
     */
    native int send_data(String to, String channel, String type, byte[][] payload);

    native int share_file(String to, String channel, String type, String path, String exchangeId);

    /**
     * Takes the coreTransactionId from onFileNotified, not the exchange id.
     */
    native void accept_file(String transactionId);

    native void reject_file(String transactionId);

    /**
     * Keyed by exchange id, unlike accept_file and reject_file, which take the core transaction
     * id.
     */
    native void cancel_file(String exchangeId);

    native int set_tmp_folder(String path);

    native String get_tmp_folder();

    native void get_connected_nodes(int transactionId, String channelName);
    /**
     * Setter for mesh messaging receiver
     *
     * @param receiver
     */
    public void setMeshMessageReceiver(MeshMessageReceiver receiver) {
        // Checked only when assertions are enabled. Otherwise a null receiver is stored, and the
        // next callback throws NullPointerException.
        assert receiver != null;
        messageReceiver = receiver;
    }

    /**
     * Notifies that data was received.
     *
     * @param fromNode    Originating node identifier.
     * @param fromChannel Most probably null, i.e. private communication.
     * @param type        Data type.
     * @param payload     User data.
     */
    private void recvData(
            String fromNode,
            String fromChannel,
            String type,
            byte[][] payload) {
        // Nothing in this class calls these private callbacks, so callers must reach them by name
        // and signature. Renaming them or changing their parameter lists breaks event delivery.
        messageReceiver.onDataReceived(fromNode, fromChannel, type, payload);
    }

    /**
     * Notifies error.
     *
     * @param message Error message text.
     */
    private void recvError(
            String message) {
        messageReceiver.onError(message);
    }

    /**
     * File transfer notification.
     *
     * @param fromNode         Originating node identifier.
     * @param fromChannel      Most probably - null, i.e. private communication.
     * @param originalFileName Original file name.
     * @param fileMd5 Hash sum of the file.
     * @param exchangeId       Exchange Id
     * @param type             Data type.
     * @param fileSize         File size.
     * @param coreTransactionId Transaction Id core uses to send chunks
     */
    private void recvFileNotify(
            String fromNode,
            String fromChannel,
            String originalFileName,
            String fileMd5,
            String exchangeId,
            String type,
            long fileSize,
            String coreTransactionId) {
        // fileMd5 is forwarded as hash. coreTransactionId is the value the application later
        // passes to acceptFile or rejectFile.
        messageReceiver.onFileNotified(
                fromNode,
                fromChannel,
                originalFileName,
                fileMd5,
                exchangeId,
                type,
                fileSize,
                coreTransactionId);
    }

    /**
     * A notification about the accepted chunk of a file transfer.
     *
     * @param fromNode             Originating node identifier.
     * @param fromChannel          May be set to null, i.e. private communication.
     * @param originalFileName     Original file name.
     * @param hashSumMd5           Hash sum of the file.
     * @param exchangeId           Exchange id of the file
     * @param type                 Data type.
     * @param fileSize             File size.
     * @param contentOffsetInBytes Offset from the beginning of the file.
     */
    private void recvFileChunk(
            String fromNode,
            String fromChannel,
            String originalFileName,
            String hashSumMd5,
            String exchangeId,
            String type,
            long fileSize,
            long contentOffsetInBytes) {
        // offset is the byte position of the received chunk within the file of fileSize bytes.
        messageReceiver.onChunkReceived(fromNode,
                fromChannel,
                originalFileName,
                hashSumMd5,
                exchangeId,
                type,
                fileSize,
                contentOffsetInBytes);
    }

    /**
     * A notification about the accepted file transfer.
     *
     * @param fromNode         Originating node identifier.
     * @param fromChannel      May be set to null, i.e. private communication.
     * @param originalFileName Original file name.
     * @param fileMd5 Hash sum of the file.
     * @param exchangeId       Exchange Id
     * @param type             Data type.
     * @param fileSize         File size.
     * @param tmpFilePath      Full path and file name of file in temp storage.
     */
    private void recvFileComplete(
            String fromNode,
            String fromChannel,
            String originalFileName,
            String fileMd5,
            String exchangeId,
            String type,
            long fileSize,
            String tmpFilePath) {
        // tmpFilePath points into the incoming temp folder configured through
        // setIncomingTempFolder.
        messageReceiver.onFileReceived(fromNode,
                fromChannel,
                originalFileName,
                fileMd5,
                exchangeId,
                type,
                fileSize,
                tmpFilePath);
    }

    /**
     * Forwards the core's failure code unchanged. MagnetChannelImpl uses -1 when it cannot start a
     * share.
     */
    private void recvFileFailed(
            String fromNode,
            String fromChannel,
            String originalFileName,
            String fileMd5,
            String exchangeId,
            int failReason) {
        messageReceiver.onFileFailed(fromNode,
                fromChannel,
                originalFileName,
                fileMd5,
                exchangeId,
                failReason);
    }

    /**
     * Reports a node as appeared to the receiver.
     *
     * @param fromNode Id of the node being reported as connected.
     */
    private void onNodeAppeared(String fromNode) {
        // Maps the core's appear notification onto the single onEventReceived callback.
        messageReceiver.onEventReceived(fromNode, NodeEvent.APPEARED);
    }

    /**
     * Reports a node as disappeared to the receiver.
     *
     * @param fromNode Id of node being reported as disconnected.
     */
    private void onNodeDisappeared(String fromNode) {
        messageReceiver.onEventReceived(fromNode, NodeEvent.DISAPPEARED);
    }

    /**
     * Notifies that a node joined a channel.
     *
     * @param fromNode    Id of joining node..
     * @param fromChannel Channel name.
     */
    private void onNodeJoined(
            String fromNode,
            String fromChannel) {
        messageReceiver.onNodeJoined(fromNode, fromChannel);
    }

    /**
     * Notifies that a node parted a channel.
     *
     * @param fromNode    Id of leaving node.
     * @param fromChannel Channel name.
     */
    private void onNodeParted(
            String fromNode,
            String fromChannel) {
        messageReceiver.onNodeParted(fromNode, fromChannel);
    }

    /**
     * transactionId is the value given to getConnectedNodes, letting the application match each
     * reply to its request.
     */
    private void onConnectedNodes(int transactionId, String channelName, String[] nodes) {
        messageReceiver.onConnectedNodes(transactionId, channelName, nodes);
    }

    /**
     * Notifies that the closest peer has changed.
     *
     * @param fromNode Id of the new closest peer.
     */
    private void onClosestPeerUpdated(String fromNode) {
        messageReceiver.onClosestPeerUpdated(fromNode);
    }

    /**
     * Notifies that mesh-messaging core is in listening mode.
     */
    private void onCoreListening() {
        // Must be set before notifying the receiver: getName returns null while isListening is
        // false, so the LISTENING event would otherwise carry a null id.
        isListening = true;
        messageReceiver.onEventReceived(getName(), NodeEvent.LISTENING);
    }

    /**
     * Constructor
     */
    public MeshMessaging() {
    }

    /**
     * Thread that runs the mesh messaging core.
     */
    private static Thread worker;

    /**
     * worker is static, so a second instance's onCreate replaces the reference to the first
     * thread. The core runs on that thread, not on the caller's.
     */
    public void onCreate() {
        worker =  new Thread( ) {
            @Override
            public void run() {
                launch();
            }
        };
        // Gives the core thread the highest Java thread priority.
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    public void onDestroy() {
        terminate();
    }

    /**
     * getName returns nodename only while this is true.
     */
    private volatile boolean isListening = false;
    private String  nodename;

    /**
     * Null or empty input becomes a single zero-length element, so the core always receives at
     * least one element. The caller's list is left as it is.
     */
    private byte[][] listToArray(List<byte[]> lst) {
        List<byte[]> theList  = lst;
        if (theList == null || theList.size() == 0) {
            theList = new ArrayList<byte[]>(1);
            theList.add(new byte[0]);
        }
        // For example, a list of three arrays yields byte[3][]. The inner arrays are the same
        // objects, not copies.
        int num_elems = theList.size();
        byte[][] theArray = new byte[num_elems][];
        for (int i = 0; i < num_elems; ++i) {
            theArray[i] = theList.get(i);
        }

        return theArray;
    }

    /**
     * Sends binary data to a channel or to a specific node.
     *
     * @param to         Destination node id. Set to null if sending data to a channel.
     * @param channelName Name of the channel to send the data through.
     * @param type       Type of data being sent
     * @param payload    Content of the data in binary form
     * @return -1 if neither node nor channel is given, otherwise the core's result code.
     */
    public int sendData(String to, String channelName, String type, List<byte[]> payload) {
        // The List form of sendData; listToArray supplies the array.
        return sendData(to, channelName, type, listToArray(payload));
    }

    /**
     * Sends binary data to a channel or to a specific node.
     *
     * @param to          Destination node id. Set to null if sending data to a channel.
     * @param channelName Name of the channel to send the data through.
     * @param type        Type of data being sent
     * @param payload     Content of the data in binary form
     * @return -1 if neither node nor channel is given, otherwise the core's result code.
     */
    public int sendData(String to, String channelName, String type, byte[][] payload) {
        // A message needs a node or a channel. With both null the core is never called.
        if (to == null && channelName == null) {
            return -1;
        }
        if (payload == null) {
            // A null payload becomes one zero-length element, matching listToArray. A zero-length
            // array is passed through unchanged.
            payload = new byte[1][0];
        }
        // The core always receives a non-null type.
        String tp = type == null ? "" : type;

        return send_data(to, channelName, tp, payload);
    }

    /**
     * Initiate file transfer.
     *
     * @param to Destination node id. Will be null if sending data to a channel.
     * @param channelName Name of the channel file should be sent through.
     * @param type       File type.
     * @param path       Full path and file name.
     * @param exchangeId File exchange Id
     * @return -1 on missing destination or exchange id, otherwise the core's result code.
     */
    public int shareFile(String to,
                             String channelName,
                             String type,
                             String path,
                             String exchangeId) {
        // The exchange id is required because cancelFile identifies a transfer by it; path is not
        // checked here.
        if ((to == null && channelName == null) || exchangeId == null) {
            return -1;
        }
        String tp = type == null ? "" : type;

        return share_file(to, channelName, tp, path, exchangeId);
    }

    /**
     * Accept file transfer.
     *
     * @param transactionId File transfer id from previous onfileNotified event.
     */
    public void acceptFile(String transactionId) {
        // Use the coreTransactionId from onFileNotified.
        accept_file(transactionId);
    }

    /**
     * Reject file transfer.
     *
     * @param transactionId File transfer id from previous onfileNotified event.
     */
    public void rejectFile(String transactionId) {
         reject_file(transactionId);
    }

    /**
     * Cancel file transfer
     *
     * @param exchangeId Exchange Id of File transfer
     */
    public void cancelFile(String exchangeId) {
        cancel_file(exchangeId);
    }

    /**
     * Joins a channel.
     *
     * @param channelName Name of the channel to be joined.
     */
    public void joinChannel(String channelName) {
        // The core's result code is dropped.
        join_channel(channelName);
    }

    /**
     * Leaves a channel.
     *
     * @param channelName Name of the channel to leave.
     */
    public void leaveChannel(String channelName) {
        leave_channel(channelName);
    }

    /**
     * Returns the node id of this instance once the core is listening.
     *
     * @return Node id of this application instance, or null if the core is not listening yet.
     */
    public String getName() {
        // Null until the core has reported listening.
        if (isListening) {
            return nodename;
        } else {
            return null;
        }
    }

    /**
     * Sets path to receiver folder for incoming files without callback function
     *
     * @param path Full path to receiver temp folder
     *
     * @return non-zero return code on failure
     */
    public int setIncomingTempFolder(String path) {
        // Returns the core's code unchanged; non-zero means failure.
        return set_tmp_folder(path);
    }

    /**
     * Retrieves session assigned path to folder for incoming files.
     *
     * @return User provided full path through setIncomingTempFolder, or
     * full path by default.
     */
    public String getIncomingTempFolder() {
        return get_tmp_folder();
    }

    /**
     * Start request connected nodes information.
     *
     * @param transactionId Transaction ID.
     * @param channelName   Name of channel.
     */
    public void getConnectedNodes(int transactionId, String channelName) {
        // The answer arrives asynchronously through onConnectedNodes with the same transactionId.
        get_connected_nodes(transactionId, channelName);
    }
}

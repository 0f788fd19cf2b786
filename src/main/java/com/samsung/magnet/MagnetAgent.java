/*
 * Wraps a native library that runs peer discovery, channels, messaging and file transfer, and
 * brings its events back to the Java side. Native methods carry commands into the library. The
 * library calls back into the ...CB methods. Those callbacks log each event and most of them post
 * a Message to the Handler given to setHandler. Node, data and file events are wrapped in
 * ChannelEvent, DataEvent or FileEvent objects before posting, and file failure codes are
 * translated by convtFileErrorReason first. A few callbacks only log, and any callback that would
 * post does nothing beyond logging while no handler is set.
 */
package com.samsung.magnet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MagnetAgent {
	/**
	 * One log tag is shared by every callback, so all native-side events can be filtered together.
	 */
	private static final String TAG = "magnet_jni";

	/* For handler */
	private Handler mHandler = null;

	static {
        // The library is loaded once, when the class is initialized, and so before any native
        // method here can run. If loading fails, initialization throws UnsatisfiedLinkError and
        // the class cannot be used.
        System.loadLibrary("magnet");
	}

	/* Controller */

	public void setHandler(Handler handler) {
		// Until this is called, every posting callback returns after logging. Passing null turns
		// posting off again.
		mHandler = handler;
	}

	/* JNI Methods */
	native int MagnetInit(String nickNameToDiscover);
	native int MagnetInit(String nickNameToDiscover, String groupName);
	native boolean MagnetRelease();
	native void setUsingInterface(String ifname, String ipaddress, String netmask);
	native String getActiveInterface();
	native void setConnectivityState(int state);
	native int getMagnetAgentState();
	native boolean MagnetStart();
	native boolean MagnetStop();
	native int joinChannel(String channelName, int channelRole);
	native int leaveChannelEx(String channelName);
	native void reqJoinedChannels();
	native void reqConnectedNodes(String channelName);
	native String[] getJoinedChannelList();
	native String[] getConnectedNodeList(String channelName);
	native void setLivenessTimeout(long seconds);
	native void setUdpDiscover(boolean enable);
	native void setNodeExpiry(boolean enable);
	native int discoverNode(String nodeName, String interfaceName, int port, boolean keepDiscoverInfo);
	native int undiscoverNode(String nodeName);
	native void setTcpDiscover(boolean enable);
	native int getDiscoveryPortNumber();
	native String getDiscoveryIP();
	native String getNodeIpAddress(String nodeName, String channelName);
	/**
	 * MagnetChannelImpl passes null as toNodeName from sendDataToAll, and it treats a return of 0
	 * as success.
	 */
	native int sendData(String toNodeName, String channelName, String payloadType,
			byte[][] payload);

	/**
	 * MagnetChannelImpl.sendFile returns this string unchanged to its own caller.
	 */
	native String shareFile(String destNodeName, String channelName, String fileType,
			String filePath, long timeout);

	native String multishareFile(String destNodeName, String channelName, String fileType,
			String[] fileList, long timeout);
	native TransferStatus[] getReceiverStatus(String channelName, TransferStatus ts);
	native TransferStatus[] getSenderStatus(String channelName,TransferStatus ts);
	native boolean acceptFile(String channelName, String exchangeID, long chunkWaitTime, int chunkRetryCount, long downloadSize);
	native boolean rejectFile(String channelName, String exchangeID);
	native boolean cancelFile(String channelName, String exchangeID);
	native void onNodeJoinedSender(String nodeName);

	/**
	 * A plain holder for one transfer's identity and progress. setdata fills all five fields in
	 * one call. As a non-static inner class, each instance needs an enclosing MagnetAgent.
	 */
	class TransferStatus {
		public String exchangeID;
		public String filePath;
		public int sizeTotal;
		public int sizeProc;
		public int state;
		public void setdata(String exchangeID1, String filePath1, int sizeTotal1, int sizeProc1, int state1){
			exchangeID = exchangeID1;

			filePath = filePath1;
			sizeTotal = sizeTotal1;
			sizeProc = sizeProc1;
			state = state1;
		}
	}

	/* Callbacks from JNI */
	void onShareFileReturnCB(int transactionID, String fromChannel, int ret) {
		Log.d(TAG, "#### onShareFileReturnCB : transactionID(" + transactionID + ") fromChannle(" + fromChannel + ") ret(" + ret + ")");
	}

	void onConnectedNodeResultCB(String channel, String[] connectedNodes, int ret) {
		Log.d(TAG, "#### onConnectedNodeResultCB : channel (" + channel + ") ret(" + ret + ")");
	}

	void onJoinedChannelResultCB(String[] joinedChannels, int ret) {
		Log.d(TAG, "#### onJoinedChannelResultCB : ret(" + ret +")");
	}

	/**
	 * Posts MGR_ERROR_UNEXPECTED_STOP with no payload, so the receiver only learns that the
	 * service ended.
	 */
	void onServiceTerminatedCB() {
		Log.d(TAG, "#### onServiceTerminatedCB");
		if (mHandler == null)
			return;
		mHandler.sendEmptyMessage(Event.MGR_ERROR_UNEXPECTED_STOP);
	}

	void onInvalidSDKCB() {
		Log.d(TAG, "#### onInvalidSDKCB");
	}

	void onCoreListeningCB(String nickNameToDiscover) {
		Log.d(TAG, "#### onCoreListeningCB : Name[" + nickNameToDiscover+"]");
        // The port and IP are queried back from the native side inside the callback, only for
        // logging.
        Log.d(TAG, "#### onCoreListeningCB : Port["+String.valueOf(getDiscoveryPortNumber())+"]");
        Log.d(TAG, "#### onCoreListeningCB : Ip["+getDiscoveryIP()+"]");

		if (mHandler == null)
			return;
		// The discovered nickname travels as msg.obj.
		Message msg = mHandler.obtainMessage(Event.MGR_STARTED, nickNameToDiscover);
		mHandler.sendMessage(msg);
	}

	void onNotifyServiceErrorCB(int error) {
		Log.d(TAG, "#### onNotifyServiceErrorCB ("+error+")");
        if (mHandler == null) {
        	return;
        }
        // Only codes 1001 through 1004 are forwarded, and all four become the same
        // MGR_ERROR_CORE_CREATE_FAILED. Any other code is logged and dropped.
        switch (error) {
        case 1001:
        case 1002:
        case 1003:
        case 1004:
        	mHandler.sendEmptyMessage(Event.MGR_ERROR_CORE_CREATE_FAILED);
        	break;
        }
	}

	void onMagnetPeersCB() {
		Log.d(TAG, "#### onMagnetPeersCB");
	}

	void onMagnetNoPeersCB() {
		Log.d(TAG, "#### onMagnetNoPeersCB");
	}

	void onActiveInterfaceCB(String ifname) {
		Log.d(TAG, "#### onActiveInterfaceCB : "+ifname);
	}

	void onCoreStoppedCB() {
		Log.d(TAG, "#### onCoreStoppedCB");
		if (mHandler == null) {
			return;
		}
		mHandler.sendEmptyMessage(Event.MGR_STOPPED);
	}

	void onJoinedEventCB(String fromNodeName, String fromChannelName) {
		Log.d(TAG, "#### onJoinedEventCB : channel(" + fromChannelName +") node("+ fromNodeName+")");
		if (mHandler == null)
			return;
		// ChannelEvent takes the channel first and the node second, the reverse of this callback's
		// argument order. MagnetChannelImpl.relayEvent reads nodeName from it.
		Message msg = mHandler.obtainMessage(Event.NODE_JOINED
				, new ChannelEvent(fromChannelName, fromNodeName));
		mHandler.sendMessage(msg);

	}

	void onLeaveEventCB(String fromNodeName, String fromChannelName) {
		Log.d(TAG, "#### onLeaveEventCB : channel(" + fromChannelName +") node("+ fromNodeName+")");
		if (mHandler == null)
			return;
		Message msg = mHandler.obtainMessage(Event.NODE_LEFT
				, new ChannelEvent(fromChannelName, fromNodeName));
		mHandler.sendMessage(msg);
	}

	void onDataReceivedCB(String fromNodeName, String fromChannelName
			, String payloadType, byte [][] payload) {
		Log.d(TAG, "#### onDataReceivedCB : channel(" + fromChannelName +") node("+ fromNodeName
				+ ") type(" + payloadType + ")");
		if (mHandler == null)
			return;
		// The payload array is handed on as the same reference, not copied here.
		Message msg = mHandler.obtainMessage(Event.DATA_RECEIVED
				, new DataEvent(fromChannelName, fromNodeName, payloadType, payload));
		mHandler.sendMessage(msg);
	}

	void onFileNotifiedCB(String fromNodeName, String fromChannelName,
			String originalFileName, String fileHash,
			String fileType, String exchangeID, long fileSize,
			String coreTransactionId) {
		Log.d(TAG, "#### onFileNotifiedCB : channel(" + fromChannelName +") node("+ fromNodeName
				+ ") type(" + fileType + ")");
		if (mHandler == null)
			return;
		// The trailing 0, 0, -1, null fill the positions that the chunk, sent, failed and received
		// callbacks use for offset, byte counts, error reason and temporary path.
		// coreTransactionId is not placed in the event.
		Message msg = mHandler.obtainMessage(Event.FILE_NOTIFIED
				, new FileEvent(fromChannelName, fromNodeName, originalFileName, fileHash, fileType, exchangeID
						, fileSize, 0, 0, -1, null));
		mHandler.sendMessage(msg);
	}

	void onChunkReceivedCB(String fromNodeName, String fromChannelName,
			String originalFileName, String fileHash,
			String fileType, String exchangeID, long fileSize, long offset) {
		Log.d(TAG, "#### onChunkReceivedCB : channel(" + fromChannelName +") node("+ fromNodeName
				+ ") type(" + fileType + ")");
		if (mHandler == null)
			return;
		// The offset goes in the first progress position, which relayEvent passes to
		// onFileChunkReceived as fileEvt.offset.
		Message msg = mHandler.obtainMessage(Event.FILE_CHUNK_RECEIVED
				, new FileEvent(fromChannelName, fromNodeName, originalFileName, fileHash, fileType, exchangeID
						, fileSize, offset, 0, -1, null));
		mHandler.sendMessage(msg);
	}

	void onFileReceivedCB(String fromNodeName, String fromChannelName,
			String originalFileName, String fileHash,
			String fileType, String exchangeID, long fileSize,
			String tempReceivedFilePath) {
		Log.d(TAG, "#### onFileReceivedCB : channel(" + fromChannelName +") node("+ fromNodeName
				+ ") type(" + fileType + ")");
		if (mHandler == null)
			return;
		Message msg = mHandler.obtainMessage(Event.FILE_RECEIVED
				, new FileEvent(fromChannelName, fromNodeName, originalFileName, fileHash, fileType, exchangeID
						, fileSize, 0, 0, -1, tempReceivedFilePath));
		mHandler.sendMessage(msg);
	}

	void onFileFailedCB(String fromNodeName, String fromChannelName, String originalFileName, String fileHash,
						String exchangeID, int reason) {
		Log.d(TAG, "#### onFileFailedCB : channel(" + fromChannelName +") node("+ fromNodeName
				+ ") reason(" + reason + ") originalName (" + originalFileName + ")");
		if (mHandler == null)
			return;

		// The core reason is translated before posting. For example, core reason 5006 reaches the
		// listener as ERROR_FILE_TIMEOUT. The event has a null file type and zero sizes because
		// this callback receives neither.
		int error = convtFileErrorReason(reason);
		Message msg = mHandler.obtainMessage(Event.FILE_ERROR_INTERNAL
				, new FileEvent(fromChannelName, fromNodeName, originalFileName, fileHash, null, exchangeID
				, 0, 0, 0, error, null));
		mHandler.sendMessage(msg);
	}

	void onChunkSentCB(String toNodeName, String channel, String fileName, String fileChkSum,
			String fileType, String transactionID, long fileSize, long sndByteSize, long totalByteSize) {
		Log.d(TAG, "#### onChunkSentCB : channel(" + channel +") node("+ toNodeName
				+ ")");
		if (mHandler == null)
			return;

		// sndByteSize and totalByteSize fill the two progress positions. relayEvent forwards these
		// as offset and chunkSize to onFileChunkSent.
		Message msg = mHandler.obtainMessage(Event.FILE_CHUNK_SENT
				, new FileEvent(channel, toNodeName, fileName, fileChkSum, fileType, transactionID
						, fileSize, sndByteSize, totalByteSize, -1, null));
		mHandler.sendMessage(msg);
	}

	void onFileSentCB(String toNodeName, String channel, String fileName, String fileChkSum,
			String fileType, String transactionID, long fileSize) {
		Log.d(TAG, "#### onFileSentCB : channel(" + channel +") node("+ toNodeName
				+ ")");
		if (mHandler == null)
			return;

		Message msg = mHandler.obtainMessage(Event.FILE_SENT
				, new FileEvent(channel, toNodeName, fileName, fileChkSum, fileType, transactionID
						, fileSize, 0, 0, -1, null));
		mHandler.sendMessage(msg);
	}

	void onNotifyChannelErrorCB(String channelName, int error) {
		Log.d(TAG, "#### onNotifyChannelErrorCB : channel(" + channelName +") reason("+ error+ ")");

		// Unlike the other callbacks, the message is built before the handler check, and it
		// carries only the channel name. The error code is logged but not forwarded.
		Message msg = new Message();
		msg.what = Event.CHANNEL_ERROR_INTERNAL;
		msg.obj = channelName;
		if (mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}

	/* Maps a core file error code to the API file error code */
	int convtFileErrorReason(int coreReason) {
		// Any code not listed falls back to ERROR_FILE_SEND_FAILED. For example, 5012 becomes
		// ERROR_FILE_CANCELED, while 9999 stays ERROR_FILE_SEND_FAILED. Codes 5002 and 5007 share
		// one result.
		int retReason = IMagnetChannelListener.ERROR_FILE_SEND_FAILED;
		switch (coreReason) {
			case 5002:
			case 5007:
				retReason = IMagnetChannelListener.ERROR_FILE_NO_RESOURCE;
				break;
			case 5003:
				retReason = IMagnetChannelListener.ERROR_FILE_CREATE_FAILED;
				break;
			case 5006:
				retReason = IMagnetChannelListener.ERROR_FILE_TIMEOUT;
				break;
			case 5011:
				retReason = IMagnetChannelListener.ERROR_FILE_REJECTED;
				break;
			case 5012:
				retReason = IMagnetChannelListener.ERROR_FILE_CANCELED;
				break;
			default:
				break;
		}
		return retReason;
	}
}

/*
 * Represents one joined channel on top of a shared MagnetAgent. Each public operation first checks
 * the channel state and its arguments, then calls the agent's native method with this channel's
 * name. A local list of member nodes gates the node-targeted calls. That list is kept current by
 * events handed to relayEvent and by copyPublicNodeList, and relayEvent also forwards those events
 * to the listener. setState moves the channel between joined, stopped and left. Stopped clears the
 * node list, left drops both the agent and the list, and either state makes every operation return
 * early.
 */
package com.samsung.magnet;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class MagnetChannelImpl implements IMagnetChannel {
	private static final String TAG = "magnet_api";
	private static final String TAGClass = "IMagnetChannel : ";

	/**
	 * A new channel starts in STATE_JOINED.
	 */
	public static final int STATE_JOINED = 0;
	public static final int STATE_STOPPED = 1;
	public static final int STATE_LEFT = 2;

	private String mChannelName = null;
	private IMagnetChannelListener mListener = null;
	private MagnetAgent mAgent = null;
	private List<String> mNodeList = null;
	private int mState = STATE_JOINED;

	public MagnetChannelImpl(MagnetAgent agent, String channelName
			, IMagnetChannelListener listener) {
		mAgent = agent;
		mChannelName = channelName;
		mListener = listener;
		// The node list starts empty, so node-targeted calls fail until a join event arrives or
		// copyPublicNodeList fills the list.
		mNodeList = new ArrayList<String>();
	}

	@Override
	public String getName() {
		return mChannelName;
	}

	@Override
	public boolean isName(String channelName) {
		// Compares with equals on the stored name, so a null argument gives false.
		return mChannelName.equals(channelName);
	}

	@Override
	public List<String> getJoinedNodeList() {
		// Returns the internal list itself, not a copy, so callers see later changes. After
		// setState(STATE_LEFT) it returns null.
		return mNodeList;
	}

	@Override
	public boolean sendData(String toNodeName, String payloadType,
			byte[][] payload) {

		Log.d(TAG, TAGClass+"sendData to"+toNodeName+" on "+mChannelName);

		// Checks run in order: state, then node membership, then payload type. The payload itself
		// is passed on unchecked. The method returns true only when the native call returns 0.
		if (!isValidState()) {
			Log.w(TAG, TAGClass+"sendData: invalid state");
			return false;
		}
		if (!isVaildNode(toNodeName)) {
			return false;
		}

		if (payloadType == null || payloadType.isEmpty()) {
			Log.e(TAG, TAGClass+"sendData: invalid payloadType");
			return false;
		}

		if (mAgent.sendData(toNodeName, mChannelName
				, payloadType, payload) == 0)
			return true;
		return false;
	}

	@Override
	public boolean sendDataToAll(String payloadType, byte[][] payload) {

		Log.d(TAG, TAGClass+"sendData to all on "+mChannelName);

		if (!isValidState()) {
			Log.w(TAG, TAGClass+"sendDataToAll: invalid state");
			return false;
		}
		if (payloadType == null || payloadType.isEmpty()) {
			Log.e(TAG, TAGClass+"sendDataToAll: invalid payloadType");
			return false;
		}

		// There is no node check here, and null goes to the agent as the destination.
		if (mAgent.sendData(null, mChannelName
				, payloadType, payload) == 0)
			return true;
		return false;
	}

	@Override
	/*
	 * Sends a File to destination node through channel.
	 * toNodeName : Name of destination node
	 * fileType : Type (like photo or audio) of sending file
	 * filePath : Absolute path of sending file
	 * Returns transactionID on success, NULL on failure.
	 */
	public String sendFile(String toNodeName, String filePath,
											String fileType, long timeout) {
		Log.d(TAG, TAGClass+"sendFile to"+toNodeName+" on "+mChannelName);

		if (!isValidState()) {
			Log.w(TAG, TAGClass+"sendFile: invalid state");
			return null;
		}
		if (!isVaildNode(toNodeName)) {
			return null;
		}

		if ((filePath == null) || filePath.isEmpty()) {
			Log.e(TAG, TAGClass+"sendFile: invalid filePath");
			return null;
		}
		// Existence is checked on this device, so a missing path returns null without reaching
		// native code. fileType and timeout are passed on unchecked.
		File file = new File(filePath);
		if(!file.exists()) {
			Log.e(TAG, TAGClass+"sendFile: filePath doesn't exist");
			return null;
		}
		return mAgent.shareFile(toNodeName, mChannelName, fileType, filePath, timeout);
	}

	@Override
	public void acceptFile(String transactionID, long chunkWaitTime, int chunkRetryCount, long downloadSize) {
		Log.d(TAG, TAGClass+"acceptFile "+transactionID+" from "+mChannelName);
		// Unlike sending, accepting does not require the sender to be in the node list. The three
		// tuning values go to native code unchanged.
		if (!isValidState())
			return;

		if ((transactionID == null) || transactionID.isEmpty()) {
			return ;
		}

		// A native failure is only logged, and the caller gets no result. rejectFile and
		// cancelFile behave the same way.
		if (!mAgent.acceptFile(mChannelName, transactionID, chunkWaitTime, chunkRetryCount, downloadSize)) {
			Log.e(TAG,TAGClass+ "acceptFile : failed! Id <"+transactionID+"> channel <"
					+mChannelName+">");
		}
	}

	@Override
	public void rejectFile(String transactionID) {
		Log.d(TAG, TAGClass+"rejectFile "+transactionID+" from "+mChannelName);
		if (!isValidState())
			return;

		if ((transactionID == null) || transactionID.isEmpty()) {
			return ;
		}

		if (!mAgent.rejectFile(mChannelName, transactionID)) {
			Log.e(TAG,TAGClass+"rejectFile : failed! Id <"+transactionID+"> channel <"
					+mChannelName+">");
		}
	}

	@Override
	public void cancelFile(String transactionID) {
		Log.d(TAG, TAGClass+"cancelFile "+transactionID+" on "+mChannelName);
		if (!isValidState())
			return;

		if ((transactionID == null) || transactionID.isEmpty()) {
			return ;
		}

		if (!mAgent.cancelFile(mChannelName, transactionID)) {
			Log.e(TAG,TAGClass+"cancelFile : failed! Id <"+transactionID+"> channel <"
					+mChannelName+">");
		}
	}

	@Override
	public String getNodeIpAddress(String nodeName) {
		if (!isValidState() || !isVaildNode(nodeName)) {
			return null;
		}
		String ipAddress = mAgent.getNodeIpAddress(nodeName, mChannelName);
		// An empty string from native code becomes null, so callers only need to test for null.
		if ((ipAddress == null) || ipAddress.isEmpty()) {
			return null;
		}
		return ipAddress;
	}

	/**
	 * No transition is rejected. STATE_STOPPED keeps the agent, so a later setState(STATE_JOINED)
	 * makes the channel usable again with an empty node list. STATE_LEFT drops both references.
	 */
	public void setState(int state) {
		mState = state;
		if (STATE_STOPPED == mState) {
			mNodeList.clear();
		} else if (STATE_LEFT == mState) {
			mAgent=null;
			mNodeList = null;
		}
	}

	public int getState() {
		return mState;
	}

	public void updateListener(IMagnetChannelListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the contents in place, so a list already obtained from getJoinedNodeList shows the
	 * new members. Duplicates in the input are kept.
	 */
	public void copyPublicNodeList(List<String> nodeList) {
		mNodeList.clear();
		for (String i : nodeList) {
			mNodeList.add(i);
		}
	}

	/**
	 * An event is dropped when there is no listener or no payload. The cast in each case must
	 * match the object MagnetAgent posts for that code: ChannelEvent for node events, DataEvent
	 * for data, and FileEvent for file events.
	 */
	public void relayEvent(int what, Object obj) {

		if (mListener == null)
			return;

		if (obj == null)
			return;

		Log.d(TAG, TAGClass+"relayEvent "+what);

		String nodeName = null;
		switch (what) {
		case Event.NODE_JOINED: {
			nodeName = ((ChannelEvent) obj).nodeName;

			// A repeated join is ignored, so the listener hears about each node only once.
			if (mNodeList.contains(nodeName)) {
				Log.d(TAG, TAGClass+"relayEvent : Already added! "+nodeName);
				return;
			}

			mNodeList.add(nodeName);
			mListener.onNodeJoined(nodeName, mChannelName);
			break;
		}
		case Event.NODE_LEFT: {
			nodeName = ((ChannelEvent) obj).nodeName;
			// Removing a node that is not listed changes nothing, but the listener is still told
			// it left.
			mNodeList.remove(nodeName);
			mListener.onNodeLeft(nodeName, mChannelName);
			break;
		}
		case Event.FILE_NOTIFIED: {
			FileEvent fileEvt = (FileEvent) obj;
			// A file offer from an unlisted node first adds it and fires onNodeJoined, so the
			// listener sees the join before the offer. Data events below do the same.
			if (!mNodeList.contains(fileEvt.nodeName)) {
				Log.d(TAG, TAGClass+"relayEvent : Add node first! ");
				mNodeList.add(fileEvt.nodeName);
				mListener.onNodeJoined(fileEvt.nodeName, mChannelName);
			}
			mListener.onFileWillReceive(fileEvt.nodeName, mChannelName
					, fileEvt.fileName, fileEvt.hash, fileEvt.fileType
					, fileEvt.exchangeId, fileEvt.fileSize);
			break;
		}
		case Event.FILE_CHUNK_RECEIVED: {
			FileEvent fileEvt = (FileEvent) obj;
			mListener.onFileChunkReceived(fileEvt.nodeName, mChannelName
					, fileEvt.fileName, fileEvt.hash, fileEvt.fileType
					, fileEvt.exchangeId, fileEvt.fileSize, fileEvt.offset);
			break;
		}
		case Event.FILE_RECEIVED: {
			FileEvent fileEvt = (FileEvent) obj;
			mListener.onFileReceived(fileEvt.nodeName, mChannelName, fileEvt.fileName
					, fileEvt.hash, fileEvt.fileType, fileEvt.exchangeId, fileEvt.fileSize
					, fileEvt.tmpFilePath);
			break;
		}
		case Event.DATA_RECEIVED: {
			DataEvent data = (DataEvent) obj;
			if (!mNodeList.contains(data.nodeName)) {
				Log.d(TAG, TAGClass+"relayEvent : Add node first! ");
				mNodeList.add(data.nodeName);
				mListener.onNodeJoined(data.nodeName, mChannelName);
			}
			mListener.onDataReceived(data.nodeName, mChannelName, data.payloadType, data.payload);
			break;
		}
		case Event.FILE_ERROR_INTERNAL: {
			FileEvent fileEvt = (FileEvent) obj;
			// The reason was already translated by MagnetAgent.convtFileErrorReason.
			mListener.onFileFailed(fileEvt.nodeName, mChannelName, fileEvt.fileName, fileEvt.hash
					, fileEvt.exchangeId, fileEvt.reason);
			break;
		}

		case Event.FILE_CHUNK_SENT: {
			FileEvent fileEvt = (FileEvent) obj;
			mListener.onFileChunkSent(fileEvt.nodeName, mChannelName, fileEvt.fileName,
					fileEvt.hash, fileEvt.fileType, fileEvt.exchangeId,
					fileEvt.fileSize, fileEvt.offset, fileEvt.chunkSize);
			break;
		}

		case Event.FILE_SENT: {
			FileEvent fileEvt = (FileEvent) obj;
			mListener.onFileSent(fileEvt.nodeName, mChannelName, fileEvt.fileName,
					fileEvt.hash, fileEvt.fileType, fileEvt.exchangeId);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Any value other than STATE_STOPPED and STATE_LEFT passes.
	 */
	private boolean isValidState() {
		if (STATE_STOPPED == mState) {
			Log.w(TAG, TAGClass+mChannelName+" is stopped. It cann't be operated util magnet is re-connected");
			return false;
		}
		if (STATE_LEFT == mState) {
			Log.e(TAG, TAGClass+mChannelName+" is invalid. Please remove it!");
			return false;
		}
		return true;
	}

	private boolean isVaildNode(String nodeName) {
		// Rejects a null or empty name, and any name not in the local member list.
		if ((nodeName == null) || nodeName.isEmpty()
				|| mNodeList.isEmpty() || !mNodeList.contains(nodeName)) {
			Log.e(TAG, TAGClass+"Invalid node name > "+nodeName);
			return false;
		}
		return true;
	}
}

/*
 * Wraps a Messenger binding to the Magnet service behind the MagnetAgent interface. initService
 * binds using an intent action. On connection the agent sends its SDK version. The file, data,
 * join and leave calls go out only once SERVICE_AGENT_ACCEPTED has supplied an agent id; channels
 * registered before then are joined at that point. Outgoing requests carry a transaction id and a
 * replyTo messenger. GenericHandler matches replies by id against mListeners and routes channel
 * traffic by channel name through mChannelListeners. Each allocated id also arms a timer on the
 * same handler, which fails the listener if neither a reply nor an in-progress status arrives in
 * time.
 */
package com.samsung.magnet.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.magnet.constants.Messages;
import com.samsung.magnet.constants.ServiceConstants;
import com.samsung.magnet.utils.MagnetUtils;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MagnetAgent implementation talking to the Magnet service through Messengers.
 */
public class MagnetAgentImpl implements MagnetAgent {
	public static final String TAG = "MagnetAgent";
	private static final boolean DEBUG = true;
	/**
	 * This is a decimal multiplier for transaction ids.
	 */
	private static final int AGENT_ID_MULTIPLIER = 10000000;
	/**
	 * Milliseconds, as passed to postDelayed: 10 * 1000 gives ten seconds before an unanswered
	 * transaction is failed.
	 */
	private static long TRANSACTION_TIMEOUT = 10 * 1000;
	/* Default agent id while not accepted by core */
	private static int AGENT_NOT_ACCEPTED = -1;
	/**
	 * Holds AGENT_NOT_ACCEPTED until SERVICE_AGENT_ACCEPTED arrives and again after
	 * releaseService; the guarded calls return early while it has that value.
	 */
	private int agentId = AGENT_NOT_ACCEPTED;
	/**
	 * Counter appended to the agent id; only getTransactionId changes it and nothing resets it, so
	 * ids keep growing across rebinds.
	 */
	private int transactionID = 1;
	/**
	 * Set in onServiceConnected and cleared on disconnect or release; initService checks it to
	 * decide whether to release an earlier binding first.
	 */
	private boolean mServiceConnected;
    private MagnetServiceListener mServiceListener;
    /**
     * Filled from the connectivity message and cleared on loss of connectivity, disconnect or
     * release, so getLocalName returns null outside a connected period.
     */
    private String mLocalName;
    /**
     * Created by initService with the no-argument Handler constructor, so it runs on the looper of
     * the thread that called init; service replies and timeout runnables both run there.
     */
    private GenericHandler mHandler;
    private Context mContext;
    /**
     * Messenger to the service, set on connection; sendMessageToService drops messages while it is
     * null.
     */
    private Messenger mService = null;
    /**
     * Passed as replyTo on every outgoing message so the service's answers arrive in
     * GenericHandler.
     */
    private Messenger mMessenger = null;
	private static final String MAGNET_SERVICE_ACTION = "com.samsung.magnet.service.MAGNETSERVICE";
	private SecureRandom random = new SecureRandom();

	/**
	 * Pending transaction listeners keyed by transaction id; each reply case casts the entry to
	 * the listener type it expects, and either the reply or the timeout removes it.
	 */
	private Map<Integer, MagnetListener> mListeners = new ConcurrentHashMap<Integer, MagnetListener>();
	/**
	 * Channel listeners keyed by channel name, the public channel included; joinChannel and
	 * registerPublicChannelListener add entries, leaveChannel and unregisterPublicChannelListener
	 * remove them.
	 */
	private Map<String, ChannelListener> mChannelListeners = new ConcurrentHashMap<String, ChannelListener>();
	/** Transactions the service reported in progress (status 1), which no timeout ends; on mHandler. */
	private Set<Integer> mOngoingTransactions = new HashSet<Integer>();

	/*
	 * Dispatches the messages received from the Magnet service to the
	 * service listener, the pending transaction listeners and the channel listeners.
	 */
	private class GenericHandler extends Handler {
		/**
		 * Runs on mHandler's thread. Messages are dropped while no service listener is set;
		 * otherwise msg.what selects the case, and unknown codes fall through to the base Handler.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (mServiceListener == null) {
				return;
			}
			switch(msg.what) {
			case Messages.SERVICE_CONNECTIVITY:
				LOGD("Connectivity available");
				mLocalName = msg.getData().getString("localName");
				mServiceListener.onWifiConnectivity();
				break;
			case Messages.SERVICE_NO_CONNECTIVITY:
				LOGD("No connectivity available");
				mServiceListener.onNoWifiConnectivity();
				mLocalName = null;
				break;
			case Messages.SERVICE_PEERS:
				LOGD("Peers available received");
				mServiceListener.onMagnetPeers();
				// On new peers, a registered public channel listener gets one onJoinEvent per node
				// now on the public channel, fetched through a fresh getConnectedNodes
				// transaction; a failed or expired query reports nothing, as onFailure is empty.
				if (mChannelListeners.containsKey(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
		    		final ChannelListener listener = mChannelListeners.get(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
			    	getConnectedNodes(ServiceConstants.PUBLIC_MAGNET_CHANNEL, new NodeListListener() {

						@Override
						public void onResult(String channel, List<String> nodes) {
							if (channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
								for (String nodename : nodes) {
									listener.onJoinEvent(nodename, channel);
								}
							}
						}

						@Override
						public void onFailure(int error) {}
		    		});
		    	}
				break;
			case Messages.SERVICE_NO_PEERS:
				LOGD("No peers available received");
				mServiceListener.onMagnetNoPeers();
				break;
			case Messages.SERVICE_AGENT_ACCEPTED:
				// Bundle.getInt yields 0 if agent_id is absent. Acceptance triggers
				// joinAllChannels, so channels asked for through joinChannel before acceptance are
				// joined now.
				agentId = msg.getData().getInt("agent_id");
				LOGD("AgentId: " + agentId + " has been accepted.");
				joinAllChannels();
				break;
			case Messages.SERVICE_JOINED_CHANNELS:
				int tId = msg.getData().getInt("trans_id");
				LOGD("JoinedChannel received with tId: " + tId);
				// A reply whose id has no listener, because the timeout already removed it, is
				// ignored.
				ChannelListListener lst = (ChannelListListener) mListeners.get(tId);
				if (lst != null) {
					mListeners.remove(tId);
					lst.onResult(msg.getData().getStringArrayList("channels"));
				}
				break;
			case Messages.SERVICE_CONNECTED_NODES_RES:
				int tId_node = msg.getData().getInt("trans_id");
				String channel = msg.getData().getString("channel");
				LOGD("ConnectedNodes received with tId: " + tId_node + " from channel: " + channel);
				NodeListListener nlst = (NodeListListener) mListeners.get(tId_node);
				if (nlst != null) {
					mListeners.remove(tId_node);
					// A missing error key reads as 0 and counts as success; a null node array
					// becomes an empty list, so onResult never receives null.
					int errorN = msg.getData().getInt("error");
					if (errorN == 0) {
						String[] nodesA = msg.getData().getStringArray("nodes");
						ArrayList<String> nodes = new ArrayList<String>();
						if (nodesA != null) {
							nodes = new ArrayList<String>(Arrays.asList(nodesA));
						}
						nlst.onResult(channel, nodes);
					} else {
						LOGD("ConnectedNodes contains an ERROR value " + errorN);
						nlst.onFailure(errorN);
					}
				}
				break;
			case Messages.JOIN_CHANNEL:
				String joined_channel = msg.getData().getString("channel");
				LOGD("JoinChannel(" + joined_channel + ") returned");
				// The service's JOIN_CHANNEL reply becomes one join event per node already on that
				// channel; replies for channels no longer registered are dropped.
				if (joined_channel == null || !mChannelListeners.containsKey(joined_channel)) {
					break;
				}
				final ChannelListener clst_join = mChannelListeners.get(joined_channel);
				getConnectedNodes(joined_channel, new NodeListListener() {

					@Override
					public void onResult(String channel, List<String> nodes) {
						for (String nodename : nodes) {
							clst_join.onJoinEvent(nodename, channel);
						}
					}

					@Override
					public void onFailure(int error) {}
				});
				break;
			case Messages.SERVICE_GET_PROPERTY:
				int tId2 = msg.getData().getInt("trans_id");
				String origin = msg.getData().getString("origin");
				String key = msg.getData().getString("prop_key");
				LOGD("Message getProperty received with tId: " + tId2 +
						"origin: " + origin + " key: " + key);
				PropertyListener plst = (PropertyListener) mListeners.get(tId2);
				if (plst != null) {
					mListeners.remove(tId2);
					// The value comes from Bundle.getByteArray, which gives null when prop_value
					// is absent.
					plst.onResult(origin, key,
							msg.getData().getByteArray("prop_value"));
				}
				break;
			case Messages.SERVICE_SEND_RETURN:
				int tId_tin = msg.getData().getInt("trans_id");
				int ret = msg.getData().getInt("error");
				/*
				 * A status of 1 keeps the listener registered for a later status, with no timeout,
				 * negative values are errors reported to the listener.
				 */
				MagnetListener tlst_err = mListeners.get(tId_tin);
				// Traced: ret 0 removes the listener with no callback; ret 1 keeps it and marks it
				// ongoing so the timeout skips it; ret -2 removes it and calls onFailure(-2).
				if (tlst_err != null) {
					if (ret != 1) {
						mListeners.remove(tId_tin);
						mOngoingTransactions.remove(tId_tin);
					} else {
						mOngoingTransactions.add(tId_tin);
					}
					if (ret < 0) {
						LOGD("Service returns an ERROR: " + ret);
						tlst_err.onFailure(ret);
					}
				}
				break;
			case Messages.RECV_DATA:
				String channel_name = msg.getData().getString("channel");
				String origin_rec = msg.getData().getString("origin");
				String type_rec = msg.getData().getString("type");
				LOGD("Received data at channel: " + channel_name +
					" from: " + origin_rec + " type " + type_rec);
				if (channel_name == null) return;
				// Data for a channel with no listener is dropped; the payload list is rebuilt from
				// the bundle by MagnetUtils.getByteArrayList.
				ChannelListener clst_tin = mChannelListeners.get(channel_name);
				if (clst_tin != null) {
					List<byte[]> datalst = MagnetUtils.getByteArrayList(msg.getData());
					clst_tin.onDataReceived(origin_rec, channel_name, type_rec, datalst);
				}
				break;
			case Messages.RECV_FILE_NOTI:
				String channel_name_ntf = msg.getData().getString("channel");
				String origin_ntf = msg.getData().getString("origin");
				String origname_ntf = msg.getData().getString("originalName");
				String hash_ntf = msg.getData().getString("hash");
				String type_ntf = msg.getData().getString("type");
				String exchangeId_ntf = msg.getData().getString("exchange_id");
				// Bundle.getLong returns 0 when file_size is absent, so a missing size reaches the
				// listener as 0.
				Long fileSize_ntf = msg.getData().getLong("file_size");
				// trans_id is a string here, unlike the int ids this class allocates; acceptFile
				// and rejectFile send a string id under the same key.
				String tId_ntf = msg.getData().getString("trans_id");
				LOGD("Received file notification at channel: " + channel_name_ntf +
					" from: " + origin_ntf + " hash: " + hash_ntf + " type " + type_ntf +
					" exchangeId " + exchangeId_ntf + " fileSize " + fileSize_ntf +
					" tId " + tId_ntf);
				if (channel_name_ntf == null) return;
				ChannelListener clst_ntf = mChannelListeners.get(channel_name_ntf);
				if (clst_ntf != null) {
					clst_ntf.onFileNotified(origin_ntf, channel_name_ntf, origname_ntf, hash_ntf,
							type_ntf, exchangeId_ntf, fileSize_ntf, tId_ntf);
				}
				break;
			case Messages.RECV_FILE_CHNK:
				String channel_name_chnk = msg.getData().getString("channel");
				String origin_chnk = msg.getData().getString("origin");
				String origname_chnk = msg.getData().getString("originalName");
				String hash_chnk = msg.getData().getString("hash");
				String type_chnk = msg.getData().getString("type");
				String exchangeId_chnk = msg.getData().getString("exchange_id");
				Long fileSize_chnk = msg.getData().getLong("file_size");
				Long offset_chnk = msg.getData().getLong("offset");
				LOGD("Received file chunk at channel: " + channel_name_chnk +
					" from: " + origin_chnk + " hash: " + hash_chnk + " type " + type_chnk +
					" exchangeId " + exchangeId_chnk + " fileSize " + fileSize_chnk +
					" offset " + offset_chnk);
				if (channel_name_chnk == null) return;
				ChannelListener clst_chunk = mChannelListeners.get(channel_name_chnk);
				if (clst_chunk != null) {
					// onChunkReceived takes exchangeId before type, the reverse order of
					// onFileNotified and onFileReceived.
					clst_chunk.onChunkReceived(origin_chnk, channel_name_chnk, origname_chnk, hash_chnk,
							exchangeId_chnk, type_chnk, fileSize_chnk, offset_chnk);
				}
				break;
			case Messages.RECV_FILE_COMP:
				String channel_name_not = msg.getData().getString("channel");
				String origin_not = msg.getData().getString("origin");
				String origname_not = msg.getData().getString("originalName");
				String hash_not = msg.getData().getString("hash");
				String type_not = msg.getData().getString("type");
				String exchangeId_not = msg.getData().getString("exchange_id");
				Long fileSize_not = msg.getData().getLong("file_size");
				String path_not = msg.getData().getString("path");
				LOGD("Received file chunk at channel: " + channel_name_not +
					" from: " + origin_not + " hash: " + hash_not + " type " + type_not +
					" exchangeId " + exchangeId_not + " fileSize " + fileSize_not +
					" path " + path_not);
				if (channel_name_not == null) return;
				ChannelListener clst_not = mChannelListeners.get(channel_name_not);
				if (clst_not != null) {
					clst_not.onFileReceived(origin_not, channel_name_not, origname_not, hash_not,
							type_not, exchangeId_not, fileSize_not, path_not);
				}
				break;
			case Messages.RECV_FILE_FAIL:
				String channel_name_fail = msg.getData().getString("channel");
				String origin_fail = msg.getData().getString("origin");
				String origname_fail = msg.getData().getString("originalName");
				String hash_fail = msg.getData().getString("hash");
				String exchangeId_fail = msg.getData().getString("exchange_id");
				int error_fail = msg.getData().getInt("error");
				LOGD("File failed at channel: " + channel_name_fail +
					" from: " + origin_fail + " hash: " + hash_fail +
					" exchangeId " + exchangeId_fail + " error " + error_fail);
				if (channel_name_fail == null) return;
				ChannelListener clst_fail = mChannelListeners.get(channel_name_fail);
				if (clst_fail != null) {
					Log.d(TAG, "msg from: " + msg.getData().getString("origin") +
							" channel:" + channel_name_fail + " " +
							msg.getData().getString("type"));
					clst_fail.onFileFailed(origin_fail, channel_name_fail, origname_fail, hash_fail,
							exchangeId_fail, error_fail);
				}
				break;
			case Messages.CHANNEL_EVENT:

				String event = msg.getData().getString("event");
				String channel_name_msg = msg.getData().getString("channel");
				LOGD(event + " received from channel: " + channel_name_msg);
				if (channel_name_msg == null) return;
				ChannelListener clst= mChannelListeners.get(channel_name_msg);
				if (clst != null) {
					// Only JOIN and LEAVE, compared with the enum constants' string form, are
					// forwarded; any other event is logged and ignored.
					if (event.equals(ServiceConstants.ServiceEvent.JOIN.toString())) {
						LOGD("JOIN received on channel " + channel_name_msg);
				    	clst.onJoinEvent(msg.getData().getString("origin"), channel_name_msg);
				    } else if (event.equals(ServiceConstants.ServiceEvent.LEAVE.toString())) {
						LOGD("LEAVE received on channel " + channel_name_msg);
				    	clst.onLeaveEvent(msg.getData().getString("origin"), channel_name_msg);
				    }
				}
				break;
			case Messages.SERVICE_INVALID_SDK:
				LOGD("Invalid magnet sdk being used");
				// An unsupported SDK reply ends the session: the listener is told, and
				// releaseService unbinds and resets agentId.
				mServiceListener.onInvalidSdk();
				releaseService();
				break;
		    default:
		      super.handleMessage(msg);
			}
		}
	}

	// Interfacing with the MagnetService
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Binding only wraps the binder; acceptance comes later via SERVICE_AGENT_ACCEPTED, so
		// calls guarded by agentId still return early at this point.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			mServiceConnected = true;
			LOGD("Agent has bound to the Service, checking compatibility...");
			// Register the sdk version to MagnetService
			try {
				checkSdkVersion();
			} catch (RemoteException e) {
				// A failure to send the version check is reported as service termination.
				mServiceListener.onServiceTerminated();
			}
		}

		// Called by the platform when the service goes away. Only the connection flag, messenger
		// and local name are cleared; pending transaction listeners stay until their timeouts
		// fire.
		public void onServiceDisconnected(ComponentName className) {
			LOGD("Lost connection with the Service");
			mServiceConnected = false;
			mService = null;
			mLocalName = null;
			mServiceListener.onServiceTerminated();
		}

		protected void checkSdkVersion() throws RemoteException {
			// Sends the first entry of SUPPORTED_SDK_VERSIONS. mMessenger is set by initService
			// before bindService, so it is present whenever a binding made here connects.
			if (mMessenger != null) {
				Bundle data = new Bundle();
				data.putInt("sdk_version", ServiceConstants.SUPPORTED_SDK_VERSIONS[0]);
				sendMessageToService(Messages.SERVICE_VERIFY_SDK, data);
			}
		}
	};

    private void initServiceWithCustomAction(String customAction, Context context,
    		MagnetServiceListener serviceListener, boolean standalone) {

    	LOGD("initService() entered, using ACTION ='" + customAction + "'");

		// Checks run in the order action, context, listener before any state changes, so a
		// rejected call leaves an existing binding in place. In standalone mode the default action
		// is refused.
		if (customAction == null || customAction.isEmpty()) {
			throw new InvalidParameterException(
					"CustomAction cannot be null or empty");
		} else if (standalone && customAction.equals(MAGNET_SERVICE_ACTION)) {
			throw new InvalidParameterException("In standalone mode provided customAction is not valid");
		}
		if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}

		if (serviceListener == null) {
				throw new InvalidParameterException(
						"MagnetServiceListener cannot be null");
			}

		// An earlier binding is released only once it has connected; mServiceConnected is still
		// false while a bind is pending.
		if (mServiceConnected) {
			LOGD("initService: Existing connection to service exists, closing.");
			releaseService();
		}

		mContext = context;
		mServiceListener = serviceListener;
		// Handler and messenger are built before bindService so the replyTo messenger exists when
		// onServiceConnected sends the version check.
		mHandler = new GenericHandler();
		mMessenger = new Messenger(mHandler);

		boolean ret = mContext.bindService(new Intent(customAction),
				mServiceConnection, Context.BIND_AUTO_CREATE);
		if (ret) {
			LOGD("initService(): Service is responding to our Intent");
		} else {
			// Context, listener and handler stay set even when binding fails; the listener hears
			// of it through onServiceNotFound.
			LOGD("initService(): Service is NOT responding to our Intent, check the ACTION name being used.");
			serviceListener.onServiceNotFound();
		}
	}

    @Override
    public void initServiceWithCustomAction(String customAction, Context context,
    		MagnetServiceListener serviceListener) {
    	// Standalone variant: the caller's own action, which must differ from
    	// MAGNET_SERVICE_ACTION.
    	initServiceWithCustomAction(customAction, context, serviceListener, true);
    }

    @Override
    public void initService(Context context,
    		MagnetServiceListener serviceListener) {
    	// Default variant: binds with MAGNET_SERVICE_ACTION in non-standalone mode.
    	initServiceWithCustomAction(MAGNET_SERVICE_ACTION, context, serviceListener, false);
    }

	/**
	 * Unregisters from receiving notifications on new/removed channels.
	 */
	private void unRegisterOnService() {
		try {
			LOGD("unRegisterOnService(): No more channel notifications will be received");
			// A null bundle sends the message with no data attached.
			sendMessageToService(Messages.SERVICE_UNREGISTER, null);
		} catch (RemoteException e) {
			mServiceListener.onServiceTerminated();
		}
	}

	@Override
	public boolean releaseService() {
		LOGD("releaseService() entered");
		boolean ret = false;
		// Unregistering comes first, while mService is still set; once it is cleared,
		// sendMessageToService would only log.
		unRegisterOnService();
		try {
			if (mContext == null) {
				LOGD("releaseService(): mContext == null");
				// A missing context and Context.unbindService on a connection that is not bound
				// both end in IllegalArgumentException, which is caught, logged as already unbound
				// and returned as false.
				throw new IllegalArgumentException();
			}
			mContext.unbindService(mServiceConnection);
			mServiceConnected = false;
			// Unbinding calls no onServiceDisconnected: the messenger, the acceptance and the local
			// name go with the binding here.
			mService = null;
			agentId = AGENT_NOT_ACCEPTED;
			mLocalName = null;
			mContext = null;
			ret = true;
			LOGD("releaseService(): Service unbound.");
		} catch (IllegalArgumentException e) {
			LOGD("releaseService(): Service already unbound.");
		}
		return ret;
	}

	/**
	 * Null destination or channel passes; only empty strings fail. For example (null, "c") is
	 * valid, while ("", "c") and ("p", "") are not.
	 */
	private boolean validParams(String destination, String channel) {
		// if channel is not null, it cannot be an empty string
		if ((channel != null) && (channel.isEmpty()))
			return false;
		// if  destination is not null, it cannot be an empty string
		if((destination != null) && (destination.isEmpty())) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void shareFile(String receiver, String channel, String name,
			String path, String exchangeId, MagnetListener listener) {
		if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent NOT Accepted, shareFile(" + receiver + ", " + channel + ", "
					+ name + ") discarded");
			return;
		}
		// Besides the destination and channel rules, a null or empty exchangeId is rejected; name
		// and path are not checked.
		if (!validParams(receiver, channel) || exchangeId==null || exchangeId.isEmpty())
			throw new IllegalArgumentException("Given arguments are not valid");
		// Allocating the id also arms its timeout. The listener is stored after the send, and a
		// null listener leaves nothing for the reply or timeout to find.
		int tId = getTransactionId();
		Bundle data = new Bundle();
		data.putInt("trans_id", tId);
		data.putString("destination", receiver);
		data.putString("channel", channel);
		data.putString("type", name);
		data.putString("path", path);
		data.putString("exchange_id", exchangeId);

		try {
			sendMessageToService(Messages.SHARE_FILE, data);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
		if (listener != null) {
			mListeners.put(tId, listener);
		}
	}

	@Override
	public void acceptFile(String coreTransactionId) {
		if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent NOT accepted acceptFile(" + coreTransactionId + ")");
			return;
		}
		Bundle data = new Bundle();
		// The id is sent as given, with no null or empty check, unlike rejectFile.
		data.putString("trans_id", coreTransactionId);

		try {
			sendMessageToService(Messages.ACCEPT_FILE, data);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
	}

    /**
     * Shared by rejectFile and the public cancelFile; each caller fills one of the two keys and
     * passes null for the other.
     */
    private void cancelFile(String exchangeId, String coreTransactionId) {
    	if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent NOT accepted cancelFile(" + coreTransactionId + ")");
			return;
		}
		Bundle data = new Bundle();
		data.putString("exchange_id", exchangeId);
		data.putString("trans_id", coreTransactionId);

		try {
			sendMessageToService(Messages.CANCEL_FILE, data);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
    }

	@Override
	public void rejectFile(String coreTransactionId) {
		if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent NOT accepted rejectFile(" + coreTransactionId + ")");
			return;
		}
		if ((coreTransactionId == null) || (coreTransactionId.isEmpty()))
			throw new IllegalArgumentException("Given arguments are not valid");

		// Rejecting sends CANCEL_FILE with only the transaction id set.
		cancelFile(null, coreTransactionId);
	}

	@Override
	public void cancelFile(String exchangeId) {
		if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent NOT accepted cancelFile(" + exchangeId + ")");
			return;
		}
		if ((exchangeId == null) || (exchangeId.isEmpty()))
			throw new IllegalArgumentException("Given arguments are not valid");

		// Cancelling sends CANCEL_FILE with only the exchange id set.
		cancelFile(exchangeId, null);
	}

	@Override
	public void sendData(String peerAddr, String channel, String name,
			List<byte[]> data, MagnetListener listener) {
		if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent NOT Accepted, sendData(" + peerAddr + ", " + channel + ", "
					+ name + ") discarded");
			return;
		}
		if (!validParams(peerAddr, channel))
			throw new IllegalArgumentException("Given arguments are not valid");
		Bundle bdata = new Bundle();
		int tId = getTransactionId();
		bdata.putInt("trans_id", tId);
		bdata.putString("destination", peerAddr);
		bdata.putString("channel", channel);
		bdata.putString("type", name);
		// MagnetUtils packs the list into the bundle; the receiving side of RECV_DATA unpacks it
		// with getByteArrayList.
		MagnetUtils.putByteArrayListOnBundle(data, bdata);
		try {
			sendMessageToService(Messages.SEND_DATA, bdata);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
		if (listener != null) {
			mListeners.put(tId, listener);
		}
	}

	@Override
	public void registerPublicChannelListener(ChannelListener listener) {
		// Registering replaces any earlier public channel listener.
		mChannelListeners.put(ServiceConstants.PUBLIC_MAGNET_CHANNEL, listener);
	}

	@Override
	public void unregisterPublicChannelListener() {
		mChannelListeners.remove(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
	}

	@Override
	public String getUniqueChannelId() {
		// 256 random bits in radix 32 give at most 52 digits, since 256 / 5 = 51.2. Leading zero
		// digits are dropped by BigInteger, so the length varies.
		return new BigInteger(256, random).toString(32);
	}

	@Override
	public String getLocalName() {
		return mLocalName;
	}

	@Override
	public void getJoinedChannels(final ChannelListListener listener) {
    	// A null listener means no request is sent at all.
    	if (listener == null) {
    		LOGD("getJoinedChannels() given ChannelListListener is null, ignoring it.");
    		return;
    	}
    	// There is no agentId check here, so before acceptance the id's agent part is -1: the
    	// first id is -1 * 10000000 + 1 = -9999999. The listener is stored before the send.
    	int tId = getTransactionId();
    	mListeners.put(tId, listener);
		Bundle data = new Bundle();
		data.putInt("trans_id", tId);
		try {
			sendMessageToService(Messages.SERVICE_JOINED_CHANNELS, data);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
	}

	@Override
	public void getConnectedNodes(final String channel, final NodeListListener listener) {
		if ((channel != null) && (channel.isEmpty()))
			throw new IllegalArgumentException("Given arguments are not valid");
		String toChannel = channel;
		// A null channel queries the public channel; an empty one is rejected above.
		if (toChannel == null) {
			toChannel = ServiceConstants.PUBLIC_MAGNET_CHANNEL;
		}
		try {
	    	int tId = getTransactionId();
	    	mListeners.put(tId, listener);
			Bundle data = new Bundle();
			data.putInt("trans_id", tId);
			data.putString("channel", toChannel);
			sendMessageToService(Messages.SERVICE_CONNECTED_NODES, data);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
	}

	@Override
	public void joinChannel(final String channel, final ChannelListener listener) {
		// The listener is stored before the acceptance check, so a join asked for early is
		// replayed by joinAllChannels once accepted. A repeat call for the same channel replaces
		// the listener.
		if ((channel == null)|| (channel.isEmpty())) {
			LOGD("joinChannel() channel cannot be an empty string");
			throw new IllegalArgumentException("Given arguments are not valid");
		}
		// register channelListener
        mChannelListeners.put(channel, listener);
        if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent still NOT Accepted, joinChannel(" + channel +
					") discarded");
			return;
		}
		try {
			Bundle data = new Bundle();
			data.putString("channel", channel);
			sendMessageToService(Messages.JOIN_CHANNEL, data);
			LOGD("joinChannel() sent to the service: " + channel);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
	}

    private void joinAllChannels() {
    	// Walks the concurrent map's live key view, sending JOIN_CHANNEL for each channel except
    	// the public one.
    	Set<String> keys = mChannelListeners.keySet();
    	Iterator<String> i = keys.iterator();
    	while (i.hasNext()) {
    		String joinChannel = i.next();
    		if (joinChannel == ServiceConstants.PUBLIC_MAGNET_CHANNEL) continue;
    		// While unaccepted, the loop stops at the first non-public channel without sending
    		// anything.
    		if (agentId == AGENT_NOT_ACCEPTED) {
    			Log.w(TAG, "Agent NOT Accepted, joinAllChannels(" + joinChannel +
    					") discarded");
    			return;
    		}
    		try {
    			Bundle data = new Bundle();
    			data.putString("channel", joinChannel);
    			sendMessageToService(Messages.JOIN_CHANNEL, data);
    			LOGD("joinAllChannels() on: " + joinChannel);
    		} catch (RemoteException e) {
    			Log.w(TAG, "Magnet service is not responding");
    		}
    	}
    }

    @Override
	public void leaveChannel(final String channel) {
		// When the agent is unaccepted the call returns before removing the listener, so the
		// channel keeps its listener.
		if (agentId == AGENT_NOT_ACCEPTED) {
			Log.w(TAG, "Agent NOT Accepted, joinAllChannels(" + channel +
					") discarded");
			return;
		}
		if ((channel == null)|| (channel.isEmpty())) {
			throw new IllegalArgumentException("Given arguments are not valid");
		}
		try {
			// The listener is removed before the message is sent, so events for this channel that
			// arrive later are dropped.
			mChannelListeners.remove(channel);
			Bundle data = new Bundle();
			data.putString("channel", channel);
			sendMessageToService(Messages.LEAVE_CHANNEL, data);
			LOGD("leaveChannel() on: " + channel);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
	}

    @Override
	public void setProperty(final String key, final byte[] value, final MagnetListener listener) {
		// Validation for parameters
    	if((key == null) || (key.isEmpty()) || (value == null)) {
    		throw new IllegalArgumentException("Given arguments are not valid");
    	}
		// The service answers under trans_id, as for sendData.
		int tId = getTransactionId();
		Bundle data = new Bundle();
		data.putInt("trans_id", tId);
		data.putString("prop_key", key);
		data.putByteArray("prop_value", value);
		try {
			sendMessageToService(Messages.SERVICE_SET_PROPERTY, data);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
		// A null listener leaves the reply and timeout with nothing to call.
		if (listener != null) {
			mListeners.put(tId, listener);
		}
	}

    @Override
	public void getProperty(final String key, final PropertyListener listener) {
    	// Passes a null node name, so rem_nodename is left out of the request.
    	getProperty(key, null, listener);
	}

    @Override
	public void getProperty(final String key, final String nodename, final PropertyListener listener) {
    	// adding unique ID for the current transaction
    	int tId = getTransactionId();
    	mListeners.put(tId, listener);
		Bundle data = new Bundle();
		data.putInt("trans_id", tId);
		data.putString("prop_key", key);
		if (nodename != null) {
			data.putString("rem_nodename", nodename);
		}
		try {
			sendMessageToService(Messages.SERVICE_GET_PROPERTY, data);
		} catch (RemoteException e) {
			Log.w(TAG, "Magnet service is not responding");
		}
	}

	/**
	 * With no binding the message is logged and dropped without throwing, so callers'
	 * RemoteException handlers only see failures of Messenger.send itself.
	 */
	private void sendMessageToService(int messageType, Bundle data) throws RemoteException {
		if (mService != null) {
			Message msg = Message.obtain(null, messageType);
			msg.replyTo = mMessenger;
			if (data != null) {
				msg.setData(data);
			}
			mService.send(msg);
		} else {
			Log.w(TAG, "Service not bound while trying to send a message");
		}
	}

	/**
	 * Construction does no setup. initService or initServiceWithCustomAction must run before any
	 * call that allocates a transaction id, because scheduling the timeout needs mHandler.
	 */
	public MagnetAgentImpl() {
		super();
	}

	/**
	 * Combines agent and counter in decimal: agentId 3 with counter 5 gives 3 * 10000000 + 5 =
	 * 30000005. Ids stay distinct per agent while the counter is below 10000000.
	 */
	private int getTransactionId() {
		int transactionId = agentId * AGENT_ID_MULTIPLIER + transactionID++;
		scheduleTransactionCheck(transactionId);
		return transactionId;
	}

    private void LOGD(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

    // Fails the transaction with -4 if it is still pending after the timeout, and not in progress
    private void scheduleTransactionCheck(final int transactionId) {
		// Runs on mHandler after TRANSACTION_TIMEOUT. If a reply already removed the entry, the
		// lookup finds nothing and the check does nothing.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				MagnetListener listener = mListeners.get(transactionId);
				if (listener != null && !mOngoingTransactions.contains(transactionId)) {
					mListeners.remove(transactionId);
					listener.onFailure(ServiceConstants.REASON_TRANSACTION_EXPIRED);
				}
			}
		};
		mHandler.postDelayed(runnable, TRANSACTION_TIMEOUT);
	}

}

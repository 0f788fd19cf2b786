/*
 * Bound Android service that lets several client apps ("agents") share one core, which is reached
 * through mChannelManager. Agents talk to it only through mMessenger, and IncomingHandler both
 * serves their requests and relays notifications. Core callbacks (mCb) and connectivity changes
 * (mNotifier) never message agents directly: they go through sendMessageToHandler, which tags the
 * Message with mLocalNotificationToken so that the handler forwards it to every agent in
 * mChannelToAgents for the bundle's channel. Connectivity drives the core's lifecycle, and the
 * flags mConnectivity, mCoreIsListening and mServiceHasPeers gate requests. An agent must send
 * SERVICE_VERIFY_SDK first to be registered and to receive notifications.
 */
package com.samsung.magnet.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.magnet.R;
import com.samsung.magnet.channel.MagnetChannel;
import com.samsung.magnet.channel.MagnetChannelManager;
import com.samsung.magnet.channel.MagnetChannelManager.MagnetChannelCallback;
import com.samsung.magnet.channel.MagnetChannelManagerImpl;
import com.samsung.magnet.constants.Messages;
import com.samsung.magnet.constants.ServiceConstants;
import com.samsung.magnet.constants.ServiceConstants.ServiceEvent;
import com.samsung.magnet.service.properties.MagnetSharedProperties;
import com.samsung.magnet.utils.MagnetUtils;
import com.samsung.magnet.wifi.ConnectivityController;
import com.samsung.magnet.wifi.IConnectivityNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MagnetService is an Android Service that manages the Magnet Core usage of
 * multiple agents. The Agent wants to use a stand by service that is able to
 * use the Magnet Core without having to worry about starting and stopping it
 * properly.
 */
public class MagnetService extends Service {

	private static final String TAG = "MagnetService";

	//
	// Handler to receive messages from Agents
	// Handles logic of Agent registration and dispatching of channel's messages 
	//
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	// Marks notifications posted by the service itself to its own handler
	private final Object mLocalNotificationToken = new Object();
	/**
	 * Receives connectivity changes from mConController, which onCreate wires to this notifier.
	 */
	private IConnectivityNotifier mNotifier = new IConnectivityNotifier() {
		
		public void onConnected() {
			Log.d(IConnectivityNotifier.class.getSimpleName(),
					"on CONNECTED called!!");
			// Set before createCore so that a LISTENING event from the core passes the
			// mConnectivity check in mCb.
			mConnectivity = true;

			createCore();
		}

		public void onDisconnected() {
			Log.d(IConnectivityNotifier.class.getSimpleName(),
					"on DISCONNECTED called!!");
			// Runs while mConnectivity is still true, because stopCore only destroys the core in
			// that state; swapping these two lines would leave the core running.
			stopCore();
			mConnectivity = false;

			// Notify Listeners of this event
			sendMessageToHandler(Messages.SERVICE_NO_CONNECTIVITY, null);
		}

	};

	/**
	 * True between onConnected and onDisconnected; read by stopCore, the LISTENING branch of mCb
	 * and notifyPastServiceEvents.
	 */
	private boolean mConnectivity = false;

	/**
	 * Created in onCreate, so it is null before the service is created.
	 */
	private MagnetChannelManager mChannelManager;
	/**
	 * Holds local properties and those parsed from peers; exchanged on the public channel as
	 * "PROPERTIES" (full set) and "PROPERTY" (one update) payloads.
	 */
	private MagnetSharedProperties mSharedProperties = new MagnetSharedProperties();
	/**
	 * Maps channel name to the agents registered on it. The map and its sets are concurrent so
	 * that an agent can be removed while sendMsgToAgentsByChannel is iterating. A channel whose
	 * last agent leaves keeps its key with an empty set.
	 */
	private Map<String, Set<Messenger>> mChannelToAgents = new ConcurrentHashMap<String, Set<Messenger>>();

	/**
	 * Registered on mChannelManager in onCreate; turns each core callback into a Messages code
	 * plus a Bundle and posts it through sendMessageToHandler.
	 */
	MagnetChannelCallback mCb = new MagnetChannelCallback() {

		public void onEventReceived(String nodename, ServiceEvent e,
				String channel) {

			Log.i(TAG, "Event " + e.toString() + " fromNode " + nodename
					+ " fromChannel " + channel);

			if (e.equals(ServiceEvent.PEERS)) {

				// Only the first PEERS after a NO_PEERS or a stopCore acts: channels are rejoined
				// and agents are told once. For example, PEERS, PEERS, NO_PEERS, PEERS yields two
				// SERVICE_PEERS notifications.
				if (!mServiceHasPeers) {
					mServiceHasPeers = true;
					
					mChannelManager.rejoinChannels();
					sendMessageToHandler(Messages.SERVICE_PEERS, null);
				}

			} else if (e.equals(ServiceEvent.NO_PEERS)) {

				mServiceHasPeers = false;
				sendMessageToHandler(Messages.SERVICE_NO_PEERS, null);

			} else if (e.equals(ServiceEvent.LISTENING) && mConnectivity) {

				// LISTENING is ignored while mConnectivity is false. mCoreIsListening gates
				// CONNECTED_NODES, SHARE_FILE, SEND_DATA, ACCEPT_FILE and CANCEL_FILE.
				mCoreIsListening = true;
				Bundle data = new Bundle();
				// Same key as notifyPastServiceEvents uses when it replays this state to agents
				// that register later.
				data.putString("localName", nodename);
				sendMessageToHandler(Messages.SERVICE_CONNECTIVITY, data);

			} else if (e.equals(ServiceEvent.CLOSEST_PEER_UPDATED)) {

				Bundle data = new Bundle();
				data.putString("origin", nodename);
				sendMessageToHandler(Messages.SERVICE_CLOSEST_PEER_UPDATED,
						data);

			} else {

				// Remaining events, such as JOIN and LEAVE, reach agents as CHANNEL_EVENT with the
				// event name as a string.
				Bundle data = new Bundle();
				data.putString("origin", nodename);
				data.putString("event", e.toString());
				data.putString("channel", channel);
				sendMessageToHandler(Messages.CHANNEL_EVENT, data);

				// When a node joins the public channel, the full local property set is sent there
				// with a null destination, so the newcomer can learn it.
				if (e.equals(ServiceEvent.JOIN)
						&& channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
					byte[][] payload = mSharedProperties.payloadFromLocalProperties();
					MagnetChannel mChannel = mChannelManager
							.getChannel(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
					if (mChannel != null)
						mChannel.sendData(null, "PROPERTIES", payload);
				}
			}
		}

		public void onDataReceived(String origin, String channel, String type,
				byte[][] payload) {			

			// Property traffic on the public channel is consumed here to update mSharedProperties
			// and never reaches agents; the same types on other channels are relayed like any
			// other data.
			if (channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)
					&& type.equals("PROPERTIES")) {
				mSharedProperties.parseRemoteProperties(origin, payload);
				return;
			} else if (channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)
					&& type.equals("PROPERTY")) {
				mSharedProperties.parseRemoteProperty(origin, payload);
				return;
			}

			Log.d(TAG, "MSG received d: " + origin + " c: " + channel + " t: "
					+ type);

			Bundle data = new Bundle();

			data.putString("origin", origin);
			data.putString("channel", channel);
			data.putString("type", type);

			// Bundle has no two-dimensional byte array putter, so the payload is stored through
			// the MagnetUtils helper.
			MagnetUtils.putArrayOfBytesOnBundle(payload, data);

			
			sendMessageToHandler(Messages.RECV_DATA, data);

		}

		// trans_id here is the core's String id; agents echo it back as a String in ACCEPT_FILE or
		// CANCEL_FILE. It is distinct from the integer trans_id of agent-initiated requests.
		public void onFileNotified(String fromNode, String fromChannel,
				String originalName, String hash, String exchangeId,
				String type, long fileSize, String coreTransactionId) {
			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			data.putString("trans_id", coreTransactionId);

			sendMessageToHandler(Messages.RECV_FILE_NOTI, data);

		}

		public void onChunkReceived(String fromNode, String fromChannel, String originalName, String hash,
				String exchangeId, String type, long fileSize, long offset) {

			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			data.putLong("offset", offset);
							
			sendMessageToHandler(Messages.RECV_FILE_CHNK, data);

		}


		public void onFileReceived(String fromNode, String fromChannel,
				String originalName, String hash, String exchangeId,
				String type, long fileSize,
				String tmpPath) {
			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id",exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			data.putString("path", tmpPath);

			sendMessageToHandler(Messages.RECV_FILE_COMP, data);
		}

		public void onFileFailed(String fromNode, String fromChannel,
				String originalName, String hash, String exchangeId,
				int reason) {
			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			// The core's reason code is passed through unchanged.
			data.putInt("error", reason);

			sendMessageToHandler(Messages.RECV_FILE_FAIL, data);
		}

		// Completes the asynchronous getActiveNodes(propTid) started by SERVICE_CONNECTED_NODES.
		// The echoed trans_id lets the requester match the reply, which goes to every agent on the
		// channel.
		public void onConnectedNodes(int transactionId, String fromChannel,
				String[] nodes) {

			Bundle data = new Bundle();
			data.putInt("trans_id", transactionId);
			data.putString("channel", fromChannel);
			data.putStringArray("nodes", nodes);

			sendMessageToHandler(Messages.SERVICE_CONNECTED_NODES_RES, data);
		}

		public void onShareFileReturn(int transactionId, String fromChannel,
				int ret) {

			Bundle data = new Bundle();
			data.putInt("trans_id", transactionId);
			data.putString("channel", fromChannel);
			// A ret of 0 means success and adds no "error" key; any other value is passed on as
			// the error.
			if (ret != 0)
				data.putInt("error", ret);

			sendMessageToHandler(Messages.SERVICE_SEND_RETURN, data);
		}
	};


	/**
	 * Single dispatcher for agent requests and self-posted notifications; replies go to
	 * msg.replyTo. A RemoteException on a send is treated as a dead agent, which is removed from
	 * every channel.
	 */
	class IncomingHandler extends Handler {
	
		@Override
		public void handleMessage(Message msg) {

			// Message.getData creates an empty Bundle when none is set, so data is never null
			// here.
			Bundle data = msg.getData();

			/*
			 * Extracted from the message bundle to avoid null reading
			 */
			String channel = data.getString("channel");

			// A missing or empty channel defaults to the public channel. This routes service-wide
			// notifications posted with no bundle, such as SERVICE_PEERS, to agents on that
			// channel, which is also where SERVICE_VERIFY_SDK registers them when they name none.
			if (channel == null || channel.isEmpty())
				channel = ServiceConstants.PUBLIC_MAGNET_CHANNEL;

			switch (msg.what) {

			// Notifications produced by the service are relayed to the channel's agents
			case Messages.SERVICE_NO_PEERS:
			case Messages.SERVICE_NO_CONNECTIVITY:
			case Messages.SERVICE_CONNECTIVITY:
			case Messages.SERVICE_PEERS:
			case Messages.SERVICE_SEND_RETURN:
			case Messages.SERVICE_CONNECTED_NODES_RES:
			case Messages.SERVICE_CLOSEST_PEER_UPDATED:
			case Messages.RECV_FILE_NOTI:
			case Messages.RECV_FILE_CHNK:
			case Messages.RECV_FILE_COMP:
			case Messages.RECV_FILE_FAIL:
			case Messages.RECV_DATA:
			case Messages.CHANNEL_EVENT:
				// Only Messages posted by sendMessageToHandler carry this token object, so these
				// codes sent in by agents are logged and dropped rather than relayed.
				if (msg.obj != mLocalNotificationToken) {
					Log.w(TAG, "Ignoring notification " + msg.what
							+ " not produced by the service");
					break;
				}
				// Cleared before copying, because Message.obtain(msg) copies obj and a
				// non-Parcelable obj cannot be marshalled to another process.
				msg.obj = null;
				sendMsgToAgentsByChannel(channel, msg);
				break;

			case Messages.SERVICE_VERIFY_SDK:
				// Example: 6 is accepted; 5, or an absent key, which reads as 0, gets
				// SERVICE_INVALID_SDK.
				int sdkVersion = data.getInt("sdk_version");//default will be 0 then
				// Verify if it is using a compatible SDK version.
				boolean isSupported = false;
				for (int i : ServiceConstants.SUPPORTED_SDK_VERSIONS) {
					if (sdkVersion == i)
						isSupported = true;
				}
				if (!isSupported) {
					try {
						// A failing send is ignored, since this agent was never registered.
						msg.replyTo.send(Message.obtain(null,
								Messages.SERVICE_INVALID_SDK));
					} catch (RemoteException e) {
					}
					break;
				}

				/**
				 * Subscribe the agent to the correct channel, and get
				 * notification
				 * 
				 */
				addAgentToChannel(channel, msg.replyTo);

				// Sent after registration: first SERVICE_AGENT_ACCEPTED with a fresh agent_id,
				// then the current connectivity and peer state, so an agent that arrives after
				// those events still learns them.
				notifyAgentAccepted(msg.replyTo);
				notifyPastServiceEvents(msg.replyTo);

				break;

			case Messages.SERVICE_UNREGISTER:

				// The agent is removed from each of its channels. A non-public channel left with
				// no agents is also left in the core, but the public channel is always kept.
				List<String> regChannels = getAllChannelsFromAgent(msg.replyTo);

				for (String aChannel : regChannels) {

					removeAgentFromChannel(aChannel, msg.replyTo);

					if (getAllAgentsFromChannel(aChannel).size() == 0
							&& !aChannel
									.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {

						mChannelManager.leaveChannel(aChannel);
					}
				}

				break;
			case Messages.SERVICE_CONNECTED_NODES:

				// A trans_id of 0, which is also what an absent key reads as, is dropped without
				// any reply.
				int propTid = data.getInt("trans_id");

				if (propTid == 0) {
					// there should be an error message here
					return;
				}

				MagnetChannel mChannel = mChannelManager.getChannel(channel);

				// Without a listening core or a known channel, the error goes straight to the
				// requester, and a missing channel takes precedence. Otherwise the answer comes
				// later through onConnectedNodes.
				if (!mCoreIsListening || mChannel == null) {

					Message resp1 = Message
							.obtain(null, Messages.SERVICE_CONNECTED_NODES_RES);

					Bundle res_data = resp1.getData();
					res_data.putInt("trans_id", propTid);
					res_data.putString("channel", channel);
					if (mChannel == null)
						res_data.putInt("error", ServiceConstants.REASON_CHANNEL_NOT_FOUND);
					else if (!mCoreIsListening)
						res_data.putInt("error", ServiceConstants.REASON_MAGNET_CORE_NOT_INIT);

					resp1.setData(res_data);

					try {
						msg.replyTo.send(resp1);
					} catch (RemoteException e) {
						removeAgentFromAllChannels(msg.replyTo);
					}
					break;
				}

				// here is where the service will differentiate which channel
				// will receive
				// the message.
				mChannel.getActiveNodes(propTid);

				break;
			case Messages.SERVICE_JOINED_CHANNELS:

				propTid = data.getInt("trans_id");

				if (propTid == 0) {
					// there should be an error message here
					return;
				}

				// getAllChannelsFromAgent never returns null, so a reply is always sent, possibly
				// with an empty list.
				ArrayList<String> mChannels = getAllChannelsFromAgent(msg.replyTo);

				if (mChannels != null) {
					Message resp2 = Message
							.obtain(null, Messages.SERVICE_JOINED_CHANNELS);

					Bundle res_data = resp2.getData();
					res_data.putInt("trans_id", propTid);
					res_data.putStringArrayList("channels", mChannels);

					resp2.setData(res_data);
					try {
						msg.replyTo.send(resp2);
					} catch (RemoteException e) {
						removeAgentFromAllChannels(msg.replyTo);
					}
				}
				break;
			case Messages.SERVICE_SET_PROPERTY:

				// The property is stored locally, and the returned PROPERTY payload goes out on
				// the public channel only while peers are present. The reply has no error key,
				// meaning success.
				String propKey = data.getString("prop_key");
				byte[] propValue = data.getByteArray("prop_value");
				byte[][] propPayload = mSharedProperties.setProperty(propKey, propValue);
				if (mServiceHasPeers) {
					mChannelManager.getChannel(ServiceConstants.PUBLIC_MAGNET_CHANNEL)
							.sendData(null, "PROPERTY", propPayload);
				}
				// set: the transaction ends with no error
				Message resp3 = Message.obtain(null, Messages.SERVICE_SEND_RETURN);
				resp3.getData().putInt("trans_id", data.getInt("trans_id"));
				try {
					msg.replyTo.send(resp3);
				} catch (RemoteException e) {
					removeAgentFromAllChannels(msg.replyTo);
				}
				break;
			case Messages.SERVICE_GET_PROPERTY:

				propTid = data.getInt("trans_id");
				propKey = data.getString("prop_key");
				String nodename = data.getString("rem_nodename");
				propValue = mSharedProperties.getProperty(propKey, nodename);
				// The reply echoes trans_id, key and node name so the agent can match it to its
				// request.
				returnProperty(msg.replyTo, propTid, propKey, nodename, propValue);
				break;
			case Messages.JOIN_CHANNEL:

				// The service itself keeps the public channel, so agent JOIN and LEAVE requests
				// for it are ignored.
				if (!channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
					mChannelManager.joinChannel(channel);
					// joinChannel is called either way. If the agent was already registered, add
					// returns false and a copy of the request is sent back to it.
					if (!addAgentToChannel(channel, msg.replyTo))
						try {
							msg.replyTo.send(Message.obtain(msg));
						} catch (RemoteException e) {
							removeAgentFromAllChannels(msg.replyTo);
						}
				}
				break;
			case Messages.LEAVE_CHANNEL:

				if (!channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
					removeAgentFromChannel(channel, msg.replyTo);
					// The null check covers a channel that was never registered; removing the last
					// agent makes the service leave the channel in the core.
					if (getAllAgentsFromChannel(channel) != null
							&& getAllAgentsFromChannel(channel).size() == 0)
						mChannelManager.leaveChannel(channel);
				}
				break;
			case Messages.SHARE_FILE:

				int tId = data.getInt("trans_id");
				if (tId == 0) {
					// there should be an error message here
					return;
				}
				
				String destination = data.getString("destination");
				String type = data.getString("type");
				String path = data.getString("path");
				String exchangeId = data.getString("exchange_id");

				Log.d(TAG, "sending a file t: " + type + " p: " + path);

				Message resp4 = Message.obtain(null, Messages.SERVICE_SEND_RETURN);

				Bundle res_data = resp4.getData();
				res_data.putInt("trans_id", tId);

				// Checks run in this order: channel missing, then core not listening, else the
				// share starts and the reply reports REASON_TRANSACTION_ONGOING. The outcome
				// arrives later through onShareFileReturn with the same tId.
				if (mChannelManager.getChannel(channel) == null) {
					res_data.putInt("error", ServiceConstants.REASON_CHANNEL_NOT_FOUND);
				} else if (!mCoreIsListening) {
					res_data.putInt("error", ServiceConstants.REASON_MAGNET_CORE_NOT_INIT);
				} else {
					mChannelManager.getChannel(channel).shareFile(destination,
						exchangeId, type, path, tId);
					res_data.putInt("error", ServiceConstants.REASON_TRANSACTION_ONGOING);
				}
				
				resp4.setData(res_data);

				try {
					msg.replyTo.send(resp4);
				} catch (RemoteException e) {
					removeAgentFromAllChannels(msg.replyTo);
				}
				break;
			case Messages.SEND_DATA:

				propTid = data.getInt("trans_id");
				destination = data.getString("destination");
				type = data.getString("type");
				byte[][] payload = MagnetUtils.getArrayOfBytes(data);

				Message resp5 = Message.obtain(null, Messages.SERVICE_SEND_RETURN);

				res_data = resp5.getData();
				res_data.putInt("trans_id", propTid);
				
				// Same checks as SHARE_FILE; on success the reply carries only trans_id, with no
				// error key.
				if (mChannelManager.getChannel(channel) == null) {
					res_data.putInt("error", ServiceConstants.REASON_CHANNEL_NOT_FOUND);
				} else if (!mCoreIsListening) {
					res_data.putInt("error", ServiceConstants.REASON_MAGNET_CORE_NOT_INIT);
				} else {
					mChannelManager.getChannel(channel).sendData(destination, type,
							payload);
				}
				
				resp5.setData(res_data);

				try {
					msg.replyTo.send(resp5);
				} catch (RemoteException e) {
					removeAgentFromAllChannels(msg.replyTo);
				}
				break;
			case Messages.ACCEPT_FILE:

				// Dropped silently while the core is not listening.
				if (!mCoreIsListening) {
					// there should be an error message here
					return;
				}

				// This is the core's String id from RECV_FILE_NOTI, not an integer transaction id.
				String coreTransactionId = msg.getData().getString("trans_id");

				if (coreTransactionId != null) {
					mChannelManager.acceptFile(coreTransactionId);
				}
				
				break;
			case Messages.CANCEL_FILE:

				if (!mCoreIsListening) {
					// there should be an error message here
					return;
				}
				
				exchangeId = msg.getData().getString("exchange_id");
				coreTransactionId = msg.getData().getString("trans_id");

				// a core transaction id refers to an incoming file, otherwise an outgoing exchange is cancelled
				if (coreTransactionId != null) {
					// When both ids are present, the incoming-file rejection wins and exchange_id
					// is ignored.
					mChannelManager.rejectFile(coreTransactionId);									
				} else if (exchangeId != null){
					mChannelManager.cancelFile(exchangeId);
				}
								
				break;
			default:
				super.handleMessage(msg);
			}
		}

		/**
		 * Unlike other replies, a failed send here is only printed and the agent stays registered.
		 */
		protected void returnProperty(Messenger mAgent, int propTid,
				String propKey, String nodename, byte[] propValue) {
			Message resp = Message.obtain(null, Messages.SERVICE_GET_PROPERTY);
			Bundle res_data = resp.getData();
			res_data.putInt("trans_id", propTid);
			res_data.putString("origin", nodename);
			res_data.putString("prop_key", propKey);
			res_data.putByteArray("prop_value", propValue);
			resp.setData(res_data);
			try {
				mAgent.send(resp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Replays only positive states. Both sends share one try block, so if the first fails the
		 * peer notice is skipped and the agent is dropped.
		 */
		protected void notifyPastServiceEvents(Messenger mAgent) {
			// Notify connectivity events.
			try {
				if (mConnectivity) {
					Message msg = Message.obtain(null,
							Messages.SERVICE_CONNECTIVITY);
					Bundle data = msg.getData();
					data.putString("localName", mChannelManager.getName());
					msg.setData(data);
					mAgent.send(msg);
				}

				// Notify peer events.
				if (mServiceHasPeers)
					mAgent.send(Message.obtain(null, Messages.SERVICE_PEERS));
			} catch (RemoteException e) {
				removeAgentFromAllChannels(mAgent);
			}
		}

		/**
		 * Each accepted SERVICE_VERIFY_SDK gets a new id from getAgentId, even when the same agent
		 * verifies again.
		 */
		protected void notifyAgentAccepted(Messenger mAgent) {

			// Agent accepted notification
			Message reply = Message
					.obtain(null, Messages.SERVICE_AGENT_ACCEPTED);
			Bundle repData = reply.getData();
			repData.putInt("agent_id", getAgentId());
			reply.setData(repData);
			try {
				mAgent.send(reply);
			} catch (RemoteException e) {
				removeAgentFromAllChannels(mAgent);
			}
		}

		/**
		 * Creates the set on first use and stores it back. The return value is false when the
		 * agent was already on the channel, which is what JOIN_CHANNEL tests.
		 */
		private boolean addAgentToChannel(String mChannel, Messenger replyTo) {
			Set<Messenger> mAgents = mChannelToAgents.get(mChannel);
			if (mAgents == null)
				mAgents = Collections
						.newSetFromMap(new ConcurrentHashMap<Messenger, Boolean>());

			boolean ret = mAgents.add(replyTo);
			mChannelToAgents.put(mChannel, mAgents);

			return ret;
		}

		/**
		 * Scans every channel's set and returns an empty list, never null, for an unknown agent.
		 */
		private ArrayList<String> getAllChannelsFromAgent(Messenger mAgent) {

			ArrayList<String> channels = new ArrayList<String>();

			for (String mChannel : mChannelToAgents.keySet()) {
				if (mChannelToAgents.get(mChannel).contains(mAgent)) {
					channels.add(mChannel);
				}
			}

			return channels;
		}

		/**
		 * Returns null for a channel that never had an agent, but an empty set for one whose
		 * agents all left.
		 */
		private Set<Messenger> getAllAgentsFromChannel(String mChannel) {

			return mChannelToAgents.get(mChannel);
		}

		private void removeAgentFromAllChannels(Messenger mAgent) {
			for (String mChannel : mChannelToAgents.keySet()) {
				removeAgentFromChannel(mChannel, mAgent);
			}
		}

		/**
		 * The set stays in the map even when it becomes empty, so the channel key persists.
		 */
		private void removeAgentFromChannel(String mChannel, Messenger mAgent) {
			Set<Messenger> mAgents = mChannelToAgents.get(mChannel);
			if (mAgents != null) {
				mAgents.remove(mAgent);
				mChannelToAgents.put(mChannel, mAgents);
			}
		}

		private void sendMsgToAgentsByChannel(String mChannel, Message msg) {
			Set<Messenger> mAgents = mChannelToAgents.get(mChannel);

			if (mAgents == null || mAgents.size() == 0) {
				Log.d(TAG, "Channel " + mChannel
						+ " doesn't contain any registered Agent");
				return;
			}
			for (Messenger mAgent : mAgents) {
				try {
					// Each agent gets its own copy of the Message. A failed agent is removed from
					// all channels while this loop runs, which the concurrent set tolerates.
					mAgent.send(Message.obtain(msg));

				} catch (RemoteException e) {
					removeAgentFromAllChannels(mAgent);
				}

			}
		}
	}

	@Override
	public void onCreate() {
		try {
			Log.i(TAG, "MagnetService onCreate() version: "
					+ getText(R.string.magnet_version_name));
		} catch (RuntimeException e) {
			Log.i(TAG, "MagnetService onCreate() no version name found");
		}

		// mChannelManager and mCb are set up before the controller starts, so that onConnected,
		// which calls createCore on mChannelManager, finds it ready.
		mChannelManager = new MagnetChannelManagerImpl(getApplicationContext());
		mChannelManager.addMagnetChannelCallback(mCb);

		mConController = new ConnectivityController(this);
		mConController.setConnectivityNotifier(mNotifier);
		mConController.init();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Called onStartCommand");
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// starts are pending; clients reach it by binding.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			Log.i(TAG, "MagnetService onDestroy() version: "
					+ getText(R.string.magnet_version_name));
		} catch (RuntimeException e) {
			Log.i(TAG, "MagnetService onDestroy() no version name found");
		}
		// stopCore runs before the controller halts, and it only destroys the core while
		// mConnectivity is still true.
		stopCore();
		mConController.halt();
		super.onDestroy();
	}

	/**
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every agent gets the same Messenger binder, so all requests land in IncomingHandler.
		return mMessenger.getBinder();
	}

	private void createCore() {
		mChannelManager.createCore();
	}

	private void stopCore() {
		// Clearing these flags makes later requests fail with REASON_MAGNET_CORE_NOT_INIT, and
		// lets the next PEERS event rejoin channels again.
		mServiceHasPeers = false;
		mCoreIsListening = false;

		if (mConnectivity)
			mChannelManager.destroyCore();

	}

	public void sendMessageToHandler(int messageType, Bundle messageData) {
		Message msg = Message.obtain(null, messageType);
		msg.obj = mLocalNotificationToken;
		if (messageData != null)
			msg.setData(messageData);

		try {
			// Posting to the service's own Messenger, rather than to agents directly, queues
			// notifications in order with agent requests and routes them through the channel
			// lookup.
			mMessenger.send(msg);
		} catch (RemoteException ex) {
			ex.printStackTrace(); 
		}

	}

	/**
	 * Set by the first PEERS event; cleared by NO_PEERS and by stopCore.
	 */
	private boolean mServiceHasPeers = false;
	/**
	 * Service uses a connectivity controller to manage the Magnet Core
	 * initialisation. When the device is not connected to a suitable
	 * communication network, Magnet cannot be used.
	 */
	private ConnectivityController mConController;
	
	/**
	 * Starts at 1, so 0 is never handed out: the first agent gets 1, the second 2.
	 */
	private int agentId = 1;
	/**
	 * True after LISTENING arrives while connected; cleared by stopCore.
	 */
	private boolean mCoreIsListening = false;

	public int getAgentId() {
		// Post-increment returns the current value, then advances the counter for the next agent.
		return agentId++;
	}
}

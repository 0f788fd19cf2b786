/*
 * Wraps a bound Android service behind a client agent that talks to it only through Messenger
 * messages. initService binds by Intent, and onServiceConnected sends an SDK check. Public methods
 * build a Bundle and send it through sendMessageToService with replyTo set to mMessenger. Replies
 * come back on GenericHandler, which dispatches on msg.what to the service listener, to
 * per-channel listeners in mChannelListeners, or to one-shot listeners in mListeners keyed by
 * transaction id. Most sends are dropped until the service assigns agentId. Every transaction id
 * schedules a timeout on mHandler, so initService must run before any call that draws an id.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MagnetAgentImpl implements MagnetAgent {

    public static final String TAG = "MagnetAgent";

    /**
     * Gates only LOGD output; the Log.w warnings below are always written.
     */
    private static final boolean DEBUG = true;
    /**
     * Transaction ids are agentId * 10000000 + counter, so agent 3 with counter 42 gets 30000042.
     * Ids stay distinct per agent only while the counter stays below 10000000 and the product fits
     * in an int: agent 214 still fits, agent 215 does not.
     */
    private static final int AGENT_ID_MULTIPLIER = 10000000;
    /**
     * Delay in milliseconds before scheduleTransactionCheck expires a waiting listener. It is
     * static and not final, so all instances share one value.
     */
    private static long TRANSACTION_TIMEOUT = 10000;
    /**
     * Set by initService and cleared by releaseService; while it is null, releaseService returns
     * false.
     */
    private Context mContext;
    /**
     * GenericHandler drops every incoming message while this is null.
     */
    private MagnetServiceListener mServiceListener;
    /**
     * Sentinel for agentId before the service accepts the agent; the send methods compare against
     * it and discard their request.
     */
    private static int AGENT_NOT_ACCEPTED = -1;
    /**
     * Assigned only by SERVICE_AGENT_ACCEPTED and reset by releaseService; it also forms the high
     * part of every transaction id.
     */
    private int agentId = AGENT_NOT_ACCEPTED;
    /**
     * initService checks this flag to release an earlier binding before binding again.
     */
    private boolean mServiceConnected;
    /**
     * Per-instance counter for the low part of transaction ids; it starts at 1 and releaseService
     * does not reset it.
     */
    private int transactionID = 1;
    /**
     * Valid only while the service reports connectivity; getLocalName returns it as is, so callers
     * may get null.
     */
    private String mLocalName;
    /**
     * Created by initService with the no-argument Handler constructor, so it uses the Looper of
     * the thread that called initService. Replies and transaction timeouts run on that thread.
     */
    private GenericHandler mHandler;
    /**
     * Outgoing channel to the service. While it is null, sendMessageToService logs a warning and
     * sends nothing.
     */
    private Messenger mService = null;
    /**
     * Set as replyTo on every outgoing message so the service's answers reach GenericHandler.
     */
    private Messenger mMessenger = null;
    /**
     * Source of the random bits for getUniqueChannelId.
     */
    private SecureRandom random = new SecureRandom();

    /**
     * One-shot listeners of several subtypes, keyed by transaction id. Each reply handler casts
     * the entry to the type its request stored, and removes it before calling it.
     */
    private Map<Integer, MagnetListener> mListeners = new ConcurrentHashMap<Integer, MagnetListener>();
    /**
     * Keyed by channel name. Besides routing events, it records which channels to join again once
     * the agent is accepted.
     */
    private Map<String, ChannelListener> mChannelListeners = new ConcurrentHashMap<String, ChannelListener>();
    /** Transactions the service reported in progress (status 1), which no timeout ends; on mHandler. */
    private Set<Integer> mOngoingTransactions = new HashSet<Integer>();

    /**
     * Default bind action used by initService. The strict custom-action path rejects it.
     */
    private static final String MAGNET_SERVICE_ACTION = "com.samsung.magnet.service.MAGNETSERVICE";

    /**
     * Runs on mHandler's thread and turns each service message into listener callbacks. It reads
     * every value from msg.getData() by fixed string keys.
     */
    private class GenericHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive before any initService has set a listener are discarded.
            if (mServiceListener == null){
                return;
            }

        	switch (msg.what) {

            case Messages.SERVICE_CONNECTIVITY: // connectivity received
                LOGD("Connectivity available");
                mLocalName = msg.getData().getString("localName");
                mServiceListener.onWifiConnectivity();
                break;

            case Messages.SERVICE_NO_CONNECTIVITY: // no connectivity
                LOGD("No connectivity available");
                mServiceListener.onNoWifiConnectivity();
                mLocalName = null; // The local name is only valid if the device
                // has connectivity
                break;

            case Messages.SERVICE_PEERS: // peers received
                LOGD("Peers available received");
                // Each peer batch starts a fresh node query on the public channel and reports
                // every node as a join event. A listener can therefore see the same node again on
                // every batch.
                mServiceListener.onMagnetPeers();
                // Notify all channel listeners that nodes were discovered in the
                // pseudo-default "Magnet" channel
                if (mChannelListeners.containsKey(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                    final ChannelListener listener = mChannelListeners
                            .get(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                    getConnectedNodes(ServiceConstants.PUBLIC_MAGNET_CHANNEL,
                            new NodeListListener() {

                        // A failed node query is ignored, and the listener gets no events for that
                        // batch.
                        @Override
                        public void onFailure(int error) {
                        }

                        @Override
                        public void onResult(String channel,
                                List<String> result) {
                            if (channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                                for (String nodename : result) {
                                    listener.onJoinEvent(nodename,
                                            channel);
                                }
                            }

                        }
                    });
                }
                break;

            case Messages.SERVICE_INVALID_SDK: // invalid SDK version
                LOGD("Invalid magnet sdk being used");
                mServiceListener.onInvalidSdk();
                // An unsupported SDK ends the session: the listener is told first, then the
                // binding is released.
                releaseService();
                break;

            case Messages.SERVICE_NO_PEERS: // no peers
                LOGD("No peers available received");
                mServiceListener.onMagnetNoPeers();
                break;

            case Messages.SERVICE_AGENT_ACCEPTED: // agent id assigned
                agentId = msg.getData().getInt("agent_id");
                LOGD("AgentId: " + agentId + " has been accepted.");
                // joinChannel only records channels while the agent is unaccepted, so acceptance
                // is when those joins reach the service.
                joinAllChannels();
                break;

            case Messages.SERVICE_JOINED_CHANNELS: // joined channels list
                int tId = msg.getData().getInt("trans_id");
                LOGD("JoinedChannel received with tId: " + tId);
                // The reply carries the trans_id drawn by getJoinedChannels, so the entry is the
                // ChannelListListener stored there. Removing it first means the later timeout
                // finds nothing.
                ChannelListListener listener = (ChannelListListener) mListeners
                .get(tId);
                if (listener != null) {
                    mListeners.remove(tId);
                    listener.onResult(msg.getData().getStringArrayList("channels"));
                }
                break;

            case Messages.SERVICE_CONNECTED_NODES_RES: // connected nodes
                tId = msg.getData().getInt("trans_id");
                String channel = msg.getData().getString("channel");
                LOGD("ConnectedNodes received with tId: " + tId + " from channel: " + channel);
                NodeListListener nodeListener = (NodeListListener) mListeners.get(tId);
                if (nodeListener != null) {
                    mListeners.remove(tId);
                    int error = msg.getData().getInt("error");
                    // An error of 0 means success; any other value goes to onFailure instead of
                    // onResult.
                    if  (error == 0) {
                        String[] array = msg.getData().getStringArray("nodes");
                        ArrayList<String> nodes = new ArrayList<String>();
                        // A reply with no "nodes" array still gives onResult an empty list rather
                        // than null.
                        if (array != null) {
                            nodes = new ArrayList<String>(Arrays.asList(array));
                        }
                        nodeListener.onResult(channel,  nodes);
                    } else {
                        LOGD("ConnectedNodes contains an ERROR value " + error);
                        nodeListener.onFailure(error);
                    }
                }
                break;

            case Messages.SERVICE_SEND_RETURN: // service error / transaction status
                tId = msg.getData().getInt("trans_id");
                int ret = msg.getData().getInt("error");
                MagnetListener magnetListener = mListeners.get(tId);
                // A status of 1 keeps the listener registered for a later status, and the timeout
                // no longer ends it. Any other status removes it, and only a
                // negative one calls onFailure; zero or positive ends the transaction with no
                // callback.
                if (magnetListener != null) {
                    // 1 means the transaction is still in progress
                    if (ret != ServiceConstants.REASON_TRANSACTION_ONGOING){
                        mListeners.remove(tId);
                        mOngoingTransactions.remove(tId);
                    } else {
                        mOngoingTransactions.add(tId);
                    }
                    if (ret < 0) {
                        LOGD("Service returns an ERROR: "+ ret);
                            magnetListener.onFailure(ret);
                    }
                }
            break;

            case Messages.CHANNEL_EVENT: // channel event (join / leave)
                channel = msg.getData().getString("channel");
                String event = msg.getData().getString("event");
                LOGD(event + " received from channel: " + channel);
                // Events without a channel, or for channels with no registered listener, are
                // dropped.
                if (channel != null) {
                    ChannelListener chListener = mChannelListeners
                            .get(channel);
                    if (chListener != null) {

                        // The event string is compared with the JOIN and LEAVE constants' toString
                        // forms; any other event is ignored.
                        if (event.equals(ServiceConstants.ServiceEvent.JOIN.toString())) {
                            chListener.onJoinEvent(
                                    msg.getData().getString("origin"),
                                    channel);
                        } else if (event.equals(ServiceConstants.ServiceEvent.LEAVE
                                .toString())) {
                            chListener.onLeaveEvent(
                                    msg.getData().getString("origin"),
                                    channel);
                        }
                    } // else do nothing
                }

                break;

            case Messages.RECV_FILE_NOTI: // file notified
                channel = msg.getData().getString("channel");
                String fileSource = msg.getData().getString("origin");
                String originalName = msg.getData().getString("originalName");
                String hash = msg.getData().getString("hash");
                String extension = msg.getData().getString("type");
                String exchangeId = msg.getData().getString("exchange_id");
                // Bundle.getLong returns 0 when the key is absent, so a missing size is reported
                // as 0, not null.
                Long size = msg.getData().getLong("file_size");
                // Unlike reply ids, this trans_id is a string. It is the same kind of key that
                // acceptFile and rejectFile send back under "trans_id".
                String transactionId = msg.getData().getString("trans_id");

                LOGD("Received file notification at channel: " + channel + " from: " + fileSource + " hash: " + hash + " type " + extension + " exchangeId " + exchangeId + " fileSize " + size + " tId " + transactionId);

                if (channel != null) {
                    ChannelListener chListener = mChannelListeners
                            .get(channel);
                    if (chListener != null) {
                        chListener.onFileNotified(fileSource, channel,
                                originalName, hash, extension, exchangeId, size, transactionId);
                    } // else do nothing
                }
                break;

            case Messages.RECV_FILE_CHNK: // chunk received
                channel = msg.getData().getString("channel");
                fileSource = msg.getData().getString("origin");
                originalName = msg.getData().getString("originalName");
                hash = msg.getData().getString("hash");
                extension = msg.getData().getString("type");
                exchangeId = msg.getData().getString("exchange_id");
                size = msg.getData().getLong("file_size");
                Long offset = msg.getData().getLong("offset");

                LOGD("Received file chunk at channel: " + channel + " from: " + fileSource + " hash: " + hash + " type " + extension + " exchangeId " + exchangeId + " fileSize " + size + " offset " + offset);

                if (channel != null) {
                    ChannelListener chListener = mChannelListeners.get(channel);
                    if (chListener != null) {
                        chListener.onChunkReceived(fileSource, channel,
                                originalName, hash, exchangeId, extension,
                                size, offset);
                    } // else do nothing
                }
                break;
            case Messages.RECV_FILE_COMP: // file received
                channel = msg.getData().getString("channel");
                fileSource = msg.getData().getString("origin");
                originalName = msg.getData().getString("originalName");
                hash = msg.getData().getString("hash");
                extension = msg.getData().getString("type");
                exchangeId = msg.getData().getString("exchange_id");
                size = msg.getData().getLong("file_size");
                String path = msg.getData().getString("path");

                LOGD("Received file chunk at channel: " + channel + " from: " + fileSource + " hash: " + hash + " type " + extension + " exchangeId " + exchangeId + " fileSize " + size + " path " + path);

                if (channel != null) {
                    ChannelListener chListener = mChannelListeners.get(channel);
                    if (chListener != null) {
                        chListener.onFileReceived(fileSource, channel,
                                originalName,  hash, extension, exchangeId, size, path);
                    } // else do nothing
                }
                break;

            case Messages.RECV_FILE_FAIL: // file failed
                channel = msg.getData().getString("channel");
                fileSource = msg.getData().getString("origin");
                originalName = msg.getData().getString("originalName");
                hash = msg.getData().getString("hash");
                exchangeId = msg.getData().getString("exchange_id");
                // A missing error key reads as 0.
                int error = msg.getData().getInt("error");

                LOGD("File failed at channel: " + channel + " from: " + fileSource + " hash: " + hash + " exchangeId " + exchangeId + " error " + error);
                if (channel != null) {
                    ChannelListener chListener = mChannelListeners
                            .get(channel);
                    if (chListener != null) {
                        LOGD("msg from: "
                                + msg.getData().getString("origin") + " channel:" + channel + " " + msg.getData().getString("type"));
                        chListener.onFileFailed(fileSource, channel, originalName,
                                hash, exchangeId, error);
                    } // else do nothing
                }
                break;

            case Messages.RECV_DATA: // data received
                channel = msg.getData().getString("channel");
                fileSource = msg.getData().getString("origin");
                extension = msg.getData().getString("type");

                LOGD("Received data at channel: " + channel + " from: " + fileSource + " type " + extension);
                if (channel != null) {
                    ChannelListener chListener = mChannelListeners
                            .get(channel);
                    if (chListener != null) {
                        // The payload is rebuilt from the Bundle by the counterpart of the
                        // MagnetUtils.putByteArrayListOnBundle call in sendData.
                        chListener.onDataReceived(fileSource, channel,
                                extension, MagnetUtils.getByteArrayList(msg.getData()));
                    } // else do nothing
                }
                break;

            // Confirms a join and reports the channel's current members as join events, so the
            // listener learns who is already there.
            case Messages.JOIN_CHANNEL: // channel joined
            {
                String joinedChannel = msg.getData().getString("channel");
                LOGD("JoinChannel("+joinedChannel+") returned");
                if (joinedChannel != null) {
                    if (mChannelListeners.containsKey(joinedChannel) ) {
                        final ChannelListener chListener = mChannelListeners.get(joinedChannel);
                        getConnectedNodes(joinedChannel, new NodeListListener() {

                            @Override
                            public void onFailure(int error) {                        }

                            @Override
                            public void onResult(String channel,
                                    List<String> result) {
                                    for (String nodename : result) {
                                        chListener.onJoinEvent(nodename, channel);
                                    }
                            }
                        });
                    }
                }

                break;
            }

            case Messages.SERVICE_GET_PROPERTY: // property value
                int tId2 = msg.getData().getInt("trans_id");
                String propOrigin = msg.getData().getString("origin");
                String key = msg.getData().getString("prop_key");
                LOGD("Message getProperty received with tId: " + tId2 +
                        "origin: " + propOrigin + " key: " + key);
                // The entry under this id is the PropertyListener stored by getProperty. It is
                // removed before the callback so the timeout cannot fire a second callback.
                PropertyListener plst = (PropertyListener) mListeners.get(tId2);
                if (plst != null) {
                    mListeners.remove(tId2);
                    plst.onResult(propOrigin, key,
                            msg.getData().getByteArray("prop_value"));
                }
                break;

            case Messages.SERVICE_CLOSEST_PEER_UPDATED: // closest peer updated
                String origin = msg.getData().getString("origin");
                LOGD("Closest peer is " + origin);
                mServiceListener.onClosestPeerUpdated(origin);
                break;
            default:
                // Message types not handled above go to the base Handler.
                super.handleMessage(msg);
        	}
    	}
    }

    /**
     * Holds the binding's life cycle. Connect wraps the binder and checks the SDK; disconnect
     * clears the service state and notifies the listener.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName pClassName, IBinder pService) {
            // The IBinder is wrapped as a Messenger, and from then on sendMessageToService can
            // deliver.
            mService = new Messenger(pService);
            mServiceConnected = true;

            LOGD("Agent has bound to the Service, checking compatibility...");

            // Check SDK COmpatibility
            try {
                // Right after binding, the SDK version is offered. If sending fails, the listener
                // hears onServiceTerminated.
                checkSdkVersion();
            } catch (RemoteException e) {
                mServiceListener.onServiceTerminated();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName pClassName) {

            LOGD("Lost connection with the Service");
            // The service side was lost without unbinding. mContext is kept, so a later
            // releaseService can still unbind.
            mServiceConnected = false;
            mService = null;
            mLocalName = null;
            mServiceListener.onServiceTerminated();
        }

        // Sends the first entry of SUPPORTED_SDK_VERSIONS. A SERVICE_INVALID_SDK reply makes
        // GenericHandler release the service.
        protected void checkSdkVersion() throws RemoteException{
            // mMessenger is set in initService before bindService, so on the normal path this
            // check passes.
            if (mMessenger != null) {
                Bundle bundle = new Bundle();

                bundle.putInt ("sdk_version", ServiceConstants.SUPPORTED_SDK_VERSIONS[0]);
                sendMessageToService(Messages.SERVICE_VERIFY_SDK, bundle);

            }
        }
    };

    /**
     * This method is not part of the public API. It is for internal use only.
     *
     * @see MagnetAgent#initServiceWithCustomAction(String, Context,
     *      MagnetServiceListener)
     */
    private void initServiceWithCustomAction(String customAction, Context context, MagnetServiceListener listener,
            boolean strictCheck) {
        // Checks run in order: action, strict-mode action, context, listener. Only the context
        // check throws IllegalArgumentException; the others throw InvalidParameterException.
        LOGD("initService() entered, using ACTION ='" + customAction + "'");

        if (customAction == null || customAction.isEmpty()){
            throw new InvalidParameterException("CustomAction cannot be null or empty");
        }

        // The strict custom-action entry point refuses the default action string; initService
        // passes false so it can use it.
        if (strictCheck && customAction.equals(MAGNET_SERVICE_ACTION)) {
            throw new InvalidParameterException("In standalone mode provided customAction is not valid");
        }

        if (context == null){
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (listener == null) {
            throw new InvalidParameterException("MagnetServiceListener cannot be null");
        }

        // Only one binding is kept per agent, so a second init first unbinds the earlier one.
        if (mServiceConnected) {
            LOGD("initService: Existing connection to service exists, closing.");
            releaseService();
        }

        mContext = context;
        mServiceListener = listener;

        // Each init makes a new handler and reply messenger. Timeouts posted on an older handler
        // still read the same mListeners map.
        mHandler = new GenericHandler();
        mMessenger = new Messenger(mHandler);

        // The Intent is limited to ServiceConstants.MAGNET_SERVICE_PACKAGE_NAME. A true result
        // only means the service was found; the connection itself arrives later in
        // onServiceConnected.
        boolean ret =  mContext.bindService(new Intent(customAction).setPackage(ServiceConstants.MAGNET_SERVICE_PACKAGE_NAME), mServiceConnection, Context.BIND_AUTO_CREATE);
        if (ret) {
            LOGD("initService(): Service is responding to our Intent");
        } else {
            LOGD("initService(): Service is NOT responding to our Intent, check the ACTION name being used.");
            // When the bind fails, mContext and mServiceListener stay set, and releaseService
            // would still try to unbind.
            listener.onServiceNotFound();
        }
    }

    /**
     * {@inheritDoc}
     *
     * This should only be used while the Magnet Service is in stand-alone mode
     * (installed separately). The service provides an Action name to set a
     * binding with clients, this action name is required as parameter.
     *
     * @param customAction
     *            - Action name to bind with service
     * @param context
     *            - Context to be associated with this instance of the agent
     * @param listener
     *            - Object to receive service and connectivity related events
     */
    @Override
    public void initServiceWithCustomAction(String customAction, Context context, MagnetServiceListener listener) {

        // Strict mode: the default action is refused here.
        initServiceWithCustomAction(customAction, context, listener, true);
    }

    /*
     * (non-Javadoc)
     * @see com.samsung.magnet.wrapper.MagnetAgent#initService(android.content.Context, com.samsung.magnet.wrapper.MagnetAgent.MagnetServiceListener)
     */
    @Override
    public void initService(Context context, MagnetServiceListener listener) {

        // Non-strict mode, which allows the default action.
        initServiceWithCustomAction(MAGNET_SERVICE_ACTION, context, listener, false);

    }
 /**
     * This call unregisters this client on the service, data trasnsactions can still happen.
     * To release the connection on the Service use {@link #releaseService()}
     *
    **/

    private void unRegisterOnService() {

        // Send the message, this can fail if the Service isn't running
        try {
                LOGD("unRegisterOnService(): No more channel notifications will be received");
                // The request carries no Bundle. If mService is already null, sendMessageToService
                // only logs and no exception is thrown.
                sendMessageToService(Messages.SERVICE_UNREGISTER, null);
        } catch (RemoteException e) {
            mServiceListener.onServiceTerminated();
        }
    }
    /*
     * (non-Javadoc)
     * @see com.samsung.magnet.wrapper.MagnetAgent#releaseService()
     */
    @Override
    public boolean releaseService() {

        LOGD("releaseService() entered");

        // Unregistering runs first, while mService is still set, so the message can go out before
        // the binding is dropped.
        unRegisterOnService();

        try {
        	// A missing context is turned into the same IllegalArgumentException that
        	// unbindService throws for an unknown connection. Both paths end in the catch and
        	// return false.
        	if (mContext == null) {
            	LOGD("releaseService(): mContext == null");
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
            LOGD("releaseService(): Service unbound.");
            return true;
        } catch (IllegalArgumentException e) {
        	LOGD("releaseService(): Service already unbound.");
            return false;
        }
    }

    /**
     * Null is accepted for both arguments; only empty strings fail. For example, ("", "chat")
     * returns false and (null, null) returns true.
     */
    private boolean validParams(String destination, String channel) {
        if (channel != null && channel.isEmpty()) {
            return false;
        }

        if (destination != null && destination.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException
     *             - if an invalid parameter was given (ex. empty channel or
     *             destination, or null or empty exchangeId)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void shareFile(String destination, String channel, String type,
            String path, String exchangeId, MagnetListener listener) {

        // An unaccepted agent drops the request with only a warning. The listener is never stored,
        // so it gets no callback at all.
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT Accepted, shareFile(" + destination + ", "
                    + channel + ", " + type + ") discarded");
            return;
        }

        // Besides the checks in validParams, a file share requires a non-empty exchangeId.
        if (!validParams(destination, channel) || exchangeId == null || exchangeId.isEmpty()) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }
        
        // Drawing the id also starts its timeout, so a listener stored below fails after
        // TRANSACTION_TIMEOUT unless a reply removes it first.
        int tId = getTransactionId();
        Bundle data = new Bundle();
        data.putInt("trans_id", tId);
        data.putString("destination", destination);
        data.putString("channel", channel);
        data.putString("type", type);
        data.putString("path", path);
        data.putString("exchange_id", exchangeId);

        try {
            sendMessageToService(Messages.SHARE_FILE, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
        // The listener is stored even when sending failed or no service was bound. In those cases
        // it later gets the expiry failure from the timeout.
        if (listener != null) {
            mListeners.put(tId, listener);
        }

    }

    /**
     * Accepts an incoming file by the string trans_id from onFileNotified; the id itself is not
     * validated here.
     */
    @Override
    public void acceptFile(String coreTransactionId) {

        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT accepted acceptFile(" + coreTransactionId + ")");
            return;
        }

        Bundle data = new Bundle();
        data.putString("trans_id", coreTransactionId);

        try {
            sendMessageToService(Messages.ACCEPT_FILE,
                    data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * Cancels by exactly one key: public callers pass either exchangeId or coreTransactionId and
     * leave the other null.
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
            sendMessageToService(Messages.CANCEL_FILE,
                    data);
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

        if (coreTransactionId == null || coreTransactionId.isEmpty()) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        // Rejecting an offered file is a cancel keyed by the core transaction id only.
        cancelFile(null, coreTransactionId);
    }

    @Override
    public void cancelFile(String exchangeId) {

        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT accepted cancelFile(" + exchangeId + ")");
            return;
        }

        if (exchangeId == null || exchangeId.isEmpty()) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        // Cancelling an outgoing share is keyed by exchangeId only.
        cancelFile(exchangeId, null);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException
     *             - if an invalid parameter was given (ex. empty channel or
     *             destination)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void sendData(String destination, String channel, String type,
            List<byte[]> payload, MagnetListener listener) {

        // Same gate as shareFile: while unaccepted, nothing is sent and the listener is never
        // registered.
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT Accepted, sendData(" + destination + ", "
                    + channel + ", " + type + ") discarded");
            return;
        }

        if (!validParams(destination, channel)) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        Bundle data = new Bundle();
        int tId = getTransactionId();
        data.putInt("trans_id", tId);
        data.putString("destination", destination);
        data.putString("channel", channel);
        data.putString("type", type);

        // The byte arrays are packed into the Bundle; RECV_DATA unpacks them with
        // MagnetUtils.getByteArrayList.
        MagnetUtils.putByteArrayListOnBundle(payload, data);

        try {
            sendMessageToService(Messages.SEND_DATA, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
        if (listener != null) {
            mListeners.put(tId, listener);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * The ChannelListener provided is associated with the default
     * 'Magnet' channel so all nodes can use it without joining.
     */
    @Override
    public void registerPublicChannelListener(ChannelListener listener) {

        // No join request is sent for the public channel, and joinAllChannels skips it.
        mChannelListeners.put(ServiceConstants.PUBLIC_MAGNET_CHANNEL, listener);
    }

    @Override
    public void unregisterPublicChannelListener()  {
        mChannelListeners.remove(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
    }

    @Override
    public String getUniqueChannelId()  {
        // Returns 256 random bits in base 32, at most 52 digits, because 256 / 5 rounds up to 52.
        // Leading zeros are dropped, so the length varies.
        return new BigInteger(256, random).toString(32);
    }

    @Override
    public String getLocalName() {
        return mLocalName;
    }

    @Override
    public void getJoinedChannels(ChannelListListener listener) {

        // Unlike most senders, this request is not gated on agent acceptance.
        if (listener == null) {
            LOGD("getJoinedChannels() given ChannelListListener is null, ignoring it.");
            return;
        }
        int tId = getTransactionId();
        // The listener is stored before sending, so it is in place whichever path the send takes.
        mListeners.put(tId, listener);

        Bundle data = new Bundle();
        data.putInt("trans_id", tId);

        try {
            sendMessageToService(
                    Messages.SERVICE_JOINED_CHANNELS,
                    data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * {@inheritDoc}
     *
     * Sends message to the service. The request will be ignored if the service
     * isn't running at the time. A null channel means the public channel Magnet.
     *
     * @throws IllegalArgumentException
     *             - Channel cannot be an empty string.
     */
    @Override
    public void getConnectedNodes(String channel,
            NodeListListener listener) {

        // An empty channel throws; null becomes the public channel below.
        if (channel != null && channel.isEmpty()) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }

        if (channel == null) {
            channel = ServiceConstants.PUBLIC_MAGNET_CHANNEL;
        }

        try {
            int tId = getTransactionId();
            // The listener is stored before sending, so GenericHandler's calls after a join or
            // peer event find it when the reply comes.
            mListeners.put(tId, listener);

            Bundle data = new Bundle();
            data.putInt("trans_id", tId);
            data.putString("channel", channel);

            sendMessageToService(Messages.SERVICE_CONNECTED_NODES, data);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    @Override
    public void joinChannel(String channel, ChannelListener listener) {
        if (channel == null || channel.isEmpty()) {
            LOGD("joinChannel() channel cannot be an empty string");
            throw new IllegalArgumentException("Given arguments are not valid");
        }
        // The listener is stored even while the agent is unaccepted, so joinAllChannels sends the
        // join later.
        mChannelListeners.put(channel, listener);

        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent still NOT Accepted, joinChannel(" + channel + ") discarded");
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
        // This is a live key view of a ConcurrentHashMap, so iterating while channels are added or
        // removed throws no ConcurrentModificationException.
        Set<String> channels = mChannelListeners.keySet();
        for (String channel : channels) {
            // Don't do anything with Magnet public channel since
            // we are already attached to it
            if (ServiceConstants.PUBLIC_MAGNET_CHANNEL.equals(channel)) {
                continue;
            }
            // Acceptance is checked inside the loop, so a reset agentId stops all remaining joins.
            if (agentId == AGENT_NOT_ACCEPTED) {
                Log.w(TAG, "Agent NOT Accepted, joinAllChannels(" + channel + ") discarded");
                return;
            }
            try {
                Bundle data = new Bundle();
                data.putString("channel", channel);
                sendMessageToService(Messages.JOIN_CHANNEL,
                            data);
                LOGD("joinAllChannels() on: " + channel);
            } catch (RemoteException e) {
                Log.w(TAG, "Magnet service is not responding");
            }
        }
    }

    @Override
    public void leaveChannel(String channel) {
        // While unaccepted, the listener also stays registered and keeps receiving events for this
        // channel.
        if (agentId == AGENT_NOT_ACCEPTED) {
            Log.w(TAG, "Agent NOT Accepted, joinAllChannels(" + channel + ") discarded");
            return;
        }
        if (channel == null || channel.isEmpty()) {
            throw new IllegalArgumentException("Given arguments are not valid");
        }
        try {
            // The listener is removed before sending, so later events for the channel are dropped
            // even if the leave request fails.
            mChannelListeners.remove(channel);

            Bundle data = new Bundle();
            data.putString("channel", channel);
            sendMessageToService(Messages.LEAVE_CHANNEL, data);
            LOGD("leaveChannel() on: " + channel);
        } catch (RemoteException e) {
            Log.w(TAG, "Magnet service is not responding");
        }
    }

    /**
     * Not gated on acceptance. Only a null or empty key or a null value throws.
     */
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
        if (listener != null) {
            mListeners.put(tId, listener);
        }
    }

    @Override
    public void getProperty(final String key, final PropertyListener listener) {
        // A null nodename leaves out the "rem_nodename" key from the request.
        getProperty(key, null, listener);
    }

    @Override
    public void getProperty(final String key, final String nodename, final PropertyListener listener) {
        // adding unique ID for the current transaction
        int tId = getTransactionId();
        // The listener is stored unconditionally before sending; a reply or the timeout removes
        // it.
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

    private void sendMessageToService(int messageType, Bundle data) throws RemoteException {
        if (mService != null) {
            // Message.obtain takes a message from the platform pool. replyTo routes the service's
            // answer to GenericHandler.
            Message msg = Message.obtain(null, messageType);
            msg.replyTo = mMessenger;
            if (data != null) {
                msg.setData(data);
            }
            mService.send(msg);
        }
        else {
            Log.w(TAG, "Service not bound while trying to send a message");
        }
    }

    /**
     * Generates a transaction id by combining the agentId and a 7 digit
     * transaction id.
     *
     * @return a unique transaction id
     */
    private int getTransactionId() {
        // Before acceptance agentId is -1, so the first id is -10000000 + 1 = -9999999. After
        // acceptance as agent 2 with counter 5, the id is 20000005.
        int transactionId = agentId * AGENT_ID_MULTIPLIER + transactionID++;
        scheduleTransactionCheck(transactionId);
        return transactionId;
    }

    /**
     * Debug logging that only writes when DEBUG is true.
     */
    private void LOGD(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * After TRANSACTION_TIMEOUT (10000 ms) any listener still waiting under this id is removed and
     * gets onFailure(-4), unless the service reported it in progress (status 1). Handlers remove
     * their listener on a final reply, so a late timeout finds nothing and fires no second
     * callback. mHandler is made in initService, so transaction ids can only be drawn after init.
     */
    private void scheduleTransactionCheck(final int transactionId) {
        // The check runs on mHandler's thread, the same thread as GenericHandler, so reads of
        // mOngoingTransactions and the handler's updates happen in turn.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MagnetListener listener = mListeners
                        .get(transactionId);
                if (listener != null && !mOngoingTransactions.contains(transactionId)) {
                    mListeners.remove(transactionId);
                    listener.onFailure(ServiceConstants.REASON_TRANSACTION_EXPIRED);
                }
            }
        };
        // mHandler is null until initService runs, so drawing an id before init fails here.
        mHandler.postDelayed(runnable, TRANSACTION_TIMEOUT);
    }
}

/*
 * Bound service that relays between client agents, which talk to it through one shared Messenger,
 * and a channel manager that drives the peer-to-peer core. Agent requests and, via
 * sendMessageToHandler, every callback from the channel manager and the connectivity notifier all
 * enter the same IncomingHandler queue. The handler answers requests directly or fans events out
 * to the agents registered on the message's channel. The shared state is the channel-to-agents
 * map, the mConnectivity and mServiceHasPeers flags, and the shared properties. onCreate wires the
 * manager and connectivity controller. The core exists only between onConnected and
 * onDisconnected. An agent must register with SERVICE_VERIFY_SDK before it receives any forwarded
 * event.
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
import com.samsung.magnet.channel.MagnetChannelManagerImpl;
import com.samsung.magnet.constants.Messages;
import com.samsung.magnet.constants.ServiceConstants;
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

public class MagnetService extends Service {
    
    /** The connectivity. */
    private boolean mConnectivity = false;
   
    /** The service has peers. */
    private boolean mServiceHasPeers = false;
    
    /** The Constant TAG. */
    private final static String TAG = "MagnetService";
    
    /** The channel manager. */
    private MagnetChannelManager mChannelManager;
    
    /** The channel to agents. */
    private Map<String, Set<Messenger>> mChannelToAgents = new ConcurrentHashMap<String, Set<Messenger>>();
    
    /** The connectivity controller. */
    private ConnectivityController mConController;
    
    /** The shared properties. */
    private MagnetSharedProperties mSharedProperties = new MagnetSharedProperties();
    
    /** The agent id. */
    private int agentId = 1;
    
    /**
     * The Class IncomingHandler.
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /*
         * (non-Javadoc)
         * 
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String channel = data.getString("channel");
       
            // A missing or empty "channel" entry maps to the public channel; this includes every
            // service-wide event posted by sendMessageToHandler with a null bundle, so agents
            // registered on the public channel are the ones that hear connectivity and peer
            // changes.
            if (channel == null || channel.isEmpty()) {
                channel = ServiceConstants.PUBLIC_MAGNET_CHANNEL;
            }

            switch (msg.what) {
                /* Service events and responses forwarded to the channel's agents */
                case Messages.SERVICE_NO_PEERS:
                case Messages.SERVICE_NO_CONNECTIVITY:
                case Messages.SERVICE_CONNECTIVITY:
                case Messages.SERVICE_PEERS:
                case Messages.SERVICE_SEND_RETURN:
                case Messages.SERVICE_CONNECTED_NODES_RES:
                case Messages.RECV_FILE_NOTI:
                case Messages.RECV_FILE_CHNK:
                case Messages.RECV_FILE_COMP:
                case Messages.RECV_FILE_FAIL:
                case Messages.RECV_DATA:
                case Messages.CHANNEL_EVENT:
                    // These arrive mostly from the channel callbacks below, which post them back
                    // into this handler, and go to every agent registered on the message's channel
                    // rather than to any single requester.
                    sendMsgToAgentsByChannel(channel, msg);
                    break;
                case Messages.SERVICE_VERIFY_SDK: // register agent
                    // The version must equal one entry of SUPPORTED_SDK_VERSIONS exactly; a bundle
                    // with no "sdk_version" reads as 0 and is rejected, for example 0 or 4 fail
                    // while 5 passes.
                    int agentSdkVersion = data.getInt("sdk_version");
                    boolean supported = false;
                    for (int version : ServiceConstants.SUPPORTED_SDK_VERSIONS) {
                        if (agentSdkVersion == version) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        try {
                            // A rejected agent is never added to any channel, so a failed send
                            // needs no cleanup and is ignored.
                            msg.replyTo.send(Message.obtain(null, Messages.SERVICE_INVALID_SDK));
                        } catch (RemoteException e) {
                        }
                        break;
                    }
                    // The agent is registered first, then given its id, then told the current
                    // connectivity and peer state, because events forwarded before it registered
                    // were dropped and are not queued.
                    addAgentToChannel(channel, msg.replyTo);
                    notifyAgentAccepted(msg.replyTo);
                    notifyPastServiceEvents(msg.replyTo);
                    break;
                case Messages.SERVICE_UNREGISTER: // unregister agent
                    // Removes the agent from every channel it sits on; a non-public channel that
                    // is left with no agents is also left in the channel manager, while the public
                    // channel stays joined even when empty.
                    List<String> regChannels = getAllChannelsFromAgent(msg.replyTo);
                    for (String aChannel : regChannels) {
                        removeAgentFromChannel(aChannel, msg.replyTo);
                        /* Service should not leave "Magnet" channel */
                        if (getAllAgentsFromChannel(aChannel).size() == 0 && !aChannel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                            mChannelManager.leaveChannel(aChannel);
                        }
                    }
                    break;
                case Messages.SERVICE_CONNECTED_NODES: // get connected nodes
                    int propTid = data.getInt("trans_id");
                    // A zero transaction id or no connectivity drops the request without any
                    // reply.
                    if (propTid != 0 && mConnectivity) {
                       
                        MagnetChannel mChannel = mChannelManager.getChannel(channel);
                        if (mChannel != null) {
                            // The answer comes back later through onConnectedNodes as
                            // SERVICE_CONNECTED_NODES_RES and is forwarded to all agents of that
                            // channel, not only to this requester.
                            mChannel.getActiveNodes(propTid);
                        } else {
                            // For an unknown channel the requester alone gets an immediate answer
                            // with REASON_CHANNEL_NOT_FOUND and its own transaction id, so it can
                            // match the reply.
                            Message resp = Message.obtain(null, Messages.SERVICE_CONNECTED_NODES_RES);
                            Bundle res_data = resp.getData();
                            res_data.putInt("trans_id", propTid);
                            res_data.putString("channel", channel);
                            res_data.putInt("error", ServiceConstants.REASON_CHANNEL_NOT_FOUND);
                            resp.setData(res_data);
                            try {
                                msg.replyTo.send(resp);
                            } catch (RemoteException e) {
                                // A failed send means the agent can no longer be reached, so it is
                                // dropped from every channel it had joined.
                                removeAgentFromAllChannels(msg.replyTo);
                            }
                        }
                    }
                    break;
                case Messages.SERVICE_JOINED_CHANNELS: // get channels
                    propTid = data.getInt("trans_id");
                    if (propTid == 0) {
                        return;
                    }
                    // The list holds every channel the agent is registered on, which includes the
                    // public channel if it registered without naming one.
                    ArrayList<String> mChannels = getAllChannelsFromAgent(msg.replyTo);
                    if (mChannels != null) {
                        Message resp = Message.obtain(null, Messages.SERVICE_JOINED_CHANNELS);
                        Bundle res_data = resp.getData();
                        res_data.putInt("trans_id", propTid);
                        res_data.putStringArrayList("channels", mChannels);
                        resp.setData(res_data);
                        try {
                            msg.replyTo.send(resp);
                        } catch (RemoteException e) {
                            removeAgentFromAllChannels(msg.replyTo);
                        }
                    }
                    break;
                case Messages.SERVICE_SET_PROPERTY: // set property
                    String propKey = data.getString("prop_key");
                    byte[] propValue = data.getByteArray("prop_value");
                    // setProperty returns the encoded update; it is sent as "PROPERTY" on the
                    // public channel only while peers are known, and onDataReceived on the
                    // receiving side passes that type to parseRemoteProperty instead of to agents.
                    byte[][] payload = mSharedProperties.setProperty(propKey, propValue);
                    if (mServiceHasPeers) {
                        MagnetChannel mChannel = mChannelManager.getChannel(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                        mChannel.sendData(null, "PROPERTY", payload);
                    }
                    // set: the transaction ends with no error
                    Message setResp = Message.obtain(null, Messages.SERVICE_SEND_RETURN);
                    // The reply is sent regardless of whether peers received the update, and
                    // carries no "error" entry.
                    setResp.getData().putInt("trans_id", data.getInt("trans_id"));
                    try {
                        msg.replyTo.send(setResp);
                    } catch (RemoteException e) {
                        removeAgentFromAllChannels(msg.replyTo);
                    }
                    break;
                case Messages.SERVICE_GET_PROPERTY: // get property
                    propTid = data.getInt("trans_id");
                    propKey = data.getString("prop_key");
                    String nodename = data.getString("origin");
                    // The value is looked up for the given key as held for the given origin node;
                    // returnProperty echoes key and origin so the agent can match the answer.
                    propValue = mSharedProperties.getProperty(propKey, nodename);
                    returnProperty(msg.replyTo, propTid, propKey, nodename, propValue);
                    break;
                case Messages.JOIN_CHANNEL: // join channel
                    // Requests naming the public channel are ignored; agents end up there only by
                    // registering without a channel name.
                    if (!channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                        mChannelManager.joinChannel(channel);
                        // add returns false when the agent is already on the channel, and in that
                        // case the original request is sent back to it as a copy.
                        if (!addAgentToChannel(channel, msg.replyTo)) {
                            try {
                                msg.replyTo.send(Message.obtain(msg));
                            } catch (RemoteException e) {
                                removeAgentFromAllChannels(msg.replyTo);
                            }
                        }
                    }
                    break;
                case Messages.LEAVE_CHANNEL: // leave channel
                    if (!channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                        // Only this one channel is touched; it is left in the manager once its
                        // agent set becomes empty, and an unknown channel (null set) is left
                        // alone.
                        removeAgentFromChannel(channel, msg.replyTo);
                        /* Service should not leave Public Channel */
                        if (getAllAgentsFromChannel(channel) != null && getAllAgentsFromChannel(channel).size() ==  0) {
                            mChannelManager.leaveChannel(channel);
                        }
                    }
                    break;
                case Messages.SHARE_FILE: // share file
                    int tId = data.getInt("trans_id");
                    String destination = data.getString("destination");
                    String type = data.getString("type");
                    String path = data.getString("path");
                    String exchangeId = data.getString("exchange_id");

                    Log.d(TAG, "sending a file t: " + type + " p: " + path);
                    
                    // One immediate reply per request, checked in order: unknown channel gives
                    // REASON_CHANNEL_NOT_FOUND even without connectivity, then no connectivity
                    // gives REASON_MAGNET_CORE_NOT_INIT, otherwise the transfer starts and
                    // REASON_TRANSACTION_ONGOING is returned.
                    Message resp = Message.obtain(null, Messages.SERVICE_SEND_RETURN);
                    Bundle res_data = resp.getData();
                    res_data.putInt("trans_id", tId);
                    if (mChannelManager.getChannel(channel) == null) {
                        res_data.putInt("error", ServiceConstants.REASON_CHANNEL_NOT_FOUND);
                    } else if (!mConnectivity) {
                        res_data.putInt("error", ServiceConstants.REASON_MAGNET_CORE_NOT_INIT);
                    } else {
                        mChannelManager.getChannel(channel).shareFile(destination, exchangeId, type,
                                        path, tId);
                        // The outcome of the transfer arrives later through onShareFileReturn as a
                        // second SERVICE_SEND_RETURN, forwarded to all agents of the channel.
                        res_data.putInt("error", ServiceConstants.REASON_TRANSACTION_ONGOING);
                    }
                    resp.setData(res_data);
                    try {
                        msg.replyTo.send(resp);
                    } catch (RemoteException e) {
                        removeAgentFromAllChannels(msg.replyTo);
                    }
                    break;
                case Messages.SEND_DATA: // send data
                    propTid = data.getInt("trans_id");
                    destination = data.getString("destination");
                    type = data.getString("type");

                    // Unpacks the chunks the agent placed in the bundle; the receiving path packs
                    // chunks with MagnetUtils.putArrayOfBytesOnBundle.
                    payload = MagnetUtils.getArrayOfBytes(data);
                    resp = Message.obtain(null, Messages.SERVICE_SEND_RETURN);
                    res_data = resp.getData();
                    res_data.putInt("trans_id", propTid);
                    // Same checks and order as SHARE_FILE, but success puts no "error" entry, so
                    // this single reply is the final answer for the send.
                    if (mChannelManager.getChannel(channel) == null) {
                        res_data.putInt("error", ServiceConstants.REASON_CHANNEL_NOT_FOUND);
                    } else if (!mConnectivity) {
                        res_data.putInt("error", ServiceConstants.REASON_MAGNET_CORE_NOT_INIT);
                    } else {
                        mChannelManager.getChannel(channel).sendData(destination, type, payload);
                    }
                    resp.setData(res_data);
                    try {
                        msg.replyTo.send(resp);
                    } catch (RemoteException e) {
                        removeAgentFromAllChannels(msg.replyTo);
                    }
                    break;
                case Messages.ACCEPT_FILE: // accept file
                    // Accept and cancel commands are dropped without connectivity and never get a
                    // reply.
                    if (!mConnectivity) {
                        return;
                    }
                    // Here trans_id is the core's string transaction id handed to agents in
                    // RECV_FILE_NOTI, not the integer id agents use for their own requests.
                    String coreTransactionId = msg.getData().getString("trans_id");
                    if (coreTransactionId != null) {
                        mChannelManager.acceptFile(coreTransactionId);
                    }
                    break;
                case Messages.CANCEL_FILE: // reject or cancel file
                    if (!mConnectivity) {
                        return;
                    }
                    exchangeId = msg.getData().getString("exchange_id");
                    coreTransactionId = msg.getData().getString("trans_id");

                    // A core transaction id rejects an incoming offer; otherwise an exchange id
                    // cancels a transfer; with neither nothing happens.
                    if (coreTransactionId != null) {
                        mChannelManager.rejectFile(coreTransactionId);
                    } else if (exchangeId != null) {
                        mChannelManager.cancelFile(exchangeId);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Return property.
         *
         * @param mAgent the m agent
         * @param propTid the prop tid
         * @param propKey the prop key
         * @param nodename the nodename
         * @param propValue the prop value
         */
        protected void returnProperty(Messenger mAgent, int propTid, String propKey,
                        String nodename, byte[] propValue) {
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
                // A failed reply is only printed, and unlike the other reply paths the agent stays
                // registered.
                e.printStackTrace();
            }
        }

        /**
         * Notifies a new agent of service state.
         */
        protected void notifyPastServiceEvents(Messenger mAgent) {
            try {
                // The local node name is read from the channel manager, giving the same
                // "localName" entry that the LISTENING event carries.
                if (mConnectivity) {
                    Message msg = Message.obtain(null, Messages.SERVICE_CONNECTIVITY);
                    Bundle data = msg.getData();
                    data.putString("localName", mChannelManager.getName());
                    msg.setData(data);
                    mAgent.send(msg);
                }
                if (mServiceHasPeers) {
                    // The peers notice is replayed only while mServiceHasPeers is set, so a new
                    // agent learns of peers found before it arrived.
                    mAgent.send(Message.obtain(null, Messages.SERVICE_PEERS));
                }
            } catch (RemoteException e) {
                removeAgentFromAllChannels(mAgent);
            }
        }

        /**
         * Assigns an ID to a new accepted Agent
         * Agent keeps ID throughout its life
         *
         * @param mAgent the m agent
         */
        protected void notifyAgentAccepted(Messenger mAgent) {
            Message reply = Message.obtain(null, Messages.SERVICE_AGENT_ACCEPTED);
            Bundle repData = reply.getData();
            // getAgentId post-increments, so agents get 1, 2, 3 in acceptance order within one
            // service instance.
            repData.putInt("agent_id", getAgentId());
            reply.setData(repData);
            try {
                mAgent.send(reply);
            } catch (RemoteException e) {
                removeAgentFromAllChannels(mAgent);
            }
        }
        
        /**
         * Add an agent to a channel.
         *
         * @param mChannel the m channel
         * @param replyTo the reply to
         * @return true, if successful
         */
        private boolean addAgentToChannel(String mChannel, Messenger replyTo) {
            Set<Messenger> mAgents = mChannelToAgents.get(mChannel);
            // The set is created on first use and backed by a ConcurrentHashMap, so it can be
            // iterated while agents are removed from it.
            if (mAgents == null) mAgents = Collections.newSetFromMap(new ConcurrentHashMap<Messenger, Boolean>());
            // Messenger equality follows its binder, so the same agent registering twice counts
            // once and add returns false.
            boolean ret = mAgents.add(replyTo);
            mChannelToAgents.put(mChannel, mAgents);
            return ret;
        }
        
        /**
         * Gets the all channels from agent.
         *
         * @param mAgent the m agent
         * @return the all channels from agent
         */
        private ArrayList<String> getAllChannelsFromAgent(Messenger mAgent) {
            ArrayList<String> channels = new ArrayList<String>();
            for (String mChannel : mChannelToAgents.keySet()) {
                // Scans every channel; an unknown agent yields an empty list, never null.
                if (mChannelToAgents.get(mChannel).contains(mAgent)) channels.add(mChannel);
            }
            return channels;
        }
        
        /**
         * Gets the all agents from channel.
         *
         * @param mChannel the m channel
         * @return the all agents from channel
         */
        private Set<Messenger> getAllAgentsFromChannel(String mChannel) {
            // Returns null for a channel no agent has ever registered on.
            return mChannelToAgents.get(mChannel);
        }
        
        /**
         * Removes the agent from all channels.
         *
         * @param mAgent the m agent
         */
        private void removeAgentFromAllChannels(Messenger mAgent) {
            // Iterating a ConcurrentHashMap key set tolerates the put done inside
            // removeAgentFromChannel, and since sets are never removed the keys stay stable.
            for (String mChannel : mChannelToAgents.keySet()) {
                removeAgentFromChannel(mChannel, mAgent);
            }
        }
        
        /**
         * Removes the agent from channel.
         *
         * @param mChannel the m channel
         * @param mAgent the m agent
         */
        private void removeAgentFromChannel(String mChannel, Messenger mAgent) {
            Set<Messenger> mAgents = mChannelToAgents.get(mChannel);
            if (mAgents != null) {
                // The emptied set stays in the map, so a channel key never disappears; callers
                // check its size to decide whether to leave the channel.
                mAgents.remove(mAgent);
                mChannelToAgents.put(mChannel, mAgents);
            }
        }
        
        /**
         * Send message to all agents registered in specific channel.
         *
         * @param mChannel the m channel
         * @param msg the msg
         */
        private void sendMsgToAgentsByChannel(String mChannel, Message msg) {
            Set<Messenger> mAgents = mChannelToAgents.get(mChannel);
            // With no registered agents the event is logged and lost; only connectivity and peer
            // state are later replayed by notifyPastServiceEvents.
            if(mAgents == null || mAgents.size() == 0) {
                Log.d(TAG, "Channel " + mChannel + " doesn't contain any registered Agent");
                return;
            }
            for(Messenger mAgent : mAgents){
                try {
                    // Each agent receives a fresh copy from Message.obtain(msg); an unreachable
                    // agent is removed from all channels, which the concurrent set allows during
                    // this loop.
                    mAgent.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    removeAgentFromAllChannels(mAgent);
                }
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /** Notifier that listens to changes on the connectivity */
    private IConnectivityNotifier mNotifier = new IConnectivityNotifier() {
        
        /*
         * (non-Javadoc)
         * 
         * @see
         * com.samsung.magnet.wifi.IConnectivityNotifier#onConnected()
         */
        @Override
        public void onConnected() {
            Log.d("IConnectivityNotifier", "on CONNECTED called!!");
            // The core is created and mConnectivity set, but agents hear SERVICE_CONNECTIVITY only
            // later, when the core reports LISTENING.
            createCore();
        }
        
        /*
        * (non-Javadoc)
        * 
        * @see
        * com.samsung.magnet.wifi.IConnectivityNotifier#onDisconnected()
        */
        @Override
        public void onDisconnected() {
            Log.d("IConnectivityNotifier", "on DISCONNECTED called!!");
            // stopCore clears both flags before SERVICE_NO_CONNECTIVITY is posted, so agents
            // registering afterwards receive no state replay.
            stopCore();
            mServiceHasPeers = false;
            sendMessageToHandler(Messages.SERVICE_NO_CONNECTIVITY, null);
        }
    };
    
    /** The m cb. */
    MagnetChannelManager.MagnetChannelCallback mCb = new MagnetChannelManager.MagnetChannelCallback() {

        @Override
        public void onEventReceived(String nodename, ServiceConstants.ServiceEvent e,
                        String channel) {
            Log.i(TAG, "Event " + e.toString() + " fromNode " + nodename + " fromChannel " + channel);
            
            if (e.equals(ServiceConstants.ServiceEvent.PEERS)) {

                // Only the first PEERS after no peers acts: channels are rejoined and agents
                // notified once, until NO_PEERS, a disconnect or onDestroy clears the flag.
                if(!mServiceHasPeers) {
                    mServiceHasPeers = true;
                    /* rejoin all channels once peers are found */
                    mChannelManager.rejoinChannels();
                    sendMessageToHandler(Messages.SERVICE_PEERS, null);
                }

            } else if (e.equals(ServiceConstants.ServiceEvent.NO_PEERS)) {

                // NO_PEERS is forwarded every time, even when peers were already absent.
                mServiceHasPeers = false;
                sendMessageToHandler(Messages.SERVICE_NO_PEERS, null);

            } else if (e.equals(ServiceConstants.ServiceEvent.LISTENING) && mConnectivity) {
               
                // LISTENING counts as connectivity only while the core is up; the event's node
                // name reaches agents as "localName".
                Bundle data = new Bundle();
                data.putString("localName", nodename);
                sendMessageToHandler(Messages.SERVICE_CONNECTIVITY, data);

            } else {
                
                // All remaining events go to the agents of the event's channel with the origin
                // node and the event name as a string.
                Bundle data = new Bundle();
                data.putString("origin", nodename);
                data.putString("event", e.toString());
                data.putString("channel", channel);
                sendMessageToHandler(Messages.CHANNEL_EVENT, data);
                if (e.equals(ServiceConstants.ServiceEvent.JOIN)) {
                    if (channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                        // When a node joins the public channel, all local properties go out as one
                        // "PROPERTIES" message with no destination; nothing is sent if the manager
                        // has no public channel.
                        byte[][] payload = mSharedProperties.payloadFromLocalProperties();
                        MagnetChannel mChannel = mChannelManager
                                        .getChannel(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                        if(mChannel != null) mChannel.sendData(null, "PROPERTIES", payload);
                    }
                }
                
            }
        }
        
        @Override
        public void onDataReceived(String origin, String channel, String type, byte[][] payload) {
            // Property traffic on the public channel is consumed here and never reaches agents:
            // "PROPERTIES" carries a full set from a peer, "PROPERTY" a single change. Any other
            // type, or these types on other channels, is forwarded as RECV_DATA.
            if (channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)
                    && type.equals("PROPERTIES")) {
                mSharedProperties.parseRemoteProperties(origin, payload);
            } else if (channel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)
                            && type.equals("PROPERTY")) {
                mSharedProperties.parseRemoteProperty(origin, payload);
            } else {
                Log.d(TAG, "MSG received d: " + origin + " c: " + channel + " t: " + type);
                Bundle data = new Bundle();
                data.putString("origin", origin);
                data.putString("channel", channel);
                data.putString("type", type);
                MagnetUtils.putArrayOfBytesOnBundle(payload, data);
                sendMessageToHandler(Messages.RECV_DATA, data);
            }
        }

        @Override
        public void onFileNotified(String fromNode, String fromChannel, String originalName,
                        String hash, String exchangeId, String type, long fileSize,
                        String coreTransactionId) {
            Bundle data = new Bundle();

            data.putString("origin", fromNode);
            data.putString("channel", fromChannel);
            data.putString("originalName", originalName);
            data.putString("hash", hash);
            data.putString("exchange_id", exchangeId);
            data.putString("type", type);
            data.putLong("file_size", fileSize);
            // This string trans_id is what agents must return in ACCEPT_FILE or CANCEL_FILE to
            // accept or reject the offer.
            data.putString("trans_id", coreTransactionId);
            sendMessageToHandler(Messages.RECV_FILE_NOTI, data);
        }

        @Override
        public void onChunkReceived(String fromNode, String fromChannel, String originalName,
                        String hash, String exchangeId, String type, long fileSize, long offset) {
            Bundle data = new Bundle();

            data.putString("origin", fromNode);
            data.putString("channel", fromChannel);
            data.putString("originalName", originalName);
            data.putString("hash", hash);
            data.putString("exchange_id", exchangeId);
            data.putString("type", type);
            data.putLong("file_size", fileSize);
            // Sent once per received chunk, so agents can follow progress by comparing offset with
            // file_size.
            data.putLong("offset", offset);
            sendMessageToHandler(Messages.RECV_FILE_CHNK, data);
        }

        @Override
        public void onFileReceived(String fromNode, String fromChannel, String originalName,
                        String hash, String exchangeId, String type, long fileSize, String tmpPath) {
            Bundle data = new Bundle();

            data.putString("origin", fromNode);
            data.putString("channel", fromChannel);
            data.putString("originalName", originalName);
            data.putString("hash", hash);
            data.putString("exchange_id", exchangeId);
            data.putString("type", type);
            data.putLong("file_size", fileSize);
            // The tmpPath reported by the channel manager reaches agents under "path".
            data.putString("path", tmpPath);

            sendMessageToHandler(Messages.RECV_FILE_COMP, data);
        }

        @Override
        public void onFileFailed(String fromNode, String fromChannel, String originalName,
                        String hash, String exchangeId, int reason) {
            Bundle data = new Bundle();

            data.putString("origin", fromNode);
            data.putString("channel", fromChannel);
            data.putString("originalName", originalName);
            data.putString("hash", hash);
            data.putString("exchange_id", exchangeId);
            // The failure reason travels under "error", the same key used by the service's own
            // replies.
            data.putInt("error", reason);

            sendMessageToHandler(Messages.RECV_FILE_FAIL, data);
        }

        @Override
        public void onConnectedNodes(int transactionId, String fromChannel, String[] nodes) {
            Bundle data = new Bundle();

            data.putInt("trans_id", transactionId);
            data.putString("channel", fromChannel);
            data.putStringArray("nodes", nodes);
            // Routed by fromChannel, so every agent on that channel receives the node list, not
            // just the one that asked.
            sendMessageToHandler(Messages.SERVICE_CONNECTED_NODES_RES, data);
        }

        @Override
        public void onShareFileReturn(int transactionId, String fromChannel, int ret) {
            Bundle data = new Bundle();

            data.putInt("trans_id", transactionId);
            data.putString("channel", fromChannel);

            // A zero return adds no "error" key, so agents reading getInt("error") see 0, the same
            // as for a successful SEND_DATA reply.
            if (ret!=0) data.putInt("error", ret);

            sendMessageToHandler(Messages.SERVICE_SEND_RETURN, data);
        }
    };

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // The version is only logged; a missing resource is caught so startup continues.
        try {
            Log.i(TAG,
                            "MagnetService onCreate() version: "
                                            + getText(R.string.magnet_version_name));
        } catch (RuntimeException e) {
            Log.i(TAG, "MagnetService onCreate() no version name found");
        }
        // The callback and notifier are attached before init is called, so any notification raised
        // from init already reaches this service.
        mChannelManager = new MagnetChannelManagerImpl(getApplicationContext());
        mChannelManager.addMagnetChannelCallback(mCb);
        mConController = new ConnectivityController(this);
        mConController.setConnectivityNotifier(mNotifier);
        mConController.init();
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Called onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service for start requests after
        // its process is killed; clients reach it by binding.
        return Service.START_NOT_STICKY;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        try {
            Log.i(TAG,
                            "MagnetService onDestroy() version: "
                                            + getText(R.string.magnet_version_name));
        } catch (RuntimeException e) {
            Log.i(TAG, "MagnetService onDestroy() no version name found");
        }
        // Teardown order: flags cleared and the core destroyed first, then the connectivity
        // controller halted, then the superclass.
        mServiceHasPeers = false;
        stopCore();
        mConController.halt();
        super.onDestroy();
    }
    
    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     *
     * @param intent the intent
     * @return the i binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // All agents share this one Messenger and are told apart by msg.replyTo, which is the key
        // kept in the channel sets.
        return mMessenger.getBinder();
    }
    
    /**
     * Creates the core.
     */
    private void createCore() {
        mChannelManager.createCore();
        // mConnectivity gates every send, share and file command in the handler, so it becomes
        // true only after createCore returns.
        mConnectivity =  true;
    }
   
    /**
     * Stop magnet core.
     */
    private void stopCore() {
        // destroyCore runs only when the core was created, so a disconnect followed by onDestroy
        // does not destroy it twice.
        if (mConnectivity) {
            mChannelManager.destroyCore();
        }
        mConnectivity = false;
        mServiceHasPeers = false;
    }
    
    /**
     * Send a message with a given type and bundle.
     *
     * @param messageType the message type
     * @param data the message data
     */
    public void sendMessageToHandler(int messageType, Bundle data) {
        // The event is queued on IncomingHandler, so callbacks are handled in the same queue as
        // agent requests; with a null bundle the message has no channel and goes to the public
        // channel's agents.
        Message msg = Message.obtain(null, messageType);
        if (data != null) {
            msg.setData(data);
        }
        try {
            mMessenger.send(msg);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Gets the agent id.
     *
     * @return the agent id
     */
    public int getAgentId() {
        // Post-increment: the first call returns 1 and leaves 2; it is called only when an agent
        // is accepted.
        return agentId++;
    }
}

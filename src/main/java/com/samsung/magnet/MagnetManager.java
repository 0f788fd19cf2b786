/*
 * Runs a single manager per Context that starts an event-exchange agent on one network interface,
 * joins named channels on it and feeds agent events back to the caller. The agent posts events as
 * Messages to a Handler, and handleMessages uses them to move mState from STATE_INIT through
 * STATE_REQ_START to STATE_STARTED, or to STATE_STOPPED after a network loss. It then relays
 * channel events to the matching MagnetChannelImpl in mChannelList. ConnectivityUtils supplies
 * interface names, addresses and wake locks, and reports link changes through
 * mConnectivityListener, which forwards them to the agent and, if one is set, to an
 * INetworkListener. The public channel never goes through the agent: its node membership is
 * tracked locally in mPublicNodeList.
 */
package com.samsung.magnet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the channel-based user event exchange in local network.
 */
public class MagnetManager {

    /**
     * Public contents channel name
     */
    public static final String PUBLIC_CHANNEL = "Magnet";

    /**
     * Using interface Wi-Fi
     */
    public static final int INTERFACE_TYPE_WIFI = 0;

    /**
     * Using interface Wi-Fi Direct
     */
    public static final int INTERFACE_TYPE_WIFIP2P = 1;

    /**
     * Using interface Wi-Fi AP
     */
    public static final int INTERFACE_TYPE_WIFIAP = 2;

    /**
     * Success. The result is reported later through onStarted.
     */
    public static final int ERROR_NONE = 0;

    /**
     * Failed due to an internal error
     */
    public static final int ERROR_FAILED = 1;

    /**
     * Invalid parameter
     */
    public static final int ERROR_INVALID_PARAM = 2;

    /**
     * Invalid state
     */
    public static final int ERROR_INVALID_STATE = 3;

    /**
     * Invalid interface type or not enabled
     */
    public static final int ERROR_INVALID_INTERFACE = 4;

    private static final String TAG = "magnet_api";
    private static final String TAGClass = "MagnetManager : ";

    /**
     * STATE_INIT lasts until start succeeds, and STATE_REQ_START lasts until MGR_STARTED arrives.
     * MGR_STOPPED outside a pending start gives STATE_STOPPED, and a later MGR_STARTED returns to
     * STATE_STARTED. STATE_REQ_STOP marks a stop called while a start was still pending.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_REQ_START = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_REQ_STOP = 3;
    private static final int STATE_STOPPED = 4;

    /**
     * Holds one shared instance; getInstance replaces it whenever a caller passes a different
     * context.
     */
    private static MagnetManager mInst = null;
    private MagnetAgent mAgent = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private String mTmpDirPath = null;
    private IMagnetManagerListener mMgrListener = null;
    private int mState = STATE_INIT;
    private ConnectivityUtils mConnectivity = null;
    /**
     * -1 while not started; the connectivity listener compares against it, so link changes on
     * other interfaces never reach the agent.
     */
    private int mInterfaceType = -1;
    private String mName = null;
    private String mIp = null;
    /**
     * Channels are looked up by name with isName; joinChannel keeps at most one entry per name by
     * reusing or removing the old one before adding.
     */
    private List<IMagnetChannel> mChannelList = new ArrayList<IMagnetChannel>();
    /**
     * Node names seen on the public channel, kept whether or not that channel is joined, so a
     * later join can be seeded with them; stop clears it.
     */
    private List<String> mPublicNodeList = new ArrayList<String>();
    private INetworkListener mNetworkListener = null;

    /**
     * This gives a MagnetManager instance.
     * A new instance is created when the context differs from the current one.
     *
     * @return the MagnetManager instance
     */
    public static MagnetManager getInstance(Context context) {
        // Comparison goes through Context.equals; a non-equal context gets a new manager with its
        // own agent and connectivity helper.
        if (mInst == null || !mInst.isContext(context)) {
            mInst = new MagnetManager(context);
        }
        return mInst;
    }

    /**
     * This gets available interface types such as INTERFACE_TYPE_WIFI, INTERFACE_TYPE_WIFIP2P
     * It may be used to check which interface is available now before start.
     * If Wi-Fi AP is available, only that is returned.
     *
     * @return Available interfaces by list
     */
    public List<Integer> getAvailableInterfaceTypes() {
        ArrayList<Integer> listInterfaces = new ArrayList<Integer>();
        if (mConnectivity == null) {
            Log.w(TAG, TAGClass + "getAvailableInterfaceTypes : Invalid condition. Call this after initialize");
            return listInterfaces;
        }

        // Wi-Fi AP short-circuits the rest: if AP and Wi-Fi are both available, the result is just
        // [2].
        if (mConnectivity.isAvailableInterfaceType(INTERFACE_TYPE_WIFIAP)) {
            listInterfaces.add(INTERFACE_TYPE_WIFIAP);
            return listInterfaces;
        }

        // Otherwise Wi-Fi is added before Wi-Fi Direct, giving for example [0, 1] when both are
        // up, or an empty list when neither is.
        if (mConnectivity.isAvailableInterfaceType(INTERFACE_TYPE_WIFI))
            listInterfaces.add(INTERFACE_TYPE_WIFI);

        if (mConnectivity.isAvailableInterfaceType(INTERFACE_TYPE_WIFIP2P))
            listInterfaces.add(INTERFACE_TYPE_WIFIP2P);

        return listInterfaces;
    }

    /**
     * Set the temp directory path, creating it if needed.
     * This have to call before start.
     */
    public void setTempDirectory(String tmpDirPath) {
        // The path is stored before it is checked, so a null or empty value still replaces an
        // earlier good one; start then only warns and passes it to MagnetInit.
        mTmpDirPath = tmpDirPath;
        if (mTmpDirPath == null || mTmpDirPath.isEmpty()) {
            Log.w(TAG, TAGClass + "setTempDirectory : ERROR_INVALID_PARAM");
            return;
        }

        File dir = new File(mTmpDirPath);
        // mkdirs runs only when the directory is missing; a failure is only logged and the path is
        // kept.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, TAGClass + "setTempDirectory : fail to create dir");
        }
    }

    /**
     * Set looper internally to handle asynchronous functions.
     * If not set, the main looper is used on start.
     */
    public void setHandleEventLooper(Looper looper) {
        if (looper == null) {
            Log.w(TAG, TAGClass + "setHandleEventLooper : ERROR_INVALID_PARAM");
            return;
        }

        // Every message on this looper is routed to handleMessages. The agent receives the handler
        // only inside start, so replacing it after start does not reach the agent.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleMessages(msg);
            }
        };
    }

    /**
     * Needs a handler first: without one the listener is cleared and false is returned. A null
     * listener unregisters connectivity only in STATE_INIT, because a started manager still needs
     * link changes for the agent.
     */
    public boolean setNetworkListener(INetworkListener listener) {
        if (mHandler == null) {
            mNetworkListener = null;
            return false;
        }

        mNetworkListener = listener;
        if (mNetworkListener != null) {
            mConnectivity.setListener(mConnectivityListener);
        } else if (mState == STATE_INIT) {
            mConnectivity.setListener(null);
        }
        return true;
    }

    /**
     * Start discovering and connecting the nodes here
     * Channels can be joined by joinChannel once started.
     *
     * @pre Call this after network is activated.
     * @pre Call setTempDirectory before this
     * @param interfaceType 0 - wlan, 1 - wlan p2p, 2 - wlan ap
     * @return see ERROR_NONE
     */
    public int start(int interfaceType, IMagnetManagerListener listener) {
        // Checks run in the order state, interface, listener; each early return leaves every field
        // unchanged.
        if (mState != STATE_INIT) {
            Log.e(TAG, TAGClass + "start : ERROR_INVALID_STATE - " + mState);
            return ERROR_INVALID_STATE;
        }

        if (!mConnectivity.isAvailableInterfaceType(interfaceType)) {
            Log.e(TAG, TAGClass + "start : ERROR_INVALID_INTERFACE");
            return ERROR_INVALID_INTERFACE;
        }

        if (listener == null) {
            Log.e(TAG, TAGClass + "start : ERROR_INVALID_PARAM - listener is required ");
            return ERROR_INVALID_PARAM;
        }

        // A missing temp directory does not block start; it is only logged.
        if (mTmpDirPath == null || mTmpDirPath.isEmpty())
            Log.w(TAG, TAGClass + "start : Please call setTempDirectory before start!");

        // Init failure returns before any field is set, so nothing has to be undone.
        final int ret = mAgent.MagnetInit(mTmpDirPath);
        if (ret != 0) {
            Log.e(TAG, TAGClass + "start : ERROR_FAILED - internal error " + ret);
            return ERROR_FAILED;
        }

        mMgrListener = listener;
        mInterfaceType = interfaceType;

        // Registered before the agent starts, so link changes during startup are already
        // forwarded.
        mConnectivity.setListener(mConnectivityListener);

        // Without a looper set earlier, events are handled on the context's main looper.
        if (mHandler == null)
            setHandleEventLooper(mContext.getMainLooper());
        mAgent.setHandler(mHandler);
        // UDP discovery and node expiry are turned on and TCP discovery is turned off before
        // MagnetStart.
        mAgent.setUdpDiscover(true);
        mAgent.setNodeExpiry(true);
        mAgent.setTcpDiscover(false);

        final String infName = mConnectivity.getInterfaceName(mInterfaceType);
        Log.d(TAG, TAGClass + "start : interface(" + infName + ")");
        Log.d(TAG, TAGClass + "start : ip(" + mConnectivity.getIp4Address(mInterfaceType) + ")");
        Log.d(TAG, TAGClass + "start : mac(" + mConnectivity.getMacAddress(mInterfaceType) + ")");

        // The IP is captured here, cleared on stop or MGR_STOPPED, and read again on reconnection.
        mIp = mConnectivity.getIp4Address(mInterfaceType);
        mAgent.setUsingInterface(infName, mIp, mConnectivity.getMacAddress(mInterfaceType));

        // A failed start undoes the fields set above and releases the agent; mState stays
        // STATE_INIT, so start can be retried.
        if (!mAgent.MagnetStart()) {
            Log.e(TAG, "start : ERROR_FAILED - internal error (fail to start)");
            mMgrListener = null;
            mInterfaceType = -1;
            mIp = null;
            // As in stop: the connectivity listener stays while a network listener needs it.
            if (mNetworkListener == null) {
                mConnectivity.setListener(null);
            }
            mAgent.setHandler(null);
            mAgent.MagnetRelease();
            return ERROR_FAILED;
        }

        // ERROR_NONE means only that the start was requested; the outcome arrives later as
        // MGR_STARTED, MGR_STOPPED or an error event.
        mState = STATE_REQ_START;
        return ERROR_NONE;
    }


    /**
     * Stop discovering and connecting the nodes.
     * There is no callback for this
     */
    public void stop() {
        // The caller's listener is cleared first, so nothing reaches it after stop; the error
        // paths in handleMessages call onError before calling stop for this reason.
        mMgrListener = null;
        mInterfaceType = -1;

        // Releases the wake lock taken when MGR_STARTED was handled.
        mConnectivity.releaseWakeLock();
        if (mNetworkListener == null) {
            mConnectivity.setListener(null);
        }
        mIp = null;

        // STATE_LEFT is the same state leaveChannel sets, so channel handles held by callers
        // see they were left.
        if (!mChannelList.isEmpty()) {
            // Caller-held channel handles are marked left before the list is cleared.
            for (IMagnetChannel i : mChannelList) {
                ((MagnetChannelImpl) i).setState(MagnetChannelImpl.STATE_LEFT);
            }
        }

        mChannelList.clear();
        mPublicNodeList.clear();
        mName = null;

        // Start still pending: finish stopping once the start event arrives
        if (STATE_REQ_START == mState) {
            // For example, start followed at once by stop leaves the agent running in
            // STATE_REQ_STOP; the later MGR_STARTED calls stop again, which then stops and
            // releases the agent and returns to STATE_INIT.
            mState = STATE_REQ_STOP;
            return;
        }

        mAgent.setHandler(null);
        // When handleMessages has already set STATE_INIT before calling stop, the agent is neither
        // stopped nor released here; those callers release it themselves right after.
        if (mState != STATE_INIT) {
            mAgent.MagnetStop();
            mAgent.MagnetRelease();
        }

        mState = STATE_INIT;
    }

    /**
     * Join a channel by channel name.
     * Returns the existing channel if it is already joined.
     */
    public IMagnetChannel joinChannel(String channelName, IMagnetChannelListener listener) {
        Log.d(TAG, TAGClass + "joinChannel : " + channelName);
        // Joining is also allowed in STATE_STOPPED, so channels can be added while the network is
        // down; they start out STOPPED and become JOINED on reconnection.
        if (STATE_STARTED != mState && STATE_STOPPED != mState) {
            Log.e(TAG, TAGClass + "joinChannel : ERROR_INVALID_STATE - " + mState);
            return null;
        }

        if (listener == null) {
            Log.e(TAG, TAGClass + "joinChannel : ERROR_INVALID_PARAM - listener is required ");
            return null;
        }

        if (channelName == null || channelName.isEmpty()) {
            Log.e(TAG, TAGClass + "joinChannel : ERROR_INVALID_PARAM - invalid channel name");
            return null;
        }

        IMagnetChannel channel = getJoinedChannel(channelName);
        if (channel != null) {
            MagnetChannelImpl channelInst = ((MagnetChannelImpl) channel);
            // STATE_JOINED and STATE_STOPPED keep the existing channel and only swap its listener;
            // any other state, such as STATE_LEFT, is replaced by a new channel below.
            if (channelInst.getState() == MagnetChannelImpl.STATE_JOINED) {
                Log.w(TAG, "joinChannel : Already joined!");
                channelInst.updateListener(listener);
                return channel;
            } else if (MagnetChannelImpl.STATE_STOPPED == channelInst.getState()) {
                Log.d(TAG, "joinChannel : re-joined!");
                channelInst.updateListener(listener);
                return channel;
            }

            // A stale entry, such as one already marked left, is dropped so the new channel below
            // replaces it.
            mChannelList.remove(channel);
        }

        channel = new MagnetChannelImpl(mAgent, channelName, listener);

        if (MagnetManager.STATE_STOPPED == mState) {
            ((MagnetChannelImpl) channel).setState(MagnetChannelImpl.STATE_STOPPED);
        }

        mChannelList.add(channel);

        // The public channel is not joined through the agent; it is given the nodes already seen
        // and returned right away.
        if (channelName.equals(PUBLIC_CHANNEL)) {
            ((MagnetChannelImpl) channel).copyPublicNodeList(mPublicNodeList);
            return channel;
        }

        // On a nonzero result the channel is taken back out of the list and null is returned.
        final int ret = mAgent.joinChannel(channelName, 0);
        if (ret != 0) {
            Log.e(TAG, TAGClass + "joinChannel : ERROR_FAILED - internal error " + ret);
            mChannelList.remove(channel);
            return null;
        }

        return channel;
    }

    /**
     * Leave a channel from channel name
     */
    public void leaveChannel(String channelName) {
        // Same states as joinChannel; in any other state nothing is left.
        if (STATE_STARTED != mState && STATE_STOPPED != mState) {
            Log.e(TAG, TAGClass + "leaveChannel : ERROR_INVALID_STATE - " + mState);
            return;
        }

        // Find the joined channel to mark it as leaving
        final IMagnetChannel channel = getJoinedChannel(channelName);
        if (channel == null) {
            Log.w(TAG, TAGClass + "leaveChannel : ERROR_INVALID_PARAM - Have not joined @" + channelName);
            return;
        }

        ((MagnetChannelImpl) channel).setState(MagnetChannelImpl.STATE_LEFT);
        // The channel is marked left and removed before the agent call, so a failed agent leave
        // still leaves it gone locally.
        mChannelList.remove(channel);

        // The public channel has no agent membership, so leaving it ends here.
        if (channelName.equals(PUBLIC_CHANNEL))
            return;

        final int ret = mAgent.leaveChannelEx(channelName);
        if (ret != 0)
            Log.e(TAG, TAGClass + "leaveChannel : ERROR_FAILED - internal error " + ret);
    }


    /**
     * Get a channel from channel name
     * Only can get a channel already joined.
     */
    public IMagnetChannel getJoinedChannel(String channelName) {
        // Linear search that returns the first channel whose isName matches, or null.
        if (mChannelList.isEmpty()) {
            return null;
        }

        for (IMagnetChannel i : mChannelList) {
            if (i.isName(channelName)) {
                return i;
            }
        }

        return null;
    }

    /**
     * Get joined channel list
     */
    public List<IMagnetChannel> getJoinedChannelList() {
        // The live list is returned, not a copy, so callers see later joins and leaves and any
        // change they make affects the manager.
        return mChannelList;
    }

    /**
     * Get my node name
     */
    public String getName() {
        // Set from the MGR_STARTED event; null before the first start and after stop.
        return mName;
    }

    /**
     * Get my node IP
     */
    public String getIp() {
        return mIp;
    }

    /**
     * Set node keep alive timeout for disconnect handling
     */
    public void setNodeKeepAliveTimeout(long timeoutMsec) {
        // Passed straight to the agent with no state check.
        mAgent.setLivenessTimeout(timeoutMsec);
    }

    /**
     * Private, so instances only come from getInstance.
     */
    private MagnetManager(Context context) {
        mContext = context;
        mAgent = new MagnetAgent();
        mConnectivity = new ConnectivityUtils(mContext);
    }


    /**
     * Runs on the looper of mHandler and is the only place events change mState after start.
     */
    private void handleMessages(Message msg) {
        Log.d(TAG, TAGClass + "handleMessages " + msg.what);

        String channelName = null;
        switch (msg.what) {
            case Event.MGR_STARTED: {
                // Completes a stop requested while the start was pending.
                if (STATE_REQ_STOP == mState) {
                    stop();
                    break;
                }

                mConnectivity.acqureWakeLock();
                mName = (String) msg.obj;
                int reason = IMagnetManagerListener.STARTED_BY_USER;
                // Reconnection, for example: STARTED, then MGR_STOPPED makes STATE_STOPPED with
                // channels STOPPED, then MGR_STARTED reads the IP again, sets every channel JOINED
                // and reports STARTED_BY_RECONNECTION.
                if (STATE_STOPPED == mState) {
                    reason = IMagnetManagerListener.STARTED_BY_RECONNECTION;
                    mIp = mConnectivity.getIp4Address(mInterfaceType);

                    for (IMagnetChannel i : mChannelList) {
                        ((MagnetChannelImpl) i).setState(MagnetChannelImpl.STATE_JOINED);
                    }
                }
                mState = STATE_STARTED;

                if (mMgrListener != null) {
                    mMgrListener.onStarted(mName, reason);
                }
                break;
            }

            case Event.MGR_STOPPED:
                mConnectivity.releaseWakeLock();

                if (STATE_REQ_START == mState) {
                    // As for 3002: stop skips the agent release, which follows once below.
                    mState = STATE_INIT;
                    // onError is delivered before stop, because stop clears mMgrListener.
                    if (mMgrListener != null)
                        mMgrListener.onError(IMagnetManagerListener.ERROR_START_FAIL);

                    stop();
                    mAgent.MagnetRelease();
                    break;
                }

                mState = STATE_STOPPED;
                // Channel marking and onNetworkDisconnected happen only while a manager listener
                // is set; after stop the event only sets STATE_STOPPED.
                if (mMgrListener != null) {
                    for (IMagnetChannel i : mChannelList) {
                        ((MagnetChannelImpl) i).setState(MagnetChannelImpl.STATE_STOPPED);
                    }

                    mIp = null;
                    mMgrListener.onNetworkDisconnected();
                }
                break;

            case Event.MGR_ERROR_UNEXPECTED_STOP:
                // STATE_INIT is set first so that stop skips the agent shutdown and the single
                // release below follows.
                mState = STATE_INIT;
                if (mMgrListener != null) {
                    mMgrListener.onError(IMagnetManagerListener.ERROR_UNEXPECTED_STOP);
                }

                stop();
                mAgent.MagnetRelease();
                break;

            case Event.MGR_ERROR_CORE_CREATE_FAILED:
                // Handled like an unexpected stop, but reported to the caller as a start failure.
                mState = STATE_INIT;
                if (mMgrListener != null) {
                    mMgrListener.onError(IMagnetManagerListener.ERROR_START_FAIL);
                }

                stop();
                mAgent.MagnetRelease();
                break;

            case Event.CHANNEL_ERROR_INTERNAL: {
                // For this event msg.obj is the channel name itself; for the events below it is an
                // IChannelEvent.
                channelName = (String)msg.obj;
                Log.d(TAG, TAGClass + "handleMessages " + channelName);
                MagnetChannelImpl channel = (MagnetChannelImpl)getJoinedChannel(channelName);
                if (channel != null) {
                    channel.relayEvent(msg.what, msg.obj);
                }
                break;
            }

            case Event.NODE_JOINED:
            case Event.NODE_LEFT:
            case Event.DATA_RECEIVED:
            case Event.FILE_NOTIFIED:
            case Event.FILE_CHUNK_RECEIVED:
            case Event.FILE_RECEIVED:
            case Event.FILE_CHUNK_SENT:
            case Event.FILE_SENT:
            case Event.FILE_ERROR_INTERNAL: {
                channelName = ((IChannelEvent)msg.obj).getChannelName();
                Log.d(TAG, TAGClass + "handleMessages " + channelName);

                // Track the nodes seen on the public channel
                if (channelName.equals(PUBLIC_CHANNEL)) {
                    String nodeName = "";
                    if (Event.NODE_JOINED == msg.what) {
                        nodeName = ((ChannelEvent)msg.obj).nodeName;
                        if (!mPublicNodeList.contains(nodeName)) {
                            mPublicNodeList.add(nodeName);
                        }
                    }
                    else if (Event.NODE_LEFT == msg.what) {
                        nodeName = ((ChannelEvent)msg.obj).nodeName;
                        mPublicNodeList.remove(nodeName);
                    }
                }

                // Events for channels not in the list are dropped.
                MagnetChannelImpl channel = (MagnetChannelImpl)getJoinedChannel(channelName);
                if (channel != null) {
                    channel.relayEvent(msg.what, msg.obj);
                }
                break;
            }

            // Connectivity change posted by mConnectivityListener
            case Event.NETWORK_CHANGED:
                if (mNetworkListener == null)
                    break;

                // arg1 carries the interface type and arg2 the status, as posted by
                // mConnectivityListener.
                if (msg.arg2 == IConnectivityListener.NET_STATE_CONNECTED) {
                    mNetworkListener.onConnected(msg.arg1);
                } else {
                    mNetworkListener.onDisconnected(msg.arg1);
                }
                break;

            default:
                break;
        }
    }

    private boolean isContext(Context context) {
        if (mContext.equals(context)) {
            return true;
        }
        return false;
    }

    private IConnectivityListener mConnectivityListener = new IConnectivityListener() {
        @Override
        public void onChangedConnectivity(int interfaceType, int status) {
            // Network-listener notices are posted through the handler, so they run on the event
            // looper rather than on the thread ConnectivityUtils calls from.
            if (mNetworkListener != null && mHandler != null) {
                final Message msg = mHandler.obtainMessage(Event.NETWORK_CHANGED, interfaceType, status);
                mHandler.sendMessage(msg);
            }

            // Only changes on the interface in use reach the agent; with mInterfaceType at -1 none
            // are forwarded.
            if (mInterfaceType != interfaceType) {
                return;
            }

            Log.d(TAG, TAGClass + "onChangedConnectivity : interface[" + mConnectivity.getInterfaceName(interfaceType) + "] status[" + status + "]");
            mAgent.setConnectivityState(status);
        }
    };

    /**
     * Callbacks are delivered from handleMessages on the event looper, each with the interface
     * type that changed.
     */
    public interface INetworkListener {
        void onConnected(int interfaceType);
        void onDisconnected(int interfaceType);
    }
}

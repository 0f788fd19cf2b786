/*
 * Bridges a single mesh-messaging core to app-level listeners and named channel objects. Core
 * callbacks arrive on the mesh receiver, are re-posted to one Handler, and are then fanned out to
 * every registered MagnetChannelCallback. Core commands such as create, destroy, accept, reject
 * and cancel are also posted to that Handler, so calls in both directions are serialised on one
 * thread. The manager keeps a map of channel objects by name, a count of peers on the public
 * channel, a connectivity flag and a temporary folder for incoming files. createCore must run
 * before the connectivity flag is true, and onDestroy removes the folder.
 */
package com.samsung.magnet.channel;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.magnet.MeshMessaging;
import com.samsung.magnet.constants.ServiceConstants;
import com.samsung.magnet.utils.MagnetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagnetChannelManagerImpl implements MagnetChannelManager {

    private static final String TAG = "MagnetChannelManager";

    /**
     * Listeners in registration order; a callback added twice is notified twice, and remove drops
     * only its first occurrence.
     */
    private final List<MagnetChannelCallback> mCallBacks = new ArrayList<>();
    /**
     * Holds at most one channel object per name; joinChannel returns the stored one for a name it
     * already has.
     */
    private final Map<String, MagnetChannel> mChannels = new HashMap<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager. Every
     * posted runnable below runs there one at a time.
     */
    private final Handler mHandler = new Handler();

    /**
     * Static, so every manager instance shares this core; destroying it through one manager
     * affects all of them.
     */
    private static MeshMessaging mMeshMessaging = new MeshMessaging();

    /**
     * Net number of joins minus parts seen on the public channel. It drives the PEERS and NO_PEERS
     * events and is reset to zero by destroyCore.
     */
    private int nodeCount = 0;

    private static final String TMP_DIR = ".magnet_tmp_dir";

    /**
     * True once createCore's posted task has run, and false as soon as destroyCore is called. New
     * channel objects copy its value at creation, and it gates the LISTENING notification.
     */
    private boolean mConnectivity;

    /**
     * Incoming-file folder whose path is handed to the core once, in the constructor.
     */
    private File mTmpDirectory;

    private final Context mAppContext;

    //Method must be called within the handler
    protected void notifyData(String fromNode, String fromChannel, String type, byte[][] payload) {
        // Delivered in registration order on the handler thread, because every caller reaches here
        // through a posted runnable.
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onDataReceived(fromNode, fromChannel, type, payload);
        }
    }

    protected void notifyFile(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, String type, long fileSize, String coreTransactionId) {
        Log.d(TAG, "File notification received: " + fromNode + " " + fromChannel + " " + exchangeId);
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onFileNotified(fromNode, fromChannel, originalName, hash, exchangeId, type, fileSize, coreTransactionId);
        }
    }

    protected void notifyFileChunk(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, String type, long fileSize, long offset) {
        Log.d(TAG, "File chunk received: " + fromNode + " " + fromChannel + " " + exchangeId);
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onChunkReceived(fromNode, fromChannel, originalName, hash, exchangeId, type, fileSize, offset);
        }
    }

    protected void notifyFileReceived(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, String type, String pathToFile, long fileSize) {
        Log.d(TAG, "File completed received: " + fromNode + " " + fromChannel + " " + exchangeId);
        for (MagnetChannelCallback cb : mCallBacks) {
            // The listener signature takes fileSize before the path, the reverse of this method's
            // parameter order, so the two are swapped here.
            cb.onFileReceived(fromNode, fromChannel, originalName, hash, exchangeId, type, fileSize, pathToFile);
        }
    }

    protected void notifyFileFailed(String fromNode, String fromChannel, String originalName, String hash, String exchangeId, int reason) {
        Log.d(TAG, "File failed received n: " + fromNode + " ch: " + fromChannel + " eId: " + exchangeId + " oN: " + originalName + " h: " + hash + " r: " + reason);
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onFileFailed(fromNode, fromChannel, originalName, hash, exchangeId, reason);
        }
    }

    protected void notifyEvent(String nodename, ServiceConstants.ServiceEvent e, String channel) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onEventReceived(nodename, e, channel);
        }
    }

    protected void notifyConnectedNodes(int transactionId, String fromChannel, String[] nodes) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onConnectedNodes(transactionId, fromChannel, nodes);
        }
    }

    public void notifyShareFileReturn(int transactionId, String fromChannel, int ret) {
        for (MagnetChannelCallback cb : mCallBacks) {
            cb.onShareFileReturn(transactionId, fromChannel, ret);
        }
    }




    /**
     * Each forwarding callback wraps its arguments in a runnable for mHandler. The notify methods,
     * nodeCount and mChannels are therefore only touched on the handler thread, never on whatever
     * thread the core calls from.
     */
    private final MeshMessaging.MeshMessageReceiver mMeshReceiver = new MeshMessaging.MeshMessageReceiver() {

        @Override
        public void onDataReceived(final String fromNode, final String fromChannel, final String type, final byte[][] payload) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyData(fromNode, fromChannel, type, payload);
                }
            });
        }

        @Override public void onFileNotified(final String fromNode, final String fromChannel, final String originalName,
                                             final String hash, final String exchangeId, final String type,
                                             final long fileSize, final String coreTransactionId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFile(fromNode, fromChannel, originalName, hash, exchangeId, type, fileSize, coreTransactionId);
                }
            });
        }

        @Override public void onChunkReceived(final String fromNode, final String fromChannel, final String originalName,
                                              final String hash, final String exchangeId, final String type,
                                              final long fileSize, final long offset) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFileChunk(fromNode, fromChannel, originalName, hash, exchangeId, type, fileSize, offset);
                }
            });
        }

        @Override public void onFileReceived(final String fromNode, final String fromChannel, final String originalName,
                                             final String hash, final String exchangeId, final String type,
                                             final long fileSize, final String tmpPath) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFileReceived(fromNode, fromChannel, originalName, hash, exchangeId, type, tmpPath, fileSize);
                }
            });
        }

        @Override public void onFileFailed(final String fromNode, final String fromChannel, final String originalName,
                                           final String hash, final String exchangeId, final int reason) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFileFailed(fromNode, fromChannel, originalName, hash, exchangeId, reason);
                }
            });
        }

        @Override public void onError(String errorMessage) {

        }

        @Override
        public void onEventReceived(String fromNode, MeshMessaging.NodeEvent e) {
            // The parameter is copied into a final local so the anonymous runnable can capture it.
            final MeshMessaging.NodeEvent ev = e;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // LISTENING makes sure the public channel is joined. APPEARED and DISAPPEARED
                    // are only logged and reach no listener.
                    if(ev.equals(MeshMessaging.NodeEvent.LISTENING)) {
                        Log.d(TAG, "LISTENING event received from core");
                        // Safe to repeat on every LISTENING event, because joinChannel returns the
                        // existing object for a name it already holds.
                        joinChannel(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                        // Listeners hear LISTENING only while createCore's flag is set, that is,
                        // after createCore and before destroyCore.
                        if(mConnectivity)
                            notifyEvent(mMeshMessaging.getName(), ServiceConstants.ServiceEvent.LISTENING, ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                    } else if(ev.equals(MeshMessaging.NodeEvent.APPEARED)) {
                        Log.d(TAG, "APPEARED event received from core");
                    } else if(ev.equals(MeshMessaging.NodeEvent.DISAPPEARED)) {
                        Log.d(TAG, "DISAPPEARED event received from core");
                    }
                }
            });

        }

        @Override public void onNodeJoined(final String fromNode, final String fromChannel) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Node "+fromNode+" JOIN at channel "+fromChannel);
                    if(fromChannel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                        // PEERS fires only on the step from zero to one. For example, joins by A
                        // and B give PEERS, then counts 1 and 2. Later parts by A and B drop the
                        // count to 1 and then 0, and only the last one sends NO_PEERS.
                        if(nodeCount == 0) {
                            notifyEvent(mMeshMessaging.getName(), ServiceConstants.ServiceEvent.PEERS, ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                        }
                        nodeCount++;
                    }
                    // JOIN is sent for every channel, after any PEERS event for the public
                    // channel.
                    notifyEvent(fromNode, ServiceConstants.ServiceEvent.JOIN, fromChannel);
                }
            });
        }

        @Override public void onNodeParted(final String fromNode, final String fromChannel) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Node "+fromNode+" LEAVE at channel "+fromChannel);
                    // LEAVE is always sent before the count changes, so listeners see LEAVE ahead
                    // of NO_PEERS.
                    notifyEvent(fromNode, ServiceConstants.ServiceEvent.LEAVE, fromChannel);
                    if(fromChannel.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                        nodeCount--;
                        if(nodeCount == 0) {
                            notifyEvent(mMeshMessaging.getName(), ServiceConstants.ServiceEvent.NO_PEERS, ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                        }
                    }
                }
            });
        }

        @Override
        public void onConnectedNodes(final int transactionId, final String fromChannel, final String[] nodes) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onConnectedNodes from "+fromChannel);
                    notifyConnectedNodes(transactionId, fromChannel, nodes);
                }
            });
        }

        @Override
        public void onClosestPeerUpdated(final String fromNode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onClosestPeerUpdated from "+fromNode);
                    // Closest-peer changes are reported against the public channel, with the peer
                    // as the node name.
                    notifyEvent(fromNode, ServiceConstants.ServiceEvent.CLOSEST_PEER_UPDATED, ServiceConstants.PUBLIC_MAGNET_CHANNEL);
                }
            });
        }
    };

    public MagnetChannelManagerImpl(Context mContext) {
        Log.i(TAG, "Called constructor");
        mAppContext = mContext;
        // The folder is created and emptied on the constructing thread, so its path already exists
        // when the posted setup hands it to the core.
        mTmpDirectory = createTmpFolder();
        // Registering the folder and receiver through the handler keeps every core call on the
        // handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.setIncomingTempFolder(mTmpDirectory.getAbsolutePath());
                mMeshMessaging.setMeshMessageReceiver(mMeshReceiver);
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Called onDestroy");
        // A null token removes all pending runnables, so queued notifications and commands posted
        // earlier are dropped rather than run after teardown.
        mHandler.removeCallbacksAndMessages(null);
        mMeshMessaging.onDestroy();
        deleteIncomingTmpFolder();
    }

    @Override
    public void addMagnetChannelCallback(MagnetChannelCallback cb) {
        mCallBacks.add(cb);
    }

    @Override
    public void removeMagnetChannelCallback(MagnetChannelCallback cb) {
        mCallBacks.remove(cb);
    }

    private File createTmpFolder() {
        // getExternalFilesDir returns null when external storage is unavailable; app-internal
        // storage is used instead.
        File baseDir = mAppContext.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = mAppContext.getFilesDir();
        }
        String magnetTmpDir = baseDir.getAbsolutePath() + File.separator + TMP_DIR;

        File tmpFolder = new File(magnetTmpDir);
        // Clears files left over from an earlier run, or creates the folder and any missing
        // parents on first use.
        if (tmpFolder.exists()) {
            MagnetUtils.deleteAllContentsInDirectory(tmpFolder);
        } else {
            tmpFolder.mkdirs();
        }
        return tmpFolder;
    }

    private void deleteIncomingTmpFiles() {
        MagnetUtils.deleteAllContentsInDirectory(mTmpDirectory);
    }

    private void deleteIncomingTmpFolder() {
        MagnetUtils.deleteAll(mTmpDirectory);

    }

    @Override
    public void createCore() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "createCore()");
                mMeshMessaging.onCreate();
                // Set inside the posted task, so the flag turns true only after the core's
                // onCreate has returned.
                mConnectivity = true;
            }
        });
    }

    @Override
    public void destroyCore() {
        // These resets happen at once on the calling thread, before the posted teardown runs.
        // Channels joined in the meantime already see connectivity as false.
        nodeCount = 0;
        mConnectivity = false;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "destroyCore()");
                mMeshMessaging.onDestroy();
                try {
                    // This blocks the handler thread for one second, so every other posted
                    // notification or command waits behind it.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only the folder's contents are removed. The folder path was registered once in
                // the constructor, so keeping the folder lets a later createCore reuse it.
                deleteIncomingTmpFiles();
            }
        });
    }

    @Override
    public void acceptFile(final String coreTransactionId) {
        Log.d(TAG, "File accepted "+coreTransactionId);
        // Posted like every other core command, so the core is only driven from the handler
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.acceptFile(coreTransactionId);
            }
        });

    }

    @Override
    public void rejectFile(final String coreTransactionId) {
        Log.d(TAG, "File rejected "+coreTransactionId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.rejectFile(coreTransactionId);
            }
        });
    }

    @Override
    public void cancelFile(final String exchangeId) {
        Log.d(TAG, "File canceled "+exchangeId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.cancelFile(exchangeId);
            }
        });
    }

    @Override
    public MagnetChannel joinChannel(String mChannel) {
        // A duplicate name returns the existing object without creating a new one, whatever the
        // current connectivity.
        if(mChannels.containsKey(mChannel))
            return mChannels.get(mChannel);
        // The new channel receives the current connectivity flag, the shared handler and this
        // manager.
        MagnetChannelImpl m = new MagnetChannelImpl(mMeshMessaging, mChannel, mConnectivity, mHandler, this);
        mChannels.put(mChannel, m);
        return m;
    }

    @Override
    public MagnetChannel getChannel(String mChannel) {
        return mChannels.get(mChannel);
    }

    @Override
    public void leaveChannel(final String mChannel) {

        // Removal happens on the handler thread, so a concurrent joinChannel posted earlier
        // completes first. An unknown name is a no-op.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mChannels.containsKey(mChannel)) {
                    mChannels.get(mChannel).leaveChannel();
                    mChannels.remove(mChannel);
                }
            }
        });
    }

    @Override
    public void rejoinChannels() {
        Log.d(TAG, "Rejoining all joined channels");
        /**
         * Recreate and store Magnet Channel Objects for all joined channels.
         */
        for(String mChannel : mChannels.keySet()) {
            // Each replacement object picks up the current mConnectivity, unlike the objects built
            // by earlier joins.
            MagnetChannel m = new MagnetChannelImpl(mMeshMessaging, mChannel, mConnectivity, mHandler, this);
            mChannels.put(mChannel, m);
        }
    }

    @Override
    public String getName() {
        // Delegates to the shared static core, so every manager instance reports the same name.
        return mMeshMessaging.getName();
    }
}

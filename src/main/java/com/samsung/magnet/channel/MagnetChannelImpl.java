/*
 * Represents one named mesh channel and forwards sends, file shares and node queries to
 * MeshMessaging by posting them to the given Handler, so they run on that handler's thread. File
 * share results and failures are reported back to the channel manager. The channel is joined at
 * construction unless it is the public channel or createChannel is false.
 */
package com.samsung.magnet.channel;

import android.os.Handler;
import android.util.Log;

import com.samsung.magnet.MeshMessaging;
import com.samsung.magnet.constants.ServiceConstants;

public class MagnetChannelImpl implements MagnetChannel {

    private static final String TAG = "MagnetChannelImpl";
    private final Handler mHandler;
    private final String mChannel;
    private final MeshMessaging mMeshMessaging;
    private MagnetChannelManagerImpl mChannelManager;

    public MagnetChannelImpl(final MeshMessaging meshMessaging, final String channel, boolean createChannel,
            Handler handler, MagnetChannelManagerImpl channelManager) {
        mMeshMessaging = meshMessaging;
        mChannel = channel;
        mHandler = handler;
        mChannelManager = channelManager;
        // The join is posted, so it may run after the constructor returns; the log below is
        // written even when no join is posted.
        if(!ServiceConstants.PUBLIC_MAGNET_CHANNEL.equals(channel) && createChannel) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    meshMessaging.joinChannel(channel);
                }
            });
        }
        Log.d(TAG, "Channel: " + channel + " joined");
    }

    @Override
    public void sendData(final String destination, final String type, final byte[][] payload) {
        if(mChannel != null && mMeshMessaging != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMeshMessaging.sendData(destination, mChannel, type, payload);
                }
            });
        }
    }

    @Override
    public void shareFile(final String destination, final String exchangeId, final String type, final String path, final int tId) {
        if(mChannel != null && mMeshMessaging != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Sharing file type:" + type + " path: " + path + " exchangeId "
                            + exchangeId);
                    int ret = mMeshMessaging.shareFile(destination, mChannel, type, path, exchangeId);
                    // The manager gets the caller's transaction id with shareFile's code, which is
                    // -1 when neither destination nor channel is set or exchangeId is null.
                    mChannelManager.notifyShareFileReturn(tId, mChannel, ret);
                }
            });
        } else {
            // Here the failure is reported at once on the calling thread, with empty name and hash
            // and reason -1.
            mChannelManager.notifyFileFailed(mMeshMessaging.getName(), mChannel, "", "", exchangeId, -1);
        }
    }

    @Override
    public void getActiveNodes(final int transactionId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMeshMessaging.getConnectedNodes(transactionId, mChannel);
            }
        });
    }

    @Override
    public void leaveChannel() {
        // Unlike the other operations, leaving is not posted and runs on the caller's thread.
        mMeshMessaging.leaveChannel(mChannel);
    }
}

/*
 * Stand-in for the native core library "magnet": its MeshMessaging face, as a Robolectric shadow
 * of MeshMessaging's native methods. The network itself is CoreNetwork.
 */
package magnet.stub;

import com.samsung.magnet.MeshMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = MeshMessaging.class, isInAndroidSdk = false)
public class ShadowMeshMessaging {

    @RealObject
    private MeshMessaging real;

    /** Calls MeshMessaging's private callbacks, as the native core does. */
    static final class MeshNode extends CoreNetwork.Node {
        MeshNode(Object core) {
            super(core);
        }

        @Override void listening() {
            ReflectionHelpers.setField(core, "nodename", name);
            call("onCoreListening");
        }

        @Override void appeared(CoreNetwork.Node peer) {
            call("onNodeAppeared", peer.name);
        }

        @Override void disappeared(CoreNetwork.Node peer) {
            call("onNodeDisappeared", peer.name);
        }

        @Override void joined(CoreNetwork.Node peer, String channel) {
            call("onNodeJoined", peer.name, channel);
        }

        @Override void parted(CoreNetwork.Node peer, String channel) {
            call("onNodeParted", peer.name, channel);
        }

        @Override void closestPeerUpdated(CoreNetwork.Node peer) {
            call("onClosestPeerUpdated", peer.name);
        }

        @Override void data(CoreNetwork.Node from, String channel, String type, byte[][] payload) {
            call("recvData", from.name, channel, type, payload);
        }

        @Override void fileNotified(CoreNetwork.Transfer t) {
            call("recvFileNotify", t.sender.name, t.channel, t.file.getName(), t.md5, t.exchangeId,
                    t.type, t.file.length(), t.coreTransactionId);
        }

        @Override void chunkReceived(CoreNetwork.Transfer t, long offset) {
            call("recvFileChunk", t.sender.name, t.channel, t.file.getName(), t.md5, t.exchangeId,
                    t.type, t.file.length(), offset);
        }

        @Override void chunkSent(CoreNetwork.Transfer t, long sent) {
        }

        @Override void fileReceived(CoreNetwork.Transfer t, String path) {
            call("recvFileComplete", t.sender.name, t.channel, t.file.getName(), t.md5, t.exchangeId,
                    t.type, t.file.length(), path);
        }

        @Override void fileSent(CoreNetwork.Transfer t) {
        }

        @Override void fileFailed(CoreNetwork.Transfer t, CoreNetwork.Node peer, int reason) {
            call("recvFileFailed", peer.name, t.channel, t.file.getName(), t.md5, t.exchangeId, reason);
        }

        @Override void connectedNodes(int transactionId, String channel, String[] nodes) {
            call("onConnectedNodes", transactionId, channel, nodes);
        }
    }

    private CoreNetwork.Node node() {
        return CoreNetwork.node(real, MeshNode::new);
    }

    @Implementation
    protected int launch() {
        CoreNetwork.start(node());
        return 0;
    }

    @Implementation
    protected int terminate() {
        CoreNetwork.stop(node(), false);
        return 0;
    }

    @Implementation
    protected int join_channel(String name) {
        return CoreNetwork.join(node(), name);
    }

    @Implementation
    protected int leave_channel(String name) {
        return CoreNetwork.leave(node(), name);
    }

    @Implementation
    protected int send_data(String to, String channel, String type, byte[][] payload) {
        return CoreNetwork.send(node(), to, channel, type, payload);
    }

    @Implementation
    protected int share_file(String to, String channel, String type, String path, String exchangeId) {
        return CoreNetwork.share(node(), to, channel, type, path, exchangeId) == null ? -1 : 0;
    }

    @Implementation
    protected void accept_file(String transactionId) {
        CoreNetwork.accept(node(), transactionId, null);
    }

    @Implementation
    protected void reject_file(String transactionId) {
        CoreNetwork.reject(node(), transactionId, null);
    }

    @Implementation
    protected void cancel_file(String exchangeId) {
        CoreNetwork.cancel(node(), exchangeId);
    }

    @Implementation
    protected int set_tmp_folder(String path) {
        node().tmpFolder = path;
        return 0;
    }

    @Implementation
    protected void get_connected_nodes(int transactionId, String channelName) {
        CoreNetwork.Node node = node();
        node.connectedNodes(transactionId, channelName, CoreNetwork.connectedNodes(node, channelName));
    }
}

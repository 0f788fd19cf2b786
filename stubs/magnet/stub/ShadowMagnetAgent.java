/*
 * Stand-in for the native core library "magnet": its MagnetAgent face, as a Robolectric shadow
 * of MagnetAgent's native methods. The network itself is CoreNetwork.
 */
package magnet.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.samsung.magnet.MagnetAgent", isInAndroidSdk = false)
public class ShadowMagnetAgent {

    /** setConnectivityState's values. */
    private static final int CONNECTED = 0;
    private static final int DISCONNECTED = 1;

    @RealObject
    private Object real;

    /** Calls MagnetAgent's callbacks, as the native core does. */
    static final class AgentNode extends CoreNetwork.Node {
        /** Stopped by setConnectivityState(1), to start again on 0. */
        boolean disconnected;

        AgentNode(Object core) {
            super(core);
        }

        @Override void listening() {
            call("onCoreListeningCB", name);
        }

        @Override void appeared(CoreNetwork.Node peer) {
        }

        @Override void disappeared(CoreNetwork.Node peer) {
        }

        @Override void joined(CoreNetwork.Node peer, String channel) {
            call("onJoinedEventCB", peer.name, channel);
        }

        @Override void parted(CoreNetwork.Node peer, String channel) {
            call("onLeaveEventCB", peer.name, channel);
        }

        @Override void closestPeerUpdated(CoreNetwork.Node peer) {
        }

        @Override void data(CoreNetwork.Node from, String channel, String type, byte[][] payload) {
            call("onDataReceivedCB", from.name, channel, type, payload);
        }

        @Override void fileNotified(CoreNetwork.Transfer t) {
            call("onFileNotifiedCB", t.sender.name, t.channel, t.file.getName(), t.md5, t.type,
                    t.exchangeId, t.file.length(), t.coreTransactionId);
        }

        @Override void chunkReceived(CoreNetwork.Transfer t, long offset) {
            call("onChunkReceivedCB", t.sender.name, t.channel, t.file.getName(), t.md5, t.type,
                    t.exchangeId, t.file.length(), offset);
        }

        @Override void chunkSent(CoreNetwork.Transfer t, long sent) {
            call("onChunkSentCB", t.receiver.name, t.channel, t.file.getName(), t.md5, t.type,
                    t.exchangeId, t.file.length(), sent, t.file.length());
        }

        @Override void fileReceived(CoreNetwork.Transfer t, String path) {
            call("onFileReceivedCB", t.sender.name, t.channel, t.file.getName(), t.md5, t.type,
                    t.exchangeId, t.file.length(), path);
        }

        @Override void fileSent(CoreNetwork.Transfer t) {
            call("onFileSentCB", t.receiver.name, t.channel, t.file.getName(), t.md5, t.type,
                    t.exchangeId, t.file.length());
        }

        @Override void fileFailed(CoreNetwork.Transfer t, CoreNetwork.Node peer, int reason) {
            call("onFileFailedCB", peer.name, t.channel, t.file.getName(), t.md5, t.exchangeId, reason);
        }

        @Override void connectedNodes(int transactionId, String channel, String[] nodes) {
        }
    }

    private AgentNode node() {
        return (AgentNode) CoreNetwork.node(real, AgentNode::new);
    }

    @Implementation
    protected int MagnetInit(String nickNameToDiscover) {
        node().tmpFolder = nickNameToDiscover;
        return 0;
    }

    @Implementation
    protected boolean MagnetRelease() {
        CoreNetwork.stop(node(), false);
        return true;
    }

    @Implementation
    protected void setUsingInterface(String ifname, String ipaddress, String netmask) {
        node().ip = ipaddress;
    }

    @Implementation
    protected void setConnectivityState(int state) {
        AgentNode node = node();
        if (state == DISCONNECTED && CoreNetwork.isStarted(node)) {
            node.disconnected = true;
            CoreNetwork.stop(node, true);
            node.call("onCoreStoppedCB");
        } else if (state == CONNECTED && node.disconnected) {
            node.disconnected = false;
            CoreNetwork.start(node);
        }
    }

    @Implementation
    protected boolean MagnetStart() {
        AgentNode node = node();
        node.disconnected = false;
        CoreNetwork.start(node);
        return true;
    }

    @Implementation
    protected boolean MagnetStop() {
        AgentNode node = node();
        node.disconnected = false;
        CoreNetwork.stop(node, false);
        return true;
    }

    @Implementation
    protected int joinChannel(String channelName, int channelRole) {
        return CoreNetwork.join(node(), channelName);
    }

    @Implementation
    protected int leaveChannelEx(String channelName) {
        return CoreNetwork.leave(node(), channelName);
    }

    @Implementation
    protected int sendData(String toNodeName, String channelName, String payloadType, byte[][] payload) {
        return CoreNetwork.send(node(), toNodeName, channelName, payloadType, payload);
    }

    @Implementation
    protected String shareFile(String destNodeName, String channelName, String fileType, String filePath,
            long timeout) {
        return CoreNetwork.share(node(), destNodeName, channelName, fileType, filePath, null);
    }

    @Implementation
    protected boolean acceptFile(String channelName, String exchangeID, long chunkWaitTime,
            int chunkRetryCount, long downloadSize) {
        return CoreNetwork.accept(node(), null, exchangeID);
    }

    @Implementation
    protected boolean rejectFile(String channelName, String exchangeID) {
        return CoreNetwork.reject(node(), null, exchangeID);
    }

    @Implementation
    protected boolean cancelFile(String channelName, String exchangeID) {
        return CoreNetwork.cancel(node(), exchangeID);
    }

    @Implementation
    protected String getNodeIpAddress(String nodeName, String channelName) {
        return CoreNetwork.ipOf(nodeName);
    }

    @Implementation
    protected void setLivenessTimeout(long seconds) {
        node().livenessTimeout = seconds;
    }

    @Implementation
    protected int getDiscoveryPortNumber() {
        return 0;
    }

    @Implementation
    protected String getDiscoveryIP() {
        return node().ip;
    }
}

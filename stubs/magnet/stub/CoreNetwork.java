/*
 * Stand-in for the native core library "magnet", which can't be had here: one in-process mesh
 * network that every started core of this JVM joins, written from the Java callers alone.
 * ShadowMeshMessaging and ShadowMagnetAgent are its two faces.
 */
package magnet.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

/**
 * The network. Every call takes the class lock, and callbacks run on the calling thread: the
 * Java side only posts them to its handlers.
 */
public final class CoreNetwork {

    static final String PUBLIC_CHANNEL = "Magnet";
    public static final int CHUNK_SIZE = 4096;
    /** Core file failure reasons: rejected by the receiver, canceled by the sender. */
    static final int REASON_REJECTED = 5011;
    static final int REASON_CANCELED = 5012;

    private static final Map<Object, Node> nodes = new IdentityHashMap<Object, Node>();
    /** Started nodes, oldest first. */
    private static final List<Node> started = new ArrayList<Node>();
    private static final Map<String, Transfer> transfers = new LinkedHashMap<String, Transfer>();
    private static int counter = 0;
    private static Object application;

    private CoreNetwork() {
    }

    /** One core: a MeshMessaging or a MagnetAgent object. */
    abstract static class Node {
        final Object core;
        String name;
        String ip = "";
        String tmpFolder;
        long livenessTimeout;
        final Set<String> channels = new LinkedHashSet<String>();
        Node closestPeer;

        Node(Object core) {
            this.core = core;
        }

        void call(String method, Object... args) {
            for (Method m : core.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(core, args);
                        return;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(method, e);
                    }
                }
            }
            throw new IllegalStateException("no callback " + method);
        }

        abstract void listening();
        abstract void appeared(Node peer);
        abstract void disappeared(Node peer);
        abstract void joined(Node peer, String channel);
        abstract void parted(Node peer, String channel);
        abstract void closestPeerUpdated(Node peer);
        abstract void data(Node from, String channel, String type, byte[][] payload);
        abstract void fileNotified(Transfer t);
        abstract void chunkReceived(Transfer t, long offset);
        abstract void chunkSent(Transfer t, long sent);
        abstract void fileReceived(Transfer t, String path);
        abstract void fileSent(Transfer t);
        abstract void fileFailed(Transfer t, Node peer, int reason);
        abstract void connectedNodes(int transactionId, String channel, String[] nodes);
    }

    /** One file offered by a sender to one receiver. */
    static final class Transfer {
        Node sender;
        Node receiver;
        String channel;
        String type;
        File file;
        String exchangeId;
        String coreTransactionId;
        String md5;
    }

    interface Factory {
        Node create(Object core);
    }

    static synchronized Node node(Object core, Factory factory) {
        // Robolectric makes a new Application for each test: the network starts empty there.
        if (RuntimeEnvironment.getApplication() != application) {
            reset();
            application = RuntimeEnvironment.getApplication();
        }
        Node node = nodes.get(core);
        if (node == null) {
            node = factory.create(core);
            node.name = "node-" + (++counter);
            nodes.put(core, node);
        }
        return node;
    }

    static synchronized boolean isStarted(Node node) {
        return started.contains(node);
    }

    static synchronized String newId(String prefix) {
        return prefix + "-" + (++counter);
    }

    /** The core starts listening and is seen on every channel it holds, "Magnet" first. */
    static synchronized void start(Node node) {
        if (started.contains(node)) {
            return;
        }
        started.add(node);
        node.listening();
        node.channels.remove(PUBLIC_CHANNEL);
        List<String> held = new ArrayList<String>(node.channels);
        node.channels.clear();
        join(node, PUBLIC_CHANNEL);
        for (String channel : held) {
            join(node, channel);
        }
        updateClosestPeers();
    }

    /** The core leaves the network; keepChannels keeps its channels for a later start. */
    static synchronized void stop(Node node, boolean keepChannels) {
        if (!started.remove(node)) {
            return;
        }
        for (Node peer : started) {
            for (String channel : node.channels) {
                if (peer.channels.contains(channel)) {
                    peer.parted(node, channel);
                }
            }
            peer.disappeared(node);
        }
        if (!keepChannels) {
            node.channels.clear();
        }
        node.closestPeer = null;
        transfers.values().removeIf(t -> t.sender == node || t.receiver == node);
        updateClosestPeers();
    }

    static synchronized int join(Node node, String channel) {
        if (channel == null || !node.channels.add(channel) || !started.contains(node)) {
            return 0;
        }
        for (Node peer : members(channel, node)) {
            if (PUBLIC_CHANNEL.equals(channel)) {
                peer.appeared(node);
                node.appeared(peer);
            }
            peer.joined(node, channel);
            node.joined(peer, channel);
        }
        return 0;
    }

    static synchronized int leave(Node node, String channel) {
        if (node.channels.remove(channel) && started.contains(node)) {
            for (Node peer : members(channel, node)) {
                peer.parted(node, channel);
            }
        }
        return 0;
    }

    /** Started members of the channel other than the given node. */
    private static List<Node> members(String channel, Node except) {
        List<Node> list = new ArrayList<Node>();
        for (Node peer : started) {
            if (peer != except && peer.channels.contains(channel)) {
                list.add(peer);
            }
        }
        return list;
    }

    private static Node find(String name) {
        for (Node peer : started) {
            if (peer.name.equals(name)) {
                return peer;
            }
        }
        return null;
    }

    /** The nearest peer is the one that has been there longest. */
    private static void updateClosestPeers() {
        for (Node node : started) {
            Node closest = null;
            for (Node peer : started) {
                if (peer != node) {
                    closest = peer;
                    break;
                }
            }
            if (closest != null && closest != node.closestPeer) {
                node.closestPeer = closest;
                node.closestPeerUpdated(closest);
            }
        }
    }

    static synchronized String[] connectedNodes(Node node, String channel) {
        List<String> names = new ArrayList<String>();
        for (Node peer : members(channel, node)) {
            names.add(peer.name);
        }
        return names.toArray(new String[0]);
    }

    static synchronized String ipOf(String name) {
        Node peer = find(name);
        return peer == null ? "" : peer.ip;
    }

    /** Delivers to one node of the channel, or with to null to all its other members. */
    static synchronized int send(Node from, String to, String channel, String type, byte[][] payload) {
        if (!started.contains(from)) {
            return -1;
        }
        List<Node> targets = targets(from, to, channel);
        if (targets == null) {
            return -1;
        }
        for (Node peer : targets) {
            byte[][] copy = new byte[payload.length][];
            for (int i = 0; i < payload.length; i++) {
                copy[i] = payload[i] == null ? null : payload[i].clone();
            }
            peer.data(from, channel, type, copy);
        }
        return 0;
    }

    /** Null when the named node is not a started member of the channel. */
    private static List<Node> targets(Node from, String to, String channel) {
        if (to == null) {
            return members(channel, from);
        }
        Node peer = find(to);
        if (peer == null || peer == from || (channel != null && !peer.channels.contains(channel))) {
            return null;
        }
        List<Node> list = new ArrayList<Node>();
        list.add(peer);
        return list;
    }

    /** Offers the file; the receivers are told and the transfers wait for an answer. */
    static synchronized String share(Node from, String to, String channel, String type, String path,
            String exchangeId) {
        File file = path == null ? null : new File(path);
        if (!started.contains(from) || file == null || !file.isFile()) {
            return null;
        }
        List<Node> targets = targets(from, to, channel);
        if (targets == null) {
            return null;
        }
        if (exchangeId == null) {
            exchangeId = newId(from.name + "-file");
        }
        String md5 = md5(file);
        for (Node peer : targets) {
            Transfer t = new Transfer();
            t.sender = from;
            t.receiver = peer;
            t.channel = channel;
            t.type = type;
            t.file = file;
            t.exchangeId = exchangeId;
            t.coreTransactionId = newId("core-tr");
            t.md5 = md5;
            transfers.put(t.coreTransactionId, t);
            peer.fileNotified(t);
        }
        return exchangeId;
    }

    /** The receiver's transfer, by core transaction id or, with it null, by exchange id. */
    private static Transfer incoming(Node receiver, String coreTransactionId, String exchangeId) {
        for (Transfer t : transfers.values()) {
            if (t.receiver == receiver && (coreTransactionId != null
                    ? t.coreTransactionId.equals(coreTransactionId) : t.exchangeId.equals(exchangeId))) {
                return t;
            }
        }
        return null;
    }

    /** Copies the file in chunks into the receiver's temp folder. */
    static synchronized boolean accept(Node receiver, String coreTransactionId, String exchangeId) {
        Transfer t = incoming(receiver, coreTransactionId, exchangeId);
        if (t == null) {
            return false;
        }
        transfers.remove(t.coreTransactionId);
        File dir = new File(receiver.tmpFolder == null ? System.getProperty("java.io.tmpdir") : receiver.tmpFolder);
        dir.mkdirs();
        File copy = new File(dir, t.coreTransactionId + "_" + t.file.getName());
        byte[] chunk = new byte[CHUNK_SIZE];
        long offset = 0;
        try (InputStream in = new FileInputStream(t.file); FileOutputStream out = new FileOutputStream(copy)) {
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                t.receiver.chunkReceived(t, offset);
                offset += n;
                t.sender.chunkSent(t, offset);
            }
        } catch (IOException e) {
            t.receiver.fileFailed(t, t.sender, 5001);
            t.sender.fileFailed(t, t.receiver, 5001);
            return false;
        }
        t.receiver.fileReceived(t, copy.getAbsolutePath());
        t.sender.fileSent(t);
        return true;
    }

    static synchronized boolean reject(Node receiver, String coreTransactionId, String exchangeId) {
        Transfer t = incoming(receiver, coreTransactionId, exchangeId);
        if (t == null) {
            return false;
        }
        transfers.remove(t.coreTransactionId);
        t.sender.fileFailed(t, receiver, REASON_REJECTED);
        return true;
    }

    /** The sender cancels every transfer of the exchange that is still waiting. */
    static synchronized boolean cancel(Node sender, String exchangeId) {
        boolean found = false;
        for (Transfer t : new ArrayList<Transfer>(transfers.values())) {
            if (t.sender == sender && t.exchangeId.equals(exchangeId)) {
                transfers.remove(t.coreTransactionId);
                t.receiver.fileFailed(t, sender, REASON_CANCELED);
                found = true;
            }
        }
        return found;
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[CHUNK_SIZE];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The keep-alive timeout the named node's core was given. */
    public static synchronized long livenessTimeout(String name) {
        for (Node node : nodes.values()) {
            if (node.name.equals(name)) {
                return node.livenessTimeout;
            }
        }
        return -1;
    }

    private static void reset() {
        nodes.clear();
        started.clear();
        transfers.clear();
        counter = 0;
    }
}

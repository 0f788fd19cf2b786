/*
 * Test listener that implements every callback interface of both the MagnetManager API and the
 * MagnetAgent wrapper, and stores each call as an array of the callback name followed by its
 * arguments. Tests read argument i at index i + 1. Callbacks with the same name from the two APIs
 * land under one name: the wrapper's List payload is turned into byte[][], and the property
 * onResult is renamed "onProperty" so it is not confused with the other onResult overloads. await
 * and idle drive the main looper so that posted callbacks run before the counts are checked.
 */
package com.samsung.magnet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.samsung.magnet.wrapper.MagnetAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records every callback of the API's and the wrapper's listeners as its method name and
 * arguments, and waits for them on the main looper.
 */
public class Recorder implements IMagnetManagerListener, IMagnetChannelListener,
		MagnetManager.INetworkListener, MagnetAgent.MagnetServiceListener, MagnetAgent.ChannelListener,
		MagnetAgent.NodeListListener, MagnetAgent.ChannelListListener, MagnetAgent.PropertyListener {

	/**
	 * Kept in arrival order; last() and count() scan the whole list, so a test that awaits several
	 * of one callback uses cumulative counts.
	 */
	public final List<Object[]> events = new ArrayList<Object[]>();

	/**
	 * Synchronized so that callbacks arriving on another thread and the test thread's reads do not
	 * race on the list.
	 */
	private synchronized void add(String name, Object... args) {
		Object[] event = new Object[args.length + 1];
		event[0] = name;
		System.arraycopy(args, 0, event, 1, args.length);
		events.add(event);
	}

	public synchronized int count(String name) {
		int n = 0;
		for (Object[] e : events) {
			if (e[0].equals(name)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Searches backwards, so it returns the newest event of that name, or null if there is none.
	 */
	public synchronized Object[] last(String name) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i)[0].equals(name)) {
				return events.get(i);
			}
		}
		return null;
	}

	public synchronized List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Object[] e : events) {
			names.add((String) e[0]);
		}
		return names;
	}

	public synchronized void clear() {
		events.clear();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the callback has come times times; returns the last one. */
	public Object[] await(String name, int times) {
		// Up to 500 rounds of 10 ms each, about five seconds, before it fails with the names
		// recorded so far.
		for (int i = 0; i < 500; i++) {
			idle();
			// With times 2 and two events present it returns the second; if more have already
			// arrived it returns the newest, not the times-th.
			if (count(name) >= times) {
				return last(name);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is set again and polling goes on, so a later caller can still
				// see the interrupt.
				Thread.currentThread().interrupt();
			}
		}
		fail("no " + name + " in " + names());
		// Only there to satisfy the compiler, because fail throws.
		return null;
	}

	public Object[] await(String name) {
		return await(name, 1);
	}

	public void onStarted(String nodeName, int startReason) {
		add("onStarted", nodeName, startReason);
	}

	public void onNetworkDisconnected() {
		add("onNetworkDisconnected");
	}

	public void onError(int errorCode) {
		add("onError", errorCode);
	}

	public void onNodeJoined(String channelName, String nodeName) {
		add("onNodeJoined", channelName, nodeName);
	}

	public void onNodeLeft(String channelName, String nodeName) {
		add("onNodeLeft", channelName, nodeName);
	}

	public void onDataReceived(String channelName, String nodeName, String payloadType, byte[][] payload) {
		add("onDataReceived", channelName, nodeName, payloadType, payload);
	}

	public void onFileWillReceive(String channelName, String nodeName, String fileName, String hash,
			String fileType, String exchangeId, long fileSize) {
		add("onFileWillReceive", channelName, nodeName, fileName, hash, fileType, exchangeId, fileSize);
	}

	public void onFileChunkReceived(String channelName, String nodeName, String fileName, String hash,
			String fileType, String exchangeId, long offset, long fileSize) {
		add("onFileChunkReceived", channelName, nodeName, fileName, hash, fileType, exchangeId, offset, fileSize);
	}

	/** Also the wrapper's ChannelListener.onFileReceived, which has the same types. */
	public void onFileReceived(String channelName, String nodeName, String fileName, String hash,
			String fileType, String exchangeId, long fileSize, String tmpFilePath) {
		add("onFileReceived", channelName, nodeName, fileName, hash, fileType, exchangeId, fileSize, tmpFilePath);
	}

	public void onFileChunkSent(String channelName, String nodeName, String fileName, String hash,
			String fileType, String exchangeId, long fileSize, long offset, long chunkSize) {
		add("onFileChunkSent", channelName, nodeName, fileName, hash, fileType, exchangeId, fileSize, offset, chunkSize);
	}

	public void onFileSent(String channelName, String nodeName, String fileName, String hash,
			String fileType, String exchangeId) {
		add("onFileSent", channelName, nodeName, fileName, hash, fileType, exchangeId);
	}

	/** Also the wrapper's ChannelListener.onFileFailed, which has the same types. */
	public void onFileFailed(String channelName, String nodeName, String fileName, String hash,
			String exchangeId, int reason) {
		add("onFileFailed", channelName, nodeName, fileName, hash, exchangeId, reason);
	}

	public void onConnected(int interfaceType) {
		add("onConnected", interfaceType);
	}

	public void onDisconnected(int interfaceType) {
		add("onDisconnected", interfaceType);
	}

	public void onServiceTerminated() {
		add("onServiceTerminated");
	}

	public void onInvalidSdk() {
		add("onInvalidSdk");
	}

	public void onWifiConnectivity() {
		add("onWifiConnectivity");
	}

	public void onNoWifiConnectivity() {
		add("onNoWifiConnectivity");
	}

	public void onServiceNotFound() {
		add("onServiceNotFound");
	}

	public void onMagnetPeers() {
		add("onMagnetPeers");
	}

	public void onMagnetNoPeers() {
		add("onMagnetNoPeers");
	}

	public void onClosestPeerUpdated(String closestPeerId) {
		add("onClosestPeerUpdated", closestPeerId);
	}

	public void onJoinEvent(String channelId, String peerId) {
		add("onJoinEvent", channelId, peerId);
	}

	public void onLeaveEvent(String channelId, String peerId) {
		add("onLeaveEvent", channelId, peerId);
	}

	public void onDataReceived(String channelId, String senderId, String dataType, List<byte[]> data) {
		// Converted to byte[][] so that tests compare both APIs' data callbacks the same way.
		add("onDataReceived", channelId, senderId, dataType, data.toArray(new byte[0][]));
	}

	public void onFileNotified(String uniqueFileId, String senderId, String fileType, String fileName,
			String fullPath, String exchangeId, long dataLength, String fileStatus) {
		add("onFileNotified", uniqueFileId, senderId, fileType, fileName, fullPath, exchangeId, dataLength, fileStatus);
	}

	public void onChunkReceived(String uniqueFileId, String senderId, String fileType, String fileName,
			String fullPath, String exchangeId, long chunkIdx, long chunkLen) {
		add("onChunkReceived", uniqueFileId, senderId, fileType, fileName, fullPath, exchangeId, chunkIdx, chunkLen);
	}

	public void onFailure(int errorCode) {
		add("onFailure", errorCode);
	}

	public void onResult(String channelId, List<String> nodes) {
		add("onResult", channelId, nodes);
	}

	public void onResult(List<String> channels) {
		add("onResult", channels);
	}

	public void onResult(String nodename, String key, byte[] data) {
		// Stored as "onProperty" to keep it apart from the node-list and channel-list onResult
		// events.
		add("onProperty", nodename, key, data);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Object[] e : events) {
			s.append(Arrays.deepToString(e)).append('\n');
		}
		return s.toString();
	}
}

/*
 * Robolectric tests that run two MagnetManager instances, a and b, as two nodes in one JVM. setUp
 * marks Wi-Fi connected, and each manager gets its own ContextWrapper and temp directory.
 * startBoth and joinRoom put them in a known state, started or both joined to "room", before most
 * tests act. Every callback is caught by one Recorder per side, and await drives the main looper
 * until it arrives. A few tests reach into internals via ReflectionHelpers or read the CoreNetwork
 * stub's statics.
 */
package com.samsung.magnet;

import static com.samsung.magnet.MagnetManager.INTERFACE_TYPE_WIFI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import magnet.stub.CoreNetwork;

@RunWith(RobolectricTestRunner.class)
public class MagnetManagerTest {

	private Application app;
	private MagnetManager a;
	private MagnetManager b;
	private final Recorder ra = new Recorder();
	private final Recorder rb = new Recorder();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Wi-Fi must be connected before start(), which otherwise has no interface to use.
		Wifi.set(app, true);
		a = manager("a");
		b = manager("b");
	}

	private MagnetManager manager(String name) {
		// A fresh ContextWrapper per manager; the tests rely on a and b acting as separate nodes
		// with separate names.
		MagnetManager m = MagnetManager.getInstance(new ContextWrapper(app));
		// Setting the temp directory creates it, as startReportsNameAndIp checks with a nested
		// path.
		m.setTempDirectory(new File(app.getCacheDir(), name).getAbsolutePath());
		return m;
	}

	private void startBoth() {
		assertEquals(MagnetManager.ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
		assertEquals(MagnetManager.ERROR_NONE, b.start(INTERFACE_TYPE_WIFI, rb));
		// start() only returns whether the request was accepted; the node name exists once
		// onStarted has been recorded.
		ra.await("onStarted");
		rb.await("onStarted");
	}

	/** Both join "room"; a has heard b join. */
	private IMagnetChannel[] joinRoom() {
		startBoth();
		IMagnetChannel ca = a.joinChannel("room", ra);
		IMagnetChannel cb = b.joinChannel("room", rb);
		// Each side waits for the other's join, so both channels list the other node before the
		// caller sends anything.
		ra.await("onNodeJoined");
		rb.await("onNodeJoined");
		return new IMagnetChannel[] { ca, cb };
	}

	private File file(int size) throws Exception {
		File f = new File(app.getFilesDir(), "photo.jpg");
		byte[] content = new byte[size];
		for (int i = 0; i < size; i++) {
			// A repeating byte pattern rather than zeros, so a copy with misplaced chunks would
			// not compare equal.
			content[i] = (byte) (i * 7);
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	@Test
	public void availableInterfaceTypes() {
		assertEquals(Arrays.asList(INTERFACE_TYPE_WIFI), a.getAvailableInterfaceTypes());
		Wifi.set(app, false);
		// With Wi-Fi disconnected the list is empty rather than null.
		assertEquals(Collections.emptyList(), a.getAvailableInterfaceTypes());
	}

	@Test
	public void startReportsNameAndIp() {
		File tmp = new File(app.getCacheDir(), "made/here");
		a.setTempDirectory(tmp.getAbsolutePath());
		assertTrue(tmp.isDirectory());

		assertEquals(MagnetManager.ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
		Object[] started = ra.await("onStarted");
		// Recorded arrays hold the callback name at index 0, so started[2] is the second argument
		// of onStarted.
		assertEquals(IMagnetManagerListener.STARTED_BY_USER, started[2]);
		assertEquals(started[1], a.getName());
		assertEquals("198.51.100.1", a.getIp());
	}

	@Test
	public void startOnWifiDirect() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 13: the hidden network type of Wi-Fi Direct
		shadowOf(cm).setNetworkInfo(13, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				13, 0, true, NetworkInfo.State.CONNECTED));
		// Wi-Fi Direct is accepted only because a connected network of that type was registered
		// just above.
		assertEquals(MagnetManager.ERROR_NONE, a.start(MagnetManager.INTERFACE_TYPE_WIFIP2P, ra));
		Object[] started = ra.await("onStarted");
		assertEquals(started[1], a.getName());
		assertEquals("203.0.113.1", a.getIp());
		// an unknown interface type (-1, as after stop) has no address: ""
		assertEquals("", new ConnectivityUtils(app).getIp4Address(-1));
	}

	@Test
	public void startRefusesWrongStateInterfaceAndListener() {
		// A null listener is refused, and so is Wi-Fi Direct with no such network registered;
		// neither refusal counts as a start, so the third call succeeds.
		assertEquals(MagnetManager.ERROR_INVALID_PARAM, a.start(INTERFACE_TYPE_WIFI, null));
		assertEquals(MagnetManager.ERROR_INVALID_INTERFACE, a.start(MagnetManager.INTERFACE_TYPE_WIFIP2P, ra));
		assertEquals(MagnetManager.ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
		// pending start: no second start, no channel yet
		assertEquals(MagnetManager.ERROR_INVALID_STATE, a.start(INTERFACE_TYPE_WIFI, ra));
		// While the start is pending there is no node yet, so joining returns null and leaving an
		// unjoined channel is silently ignored.
		assertNull(a.joinChannel("room", ra));
		a.leaveChannel("room");
		ra.await("onStarted");
		assertEquals(MagnetManager.ERROR_INVALID_STATE, a.start(INTERFACE_TYPE_WIFI, ra));
		// Once started, a null listener or an empty channel name is still refused, while a valid
		// join succeeds.
		assertNull(a.joinChannel("room", null));
		assertNull(a.joinChannel("", ra));
		assertNotNull(a.joinChannel("room", ra));
	}

	@Test
	public void joinChannelSeesOtherNodes() {
		startBoth();
		IMagnetChannel ca = a.joinChannel("room", ra);
		// Joining a channel that is already joined returns the same channel object, not a new one.
		assertSame(ca, a.joinChannel("room", ra));
		b.joinChannel("room", rb);
		Object[] joined = ra.await("onNodeJoined");
		assertEquals(Arrays.asList(b.getName(), "room"), Arrays.asList(joined[1], joined[2]));
		assertEquals(Arrays.asList(b.getName()), ca.getJoinedNodeList());
		assertEquals(a.getName(), rb.await("onNodeJoined")[1]);

		// Joining the public channel after b started shows b already in its node list, without any
		// explicit join by b.
		IMagnetChannel pub = a.joinChannel(MagnetManager.PUBLIC_CHANNEL, new Recorder());
		assertEquals(Arrays.asList(b.getName()), pub.getJoinedNodeList());
	}

	@Test
	public void sendDataToANodeAndToAll() {
		IMagnetChannel[] room = joinRoom();
		byte[][] payload = { { 1, 2, 3 }, { 4 } };
		// sendData returns true once the send is accepted; delivery is checked through the
		// recorder.
		assertTrue(room[1].sendData(a.getName(), "text", payload));
		Object[] got = ra.await("onDataReceived");
		assertEquals(Arrays.asList(b.getName(), "room", "text"), Arrays.asList(got[1], got[2], got[3]));
		assertArrayEquals(payload, (byte[][]) got[4]);

		assertTrue(room[0].sendDataToAll("text", new byte[][] { { 9 } }));
		assertArrayEquals(new byte[][] { { 9 } }, (byte[][]) rb.await("onDataReceived")[4]);
	}

	@Test
	public void sendDataAndFileCheckNodeAndType() throws Exception {
		IMagnetChannel[] room = joinRoom();
		String path = file(10).getAbsolutePath();
		// An unknown node, a null node, an empty type and a null type are all refused
		// synchronously, and no callback reaches a.
		assertFalse(room[1].sendData("node-99", "text", new byte[][] { {} }));
		assertFalse(room[1].sendData(null, "text", new byte[][] { {} }));
		assertFalse(room[1].sendData(a.getName(), "", new byte[][] { {} }));
		assertFalse(room[1].sendDataToAll(null, new byte[][] { {} }));
		assertNull(room[1].sendFile("node-99", path, "photo", 0));
		// sendFile returns null rather than an exchange id when the node is unknown or the file
		// does not exist.
		assertNull(room[1].sendFile(a.getName(), path + ".missing", "photo", 0));
		assertEquals(0, ra.count("onDataReceived") + ra.count("onFileWillReceive"));
	}

	@Test
	public void sendFileIsAcceptedAndCopied() throws Exception {
		IMagnetChannel[] room = joinRoom();
		// One byte more than a chunk would already need two; CHUNK_SIZE + 100 bytes is sent as a
		// full chunk plus 100 bytes, hence the two chunk callbacks counted on each side.
		File f = file(CoreNetwork.CHUNK_SIZE + 100);
		String exchangeId = room[1].sendFile(a.getName(), f.getAbsolutePath(), "photo", 0);
		assertNotNull(exchangeId);

		Object[] will = ra.await("onFileWillReceive");
		assertEquals(Arrays.asList(b.getName(), "room", "photo.jpg"), Arrays.asList(will[1], will[2], will[3]));
		assertEquals(exchangeId, will[6]);
		assertEquals(f.length(), will[7]);
		// The transfer only starts after the receiver accepts; the zeros are passed through as the
		// remaining arguments.
		room[0].acceptFile(exchangeId, 0, 0, 0);

		Object[] received = ra.await("onFileReceived");
		assertEquals(2, ra.count("onFileChunkReceived"));
		// Index 8 is the eighth argument of onFileReceived, the path where the received copy was
		// written.
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File((String) received[8]).toPath()));
		assertEquals(2, rb.count("onFileChunkSent"));
		assertEquals(exchangeId, rb.await("onFileSent")[6]);
	}

	@Test
	public void rejectAndCancelFailTheOtherSide() throws Exception {
		IMagnetChannel[] room = joinRoom();
		String path = file(10).getAbsolutePath();
		String first = room[1].sendFile(a.getName(), path, "photo", 0);
		ra.await("onFileWillReceive");
		room[0].rejectFile(first);
		assertEquals(IMagnetChannelListener.ERROR_FILE_REJECTED, rb.await("onFileFailed")[6]);

		String second = room[1].sendFile(a.getName(), path, "photo", 0);
		// The count is cumulative, so the second notice is awaited with times 2.
		ra.await("onFileWillReceive", 2);
		// Here the sender cancels, and the receiver is told through onFileFailed with the canceled
		// reason.
		room[1].cancelFile(second);
		Object[] failed = ra.await("onFileFailed");
		assertEquals(second, failed[5]);
		assertEquals(IMagnetChannelListener.ERROR_FILE_CANCELED, failed[6]);
	}

	@Test
	public void nodeIpAddress() {
		IMagnetChannel[] room = joinRoom();
		assertEquals(b.getIp(), room[0].getNodeIpAddress(b.getName()));
		assertNull(room[0].getNodeIpAddress("node-99"));
		a.leaveChannel("room");
		// After a leaves the channel, it returns null even for a node it knew before.
		assertNull(room[0].getNodeIpAddress(b.getName()));
	}

	@Test
	public void leaveChannelIsHeardAndRefusesSends() {
		IMagnetChannel[] room = joinRoom();
		b.leaveChannel("room");
		Object[] left = ra.await("onNodeLeft");
		assertEquals(b.getName(), left[1]);
		// b's channel object refuses sends after b left the channel.
		assertFalse(room[1].sendDataToAll("text", new byte[][] { {} }));
		assertTrue(room[0].getJoinedNodeList().isEmpty());
	}

	@Test
	public void wifiLostAndBack() {
		// Network events are handled on the main looper, which is the looper that await idles.
		a.setHandleEventLooper(Looper.getMainLooper());
		// The same Recorder also receives onConnected and onDisconnected as the network listener.
		assertTrue(a.setNetworkListener(ra));
		IMagnetChannel[] room = joinRoom();

		Wifi.change(app, false);
		ra.await("onNetworkDisconnected");
		assertEquals(INTERFACE_TYPE_WIFI, ra.await("onDisconnected")[1]);
		assertFalse(room[0].sendDataToAll("text", new byte[][] { {} }));

		Wifi.change(app, true);
		// The restart after reconnection is the second onStarted, and its reason tells it apart
		// from a user start.
		Object[] restarted = ra.await("onStarted", 2);
		assertEquals(IMagnetManagerListener.STARTED_BY_RECONNECTION, restarted[2]);
		ra.await("onConnected");
		// After the restart a hears b join again, and the old channel object sends once more.
		ra.await("onNodeJoined", 2);
		assertTrue(room[0].sendData(b.getName(), "text", new byte[][] { { 5 } }));
		rb.await("onDataReceived");
	}

	@Test
	public void stopIsHeardAndStartWorksAgain() {
		joinRoom();
		String name = a.getName();
		a.stop();
		// stop() clears the name at once, and b hears a's old name leave.
		assertNull(a.getName());
		assertEquals(name, rb.await("onNodeLeft")[1]);

		assertEquals(MagnetManager.ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
		ra.await("onStarted", 2);
	}

	@Test
	public void coreErrorsReturnToInitialState() {
		startBoth();
		// mAgent is private, so the core's callbacks are invoked on it through reflection, as the
		// core would invoke them.
		Object agent = ReflectionHelpers.getField(a, "mAgent");
		ReflectionHelpers.callInstanceMethod(agent, "onServiceTerminatedCB");
		assertEquals(IMagnetManagerListener.ERROR_UNEXPECTED_STOP, ra.await("onError")[1]);
		assertEquals(MagnetManager.ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
		ra.await("onStarted", 2);

		// Core error 1003 is reported as ERROR_START_FAIL, and afterwards start() is accepted
		// again.
		ReflectionHelpers.callInstanceMethod(agent, "onNotifyServiceErrorCB",
				ReflectionHelpers.ClassParameter.from(int.class, 1003));
		assertEquals(IMagnetManagerListener.ERROR_START_FAIL, ra.await("onError", 2)[1]);
		assertEquals(MagnetManager.ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
	}

	@Test
	public void keepAliveTimeoutReachesTheCore() {
		startBoth();
		a.setNodeKeepAliveTimeout(30);
		// The timeout set on a is read back from the core stub under a's node name.
		assertEquals(30, CoreNetwork.livenessTimeout(a.getName()));
	}

	@Test
	public void unseenSenderIsAnnouncedBeforeDataOrFile() {
		Recorder r = new Recorder();
		// A channel built directly around a new MagnetAgent, so events can be relayed to it
		// without any network.
		MagnetChannelImpl channel = new MagnetChannelImpl(new MagnetAgent(), "room", r);
		channel.relayEvent(Event.DATA_RECEIVED, new DataEvent("room", "x", "text", new byte[][] { {} }));
		channel.relayEvent(Event.FILE_NOTIFIED, new FileEvent("room", "y", "f", "h", "t", "e", 1, 0, 0, -1, null));
		channel.relayEvent(Event.DATA_RECEIVED, new DataEvent("room", "x", "text", new byte[][] { {} }));
		// Trace: x is unseen, so its data is preceded by onNodeJoined; y's file notice likewise.
		// The second data from x is not, because x is now listed, which also gives the join order
		// x, y.
		assertEquals(Arrays.asList("onNodeJoined", "onDataReceived", "onNodeJoined", "onFileWillReceive",
				"onDataReceived"), r.names());
		assertEquals(Arrays.asList("x", "y"), channel.getJoinedNodeList());
	}

	@Test
	public void coreFileErrorsMapToApiErrors() {
		MagnetAgent agent = new MagnetAgent();
		// Pairs of core code and expected API code; 5002 and 5007 both map to 2004, and 5001 and 0
		// both map to 2000.
		int[][] map = { { 5002, 2004 }, { 5007, 2004 }, { 5003, 2003 }, { 5006, 2005 }, { 5011, 2001 },
				{ 5012, 2002 }, { 5001, 2000 }, { 0, 2000 } };
		for (int[] pair : map) {
			assertEquals(pair[1], agent.convtFileErrorReason(pair[0]));
		}
	}

	@Test
	public void wifiDirectMacSetsTheLocalBit() {
		ConnectivityUtils utils = new ConnectivityUtils(app);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		// For Wi-Fi Direct the second-lowest bit of the first octet is set: 0x00 becomes 0x02, and
		// 0xA4 becomes 0xA6, printed in lower case. The plain Wi-Fi address is returned unchanged.
		assertEquals("02:11:22:33:44:55", utils.getMacAddress(MagnetManager.INTERFACE_TYPE_WIFIP2P));
		assertEquals("00:11:22:33:44:55", utils.getMacAddress(INTERFACE_TYPE_WIFI));
		shadowOf(info).setMacAddress("A4:11:22:33:44:55");
		assertEquals("a6:11:22:33:44:55", utils.getMacAddress(MagnetManager.INTERFACE_TYPE_WIFIP2P));
	}
}

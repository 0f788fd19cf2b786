/*
 * Robolectric tests of MagnetService through its Messenger interface, with MagnetAgentImpl as the
 * client and a MagnetManager in the same JVM as a peer node. setUp gives each test a fresh static
 * MeshMessaging core, creates the service and registers its binder for the bind intent. tearDown
 * waits for the core's worker thread. bind(), startPeer() and room() build up the state step by
 * step, and the Recorders r (agent) and rp (peer) catch the callbacks. Some tests replace the
 * service messenger or send raw Messages to check the transaction IDs, timeouts and status
 * replies.
 */
package com.samsung.magnet.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.samsung.magnet.IMagnetChannel;
import com.samsung.magnet.IMagnetChannelListener;
import com.samsung.magnet.MagnetManager;
import com.samsung.magnet.MeshMessaging;
import com.samsung.magnet.R;
import com.samsung.magnet.Recorder;
import com.samsung.magnet.Wifi;
import com.samsung.magnet.channel.MagnetChannelManager;
import com.samsung.magnet.channel.MagnetChannelManagerImpl;
import com.samsung.magnet.constants.Messages;
import com.samsung.magnet.constants.ServiceConstants;
import com.samsung.magnet.service.properties.MagnetProperties;
import com.samsung.magnet.wrapper.MagnetAgentImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagnetServiceTest {

	private static final String ACTION = "com.samsung.magnet.service.MAGNETSERVICE";
	/**
	 * Two chunks, so tests check that multi-part payloads arrive whole and in order.
	 */
	private static final List<byte[]> PAYLOAD = Arrays.asList(new byte[] { 1, 2 }, new byte[] { 3 });

	private Application app;
	private MagnetService service;
	private Messenger serviceMessenger;
	private final MagnetAgentImpl agent = new MagnetAgentImpl();
	private final Recorder r = new Recorder();
	private final Recorder rp = new Recorder();
	private MagnetManager peer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Wifi.set(app, true);
		// The service's core is static: each test gets a new one, as a new process would, so a
		// node name is only known once this test's core listens.
		ReflectionHelpers.setStaticField(MagnetChannelManagerImpl.class, "mMeshMessaging", new MeshMessaging());
		// The host's part: Android creates the service for a bind with its action.
		service = Robolectric.buildService(MagnetService.class).create().get();
		Intent intent = new Intent(ACTION).setPackage(ServiceConstants.MAGNET_SERVICE_PACKAGE_NAME);
		// The service's binder wrapped as a Messenger, so tests can also send raw messages to the
		// service themselves.
		serviceMessenger = new Messenger(service.onBind(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MagnetService.class), serviceMessenger.getBinder());
	}

	/** The last core's launch, on MeshMessaging's worker thread, ends within its own test. */
	@After
	public void tearDown() throws InterruptedException {
		Thread worker = ReflectionHelpers.getStaticField(MeshMessaging.class, "worker");
		if (worker != null) {
			// Without this join, a launch still running on the worker could overlap the next test,
			// which installs a new static core.
			worker.join();
		}
	}

	private String coreName() {
		return ((MagnetChannelManager) ReflectionHelpers.getField(service, "mChannelManager")).getName();
	}

	/** Binds the agent and waits until it knows the core's node name. */
	private void bind(MagnetAgentImpl a, Recorder rec) {
		a.initService(app, rec);
		// Each connectivity notice may come before the core has a name, so it waits for one more
		// notice per round, up to 100, until the name is set.
		for (int i = 0; a.getLocalName() == null && i < 100; i++) {
			rec.await("onWifiConnectivity", i + 1);
		}
	}

	/** A second device in the same JVM: an app using MagnetManager. */
	private MagnetManager startPeer() {
		peer = MagnetManager.getInstance(new ContextWrapper(app) {
			// this device's Wi-Fi broadcasts don't reach the other device
			@Override
			public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
				// The peer shares this Application; dropping its receivers keeps this device's
				// Wi-Fi broadcasts from reaching the peer.
				return null;
			}

			@Override
			public void unregisterReceiver(BroadcastReceiver receiver) {
			}
		});
		peer.setTempDirectory(new File(app.getCacheDir(), "peer").getAbsolutePath());
		assertEquals(MagnetManager.ERROR_NONE, peer.start(MagnetManager.INTERFACE_TYPE_WIFI, rp));
		rp.await("onStarted");
		return peer;
	}

	/** The agent and the peer both in "room", each having heard the other. */
	private IMagnetChannel room() {
		bind(agent, r);
		agent.joinChannel("room", r);
		startPeer();
		IMagnetChannel channel = peer.joinChannel("room", rp);
		// The agent's join event and the peer's onNodeJoined are both awaited, so each side lists
		// the other before sends.
		r.await("onJoinEvent");
		rp.await("onNodeJoined");
		return channel;
	}

	private File file(String name, int size) throws Exception {
		File f = new File(app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	@Test
	public void startAcceptsTheAgentAndGivesTheNodeName() {
		bind(agent, r);
		assertNotNull(agent.getLocalName());
		assertEquals(coreName(), agent.getLocalName());
		assertEquals(0, r.count("onInvalidSdk") + r.count("onServiceNotFound"));
		// the manifest and resources that aapt built are the ones Robolectric reads
		assertEquals(ServiceConstants.MAGNET_SERVICE_PACKAGE_NAME, service.getPackageName());
		assertEquals("1.0", service.getText(R.string.magnet_version_name).toString());
	}

	@Test
	public void sdkCheckRefusesOtherVersions() {
		bind(agent, r);
		// Both 5 and 0 are refused, and each refusal gives its own onInvalidSdk.
		for (int sdk : new int[] { 5, 0 }) {
			Message verify = Message.obtain(null, Messages.SERVICE_VERIFY_SDK);
			verify.getData().putInt("sdk_version", sdk);
			// The replies go to the agent's own messenger, as if the agent had sent the check.
			verify.replyTo = ReflectionHelpers.getField(agent, "mMessenger");
			try {
				serviceMessenger.send(verify);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		r.await("onInvalidSdk", 2);
		// the binding was released by the first refusal
		assertFalse(agent.releaseService());
	}

	@Test
	public void bindFailureGivesServiceNotFound() {
		// Binding for this action now fails, which the agent reports as onServiceNotFound.
		shadowOf(app).declareActionUnbindable(ACTION);
		agent.initService(app, r);
		r.await("onServiceNotFound");
	}

	@Test
	public void releaseServiceOnce() {
		bind(agent, r);
		assertTrue(agent.releaseService());
		assertFalse(agent.releaseService());
	}

	@Test
	public void wifiLostAndBack() {
		bind(agent, r);
		startPeer();
		r.await("onMagnetPeers");

		Wifi.change(app, false);
		r.await("onNoWifiConnectivity");
		// A null node means the whole channel; with Wi-Fi down the service answers that the core
		// is not initialised.
		agent.sendData(null, "Magnet", "text", PAYLOAD, r);
		assertEquals(ServiceConstants.REASON_MAGNET_CORE_NOT_INIT, r.await("onFailure")[1]);

		Wifi.change(app, true);
		// The second peer notice shows the core came back, and the agent's name still matches the
		// running core.
		r.await("onMagnetPeers", 2);
		assertEquals(coreName(), agent.getLocalName());
	}

	@Test
	public void publicChannelPeersComeAndGo() {
		bind(agent, r);
		agent.registerPublicChannelListener(r);
		startPeer();
		r.await("onMagnetPeers");
		// The registered public channel listener hears the peer join the public channel as soon as
		// the peer starts.
		assertEquals(peer.getName(), r.await("onJoinEvent")[1]);

		String name = peer.getName();
		peer.stop();
		assertEquals(name, r.await("onLeaveEvent")[1]);
		r.await("onMagnetNoPeers");
	}

	@Test
	public void channelEventsUntilLeft() {
		room();
		assertEquals(Arrays.asList(peer.getName(), "room"), Arrays.asList(r.last("onJoinEvent")).subList(1, 3));
		peer.leaveChannel("room");
		assertEquals(peer.getName(), r.await("onLeaveEvent")[1]);

		// Once the agent has left "room", the peer's later join and leave are not forwarded, so
		// each count stays at one.
		agent.leaveChannel("room");
		peer.joinChannel("room", rp);
		peer.leaveChannel("room");
		Recorder.idle();
		assertEquals(1, r.count("onJoinEvent"));
		assertEquals(1, r.count("onLeaveEvent"));
	}

	@Test
	public void sendDataToANodeAndToTheChannel() {
		room();
		agent.sendData(peer.getName(), "room", "text", PAYLOAD, r);
		Object[] got = rp.await("onDataReceived");
		assertEquals(Arrays.asList(agent.getLocalName(), "room", "text"), Arrays.asList(got).subList(1, 4));
		assertArrayEquals(PAYLOAD.toArray(), (byte[][]) got[4]);

		// With a null node the data goes to everyone in the channel; "all" marks it as the second
		// delivery.
		agent.sendData(null, "room", "all", PAYLOAD, r);
		assertEquals("all", rp.await("onDataReceived", 2)[3]);

		peer.getJoinedChannel("room").sendDataToAll("back", new byte[][] { { 7 } });
		assertArrayEquals(new byte[][] { { 7 } }, (byte[][]) r.await("onDataReceived")[4]);

		agent.sendData(null, "nowhere", "text", PAYLOAD, r);
		// An unknown channel is answered through the call's listener with
		// REASON_CHANNEL_NOT_FOUND.
		assertEquals(ServiceConstants.REASON_CHANNEL_NOT_FOUND, r.await("onFailure")[1]);
	}

	@Test
	public void fileIsNotifiedAcceptedAndReceived() throws Exception {
		IMagnetChannel channel = room();
		File f = file("song.mp3", 5000);
		String exchangeId = channel.sendFile(agent.getLocalName(), f.getAbsolutePath(), "audio", 0);

		Object[] notified = r.await("onFileNotified");
		assertEquals(Arrays.asList(peer.getName(), "room", "song.mp3"), Arrays.asList(notified).subList(1, 4));
		assertEquals(exchangeId, notified[6]);
		// Index 8 of the notice is what acceptFile needs; the transfer does not start without it.
		agent.acceptFile((String) notified[8]);

		Object[] received = r.await("onFileReceived");
		// 5000 bytes arrive as two chunk callbacks.
		assertEquals(2, r.count("onChunkReceived"));
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File((String) received[8]).toPath()));
		rp.await("onFileSent");
	}

	@Test
	public void rejectAndCancelFailTheOtherSide() throws Exception {
		IMagnetChannel channel = room();
		File f = file("doc.txt", 10);
		channel.sendFile(agent.getLocalName(), f.getAbsolutePath(), "text", 0);
		agent.rejectFile((String) r.await("onFileNotified")[8]);
		assertEquals(IMagnetChannelListener.ERROR_FILE_REJECTED, rp.await("onFileFailed")[6]);

		// Here the agent supplies the exchange id "x-1" itself, and the peer's notice carries it
		// at index 6.
		agent.shareFile(peer.getName(), "room", "text", f.getAbsolutePath(), "x-1", r);
		assertEquals("x-1", rp.await("onFileWillReceive")[6]);
		agent.cancelFile("x-1");
		Object[] failed = rp.await("onFileFailed", 2);
		assertEquals(IMagnetChannelListener.ERROR_FILE_CANCELED, failed[6]);
		Recorder.idle();
		// Cancelling its own share does not report a failure to the agent's listener.
		assertEquals(0, r.count("onFailure"));
	}

	@Test
	public void shareFileKeepsItsListenerUntilTheFinalStatus() throws Exception {
		room();
		agent.shareFile("node-99", "room", "text", file("a.txt", 1).getAbsolutePath(), "x-2", r);
		// An unknown node gives status -1 through onFailure.
		assertEquals(-1, r.await("onFailure")[1]);
		// Idling past the transaction timeout produces no second failure, so the final status
		// already closed the transaction.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, r.count("onFailure"));
	}

	@Test
	public void shareFileInProgressOutlivesTheTimeout() throws Exception {
		bind(agent, r);
		// a service whose share is still in progress after the timeout
		final List<Message> shares = new ArrayList<Message>();
		// Replaces the service messenger with a handler that answers every request with
		// REASON_TRANSACTION_ONGOING.
		ReflectionHelpers.setField(agent, "mService", new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the handled message once handleMessage
				// returns; the copy keeps replyTo and the data with trans_id.
				shares.add(Message.obtain(msg));
				sendStatus(msg, ServiceConstants.REASON_TRANSACTION_ONGOING);
			}
		}));
		agent.shareFile(null, "room", "text", "a.txt", "x-5", r);
		// While the status is ongoing, the timeout that fails other transactions after ten seconds
		// reports nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(0, r.count("onFailure"));
		// Only this final status, sent later, reaches the listener as onFailure.
		sendStatus(shares.get(0), -1);
		assertEquals(-1, r.await("onFailure")[1]);
	}

	private static void sendStatus(Message share, int status) {
		Message reply = Message.obtain(null, Messages.SERVICE_SEND_RETURN);
		// A reply is matched to its request by trans_id; "error" carries the status.
		reply.getData().putInt("trans_id", share.getData().getInt("trans_id"));
		reply.getData().putInt("error", status);
		try {
			share.replyTo.send(reply);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void connectedNodesAndJoinedChannels() {
		room();
		agent.getConnectedNodes("room", r);
		assertEquals(Arrays.asList("room", Arrays.asList(peer.getName())), Arrays.asList(r.await("onResult")).subList(1, 3));
		agent.getJoinedChannels(r);
		// Compared as sets, because the order of the joined channels is not fixed; "Magnet" is
		// always among them.
		assertEquals(new HashSet<String>(Arrays.asList("Magnet", "room")),
				new HashSet<Object>((List<?>) r.await("onResult", 2)[1]));
	}

	@Test
	public void missingChannelOrCoreIsAnswered() throws Exception {
		bind(agent, r);
		agent.getConnectedNodes("nowhere", r);
		assertEquals(ServiceConstants.REASON_CHANNEL_NOT_FOUND, r.await("onFailure")[1]);
		agent.shareFile(null, "nowhere", "text", file("b.txt", 1).getAbsolutePath(), "x-3", r);
		// Failures are counted cumulatively, so each later await uses the next count.
		assertEquals(ServiceConstants.REASON_CHANNEL_NOT_FOUND, r.await("onFailure", 2)[1]);

		Wifi.change(app, false);
		agent.getConnectedNodes("Magnet", r);
		// With Wi-Fi down, queries and shares get REASON_MAGNET_CORE_NOT_INIT instead of the
		// channel check.
		assertEquals(ServiceConstants.REASON_MAGNET_CORE_NOT_INIT, r.await("onFailure", 3)[1]);
		agent.shareFile(null, "Magnet", "text", file("b.txt", 1).getAbsolutePath(), "x-4", r);
		assertEquals(ServiceConstants.REASON_MAGNET_CORE_NOT_INIT, r.await("onFailure", 4)[1]);
	}

	@Test
	public void closestPeerUpdated() {
		bind(agent, r);
		startPeer();
		assertEquals(peer.getName(), r.await("onClosestPeerUpdated")[1]);
	}

	@Test
	public void uniqueChannelIdsAndTimeout() {
		String id = agent.getUniqueChannelId();
		assertTrue(id.matches("[0-9a-v]{40,52}"));
		assertNotEquals(id, agent.getUniqueChannelId());

		shadowOf(app).declareActionUnbindable(ACTION);
		agent.initService(app, r);
		agent.getJoinedChannels(r);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(0, r.count("onFailure"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ServiceConstants.REASON_TRANSACTION_EXPIRED, r.await("onFailure")[1]);
	}

	@Test
	public void notificationsFromOthersAreIgnored() throws Exception {
		bind(agent, r);
		// The service receives a peers notice and a connectivity notice with a name, sent by this
		// test rather than by the service's own flow; the agent must not react to either.
		serviceMessenger.send(Message.obtain(null, Messages.SERVICE_PEERS));
		Bundle data = new Bundle();
		data.putString("localName", "forged");
		Message forged = Message.obtain(null, Messages.SERVICE_CONNECTIVITY);
		forged.setData(data);
		serviceMessenger.send(forged);
		Recorder.idle();
		assertEquals(0, r.count("onMagnetPeers"));
		assertEquals(coreName(), agent.getLocalName());
	}

	@Test
	public void unregisterLeavesChannelsWithoutAgents() {
		room();
		MagnetAgentImpl second = new MagnetAgentImpl();
		// A second agent in the same room, so the core stays in the room while any agent still
		// needs it.
		Recorder r2 = new Recorder();
		bind(second, r2);
		second.joinChannel("room", r2);
		Recorder.idle();

		agent.releaseService();
		Recorder.idle();
		// Releasing the first agent is not enough: the second still holds the room, so the peer
		// sees no leave.
		assertEquals(0, rp.count("onNodeLeft"));
		second.releaseService();
		assertEquals(coreName(), rp.await("onNodeLeft")[1]);
		// the public channel is never left
		assertTrue(peer.joinChannel(MagnetManager.PUBLIC_CHANNEL, rp).getJoinedNodeList().contains(coreName()));
	}

	@Test
	public void ownPropertyIsKeptAndSharedWithPeers() {
		bind(agent, r);
		List<Object[]> received = new ArrayList<Object[]>();
		MeshMessaging other = meshNode(received);
		r.await("onMagnetPeers");

		agent.setProperty("mood", new byte[] { 7 }, r);
		agent.getProperty("mood", r);
		Object[] got = r.await("onProperty");
		// Without a node name the own property is read, and the node field in the result is null.
		assertEquals(Arrays.asList(null, "mood"), Arrays.asList(got).subList(1, 3));
		assertArrayEquals(new byte[] { 7 }, (byte[]) got[3]);

		Object[] sent = received.get(received.size() - 1);
		assertEquals(Arrays.asList(coreName(), "Magnet", "PROPERTY"), Arrays.asList(sent).subList(0, 3));
		// Peers receive a PROPERTY message on "Magnet" whose parts are PROP_ADD, the key and the
		// value.
		assertArrayEquals(new byte[][] { "PROP_ADD".getBytes(), "mood".getBytes(), { 7 } }, (byte[][]) sent[3]);
		other.onDestroy();

		// the service's answer ends the set; with no service the set times out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(0, r.count("onFailure"));
		agent.releaseService();
		// With the service released, nothing answers the set, so it fails with
		// REASON_TRANSACTION_EXPIRED after the timeout.
		agent.setProperty("mood", new byte[] { 8 }, r);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(ServiceConstants.REASON_TRANSACTION_EXPIRED, r.await("onFailure")[1]);
	}

	@Test
	public void remotePropertiesAreReadNotForwarded() {
		bind(agent, r);
		agent.registerPublicChannelListener(r);
		MeshMessaging other = meshNode(new ArrayList<Object[]>());
		r.await("onMagnetPeers");
		MagnetProperties props = new MagnetProperties();
		props.set("color", new byte[] { 1 });
		// One node sends its whole property set first, and then a single PROPERTY update with the
		// added size.
		other.sendData(null, "Magnet", "PROPERTIES", props.toPayload());
		other.sendData(null, "Magnet", "PROPERTY", props.set("size", new byte[] { 2 }));

		agent.getProperty("color", other.getName(), r);
		agent.getProperty("size", other.getName(), r);
		// Both values come back under the other node's name: color from the full set and size from
		// the update.
		assertEquals(other.getName(), r.await("onProperty", 2)[1]);
		assertArrayEquals(new byte[] { 2 }, (byte[]) r.last("onProperty")[3]);
		assertArrayEquals(new byte[] { 1 }, (byte[]) r.events.get(r.events.size() - 2)[3]);
		// Property messages on the public channel are consumed by the service and never reach the
		// agent as data.
		assertEquals(0, r.count("onDataReceived"));
		other.onDestroy();
	}

	/** Another node on the network, through MeshMessaging; it records the data it receives. */
	private MeshMessaging meshNode(final List<Object[]> received) {
		MeshMessaging mesh = new MeshMessaging();
		// A proxy receiver stands in for the other node's app, recording only onDataReceived
		// arguments.
		mesh.setMeshMessageReceiver((MeshMessaging.MeshMessageReceiver) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { MeshMessaging.MeshMessageReceiver.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onDataReceived")) {
						received.add(args);
					}
					return null;
				}));
		mesh.onCreate();
		// Idles up to 500 times without sleeping until the node has a name; it returns the node
		// either way.
		for (int i = 0; mesh.getName() == null && i < 500; i++) {
			Recorder.idle();
		}
		return mesh;
	}
}

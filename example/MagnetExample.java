/*
 * Runs a MagnetService in Robolectric and connects two clients to it: device 1 binds through
 * MagnetAgentImpl, and device 2 is a MagnetManager whose context drops broadcast receivers. The
 * host setup must run first: it marks Wi-Fi connected, creates the service and registers its
 * binder for the bind intent. Only then can the agent bind, join "chat" and learn its node name.
 * Device 2 starts, joins "chat" and waits until it lists device 1. Messages go both ways, then a
 * file goes from device 2 to device 1. The printing listeners accept every file notice and record
 * where device 1's copy landed, and until() polls the main looper until that path appears.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.samsung.magnet.IMagnetChannel;
import com.samsung.magnet.IMagnetChannelListener;
import com.samsung.magnet.IMagnetManagerListener;
import com.samsung.magnet.MagnetManager;
import com.samsung.magnet.service.MagnetService;
import com.samsung.magnet.wrapper.MagnetAgent;
import com.samsung.magnet.wrapper.MagnetAgentImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs MagnetService in Robolectric, with the stand-in core of stubs/. An app on this device uses
 * it through MagnetAgentImpl; an app on a second device uses MagnetManager. They join one
 * channel, exchange a message and a file, and each side prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class MagnetExample {

	/**
	 * The binder is registered for an intent built from this action and the service's package, so
	 * a bind with that intent reaches this service.
	 */
	private static final String ACTION = "com.samsung.magnet.service.MAGNETSERVICE";

	/**
	 * A field rather than a local so the printing listeners can call acceptFile on it when a file
	 * notice comes in.
	 */
	private final MagnetAgentImpl agent = new MagnetAgentImpl();
	/**
	 * Set from device 1's onFileReceived callback and polled by run(); it stays null until the
	 * copied file exists.
	 */
	private String receivedPath;

	/** A listener that prints each callback it gets, under the name of its side. */
	@SuppressWarnings("unchecked")
	private <T> T printing(String side, Class<T> type) {
		// Every interface method goes to this one handler, so one lambda serves all listener types
		// of both devices.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// args is null for callbacks with no parameters; the clone lets payloads be replaced
			// by text for printing while the original args stay intact for the index reads below.
			Object[] shown = args == null ? new Object[0] : args.clone();
			for (int i = 0; i < shown.length; i++) {
				// The manager's channel listener delivers payloads as byte[][], and the wrapper's
				// delivers List<byte[]>; both are printed as quoted UTF-8 text.
				if (shown[i] instanceof byte[][]) {
					shown[i] = text(Arrays.asList((byte[][]) shown[i]));
				} else if (shown[i] instanceof List && !((List<?>) shown[i]).isEmpty()
						&& ((List<?>) shown[i]).get(0) instanceof byte[]) {
					// Empty lists and lists of anything else, such as node names, are left as they
					// are and printed by Arrays.toString.
					shown[i] = text((List<byte[]>) shown[i]);
				}
			}
			System.out.println(side + ": " + method.getName() + Arrays.toString(shown));
			// Every file notice is accepted at once with the eighth argument, the same argument
			// MagnetServiceTest passes to acceptFile, so the transfer goes on without a manual
			// step.
			if (method.getName().equals("onFileNotified")) {
				agent.acceptFile((String) args[7]);
			} else if (method.getName().equals("onFileReceived") && side.startsWith("device 1")) {
				// Only device 1's listeners record the path, because run() reads the file that
				// device 1 received.
				receivedPath = (String) args[7];
			}
			// All the proxied callbacks are treated as void, so null is returned.
			return null;
		});
	}

	private static String text(List<byte[]> payload) {
		StringBuilder s = new StringBuilder();
		for (byte[] b : payload) {
			// Each chunk is wrapped in its own quotes with nothing between them: chunks "ab" and
			// "c" print as "ab""c".
			s.append('"').append(new String(b, StandardCharsets.UTF_8)).append('"');
		}
		return s.toString();
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; if the condition never holds it returns
		// without failing and the next step runs anyway.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			// Callbacks posted to the main looper only run when it is idled, so without this the
			// condition could never change.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The host's part: Wi-Fi connected, the service created as Android creates it for a bind,
		// and its binder registered for the action's intent.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is connected before the service is created, so the service finds Wi-Fi
		// usable from the start.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// create() runs onCreate, as Android does before it hands out a binder.
		MagnetService service = Robolectric.buildService(MagnetService.class).create().get();
		Intent intent = new Intent(ACTION).setPackage("com.samsung.magnet");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MagnetService.class), service.onBind(intent));

		// Device 1: an app using the service through MagnetAgentImpl.
		agent.initService(app, printing("device 1 service", MagnetAgent.MagnetServiceListener.class));
		agent.joinChannel("chat", printing("device 1 chat", MagnetAgent.ChannelListener.class));
		// The name arrives asynchronously from the service, and device 2 later waits for exactly
		// this name in its node list.
		until(() -> agent.getLocalName() != null);

		// Device 2: an app using MagnetManager; this device's Wi-Fi broadcasts don't reach it.
		MagnetManager device2 = MagnetManager.getInstance(new ContextWrapper(app) {
			@Override
			public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
				return null;
			}

			@Override
			public void unregisterReceiver(BroadcastReceiver receiver) {
			}
		});
		// Device 2's received files and temporary copies go here, apart from device 1's.
		device2.setTempDirectory(new File(app.getCacheDir(), "device2").getAbsolutePath());
		device2.start(MagnetManager.INTERFACE_TYPE_WIFI, printing("device 2", IMagnetManagerListener.class));
		// Joining a channel before the start has reported a name is refused (MagnetManagerTest
		// checks that joinChannel returns null then).
		until(() -> device2.getName() != null);
		IMagnetChannel chat = device2.joinChannel("chat", printing("device 2 chat", IMagnetChannelListener.class));
		// Sending to device 1 by name only works once device 2's channel lists that node.
		until(() -> chat.getJoinedNodeList().contains(agent.getLocalName()));

		// A null target node here would mean the whole channel; device 2's name sends to it alone.
		agent.sendData(device2.getName(), "chat", "text",
				Arrays.asList("hello from device 1".getBytes(StandardCharsets.UTF_8)), null);
		chat.sendDataToAll("text", new byte[][] { "hello from device 2".getBytes(StandardCharsets.UTF_8) });

		File note = new File(app.getFilesDir(), "note.txt");
		Files.write(note.toPath(), "a file from device 2".getBytes(StandardCharsets.UTF_8));
		// The file goes to device 1 by node name; its notice reaches the printing listener, which
		// accepts it.
		chat.sendFile(agent.getLocalName(), note.getAbsolutePath(), "text", 0);
		until(() -> receivedPath != null);
		// Reads device 1's copy to show that the content made it through the transfer.
		System.out.println("device 1 file content: " + new String(Files.readAllBytes(new File(receivedPath).toPath()),
				StandardCharsets.UTF_8));
	}
}

/*
 * Exercises NetworkService through its IServiceMethods binder against a ControllerStub on
 * 127.0.0.1. It covers plain and WebSocket logins with and without passwords, refusals, a session
 * held by another client, a device command and its status line, reconnecting after the stub drops
 * an idle session, and reconnecting while a dead callback is registered. Each test starts the stub
 * with its own settings, then calls startService, which writes the stub's address and port into
 * both the lan and inet settings, creates the service, binds it and registers the callback. The
 * callback collects event ids and device lines into synchronized lists, and await() polls those
 * lists and Constants.reason while idling the main looper.
 */
package hu.kz.domremote2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.IClientNotification;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * NetworkService, bound as the screens bind it, against the controller stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	private Application app;
	private ControllerStub stub;
	private ServiceController<NetworkService> controller;
	private IServiceMethods service;
	/**
	 * Synchronized, because the service calls the callback from threads other than the test's
	 * while await() reads the lists.
	 */
	private final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	private final IClientNotification.Stub client = new IClientNotification.Stub() {
		@Override
		public void notifyDeviceChanged(String line) {
			lines.add(line);
		}

		@Override
		public void notifyEvent(int eventid) {
			events.add(eventid);
		}

		// Warnings are not recorded; no test here checks them.
		@Override
		public void notifyEventWarning(int eventid, String msg) {
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both singletons keep the Context (and listeners) of the test that made them.
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		// Static flags an earlier test may have changed: a failed login reason or a stopped
		// reconnect would alter this test's login.
		Constants.reason = 0;
		Constants.allowReconnect = true;
		// Robolectric's mobile network lacks NOT_ROAMING, which the app reads as roaming (no connect)
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network gets a capability set holding NOT_ROAMING, so the service is willing
		// to connect.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING).build());
		Profile p = new Profile("n1", "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		Constants.setSelectedProfile(app, p);
		// the porch light: output 3 of the stand-in's relay module
		DomintellDevice porch = new DomintellDevice();
		porch.setId("porch");
		porch.setDeviceType("BIR");
		porch.setDeviceAddr("0000B1-3");
		porch.setDeviceName("Porch light");
		porch.setLabel("Porch");
		// The device list is replaced by the porch light alone and saved, so lines from the stub
		// can be matched against it.
		Constants.rootDevices = new ArrayList<DomintellDevice>(Arrays.asList(porch));
		Constants.saveDevices(app);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		if (stub != null)
			stub.stop();
	}

	private void startStub(boolean wss, String password, int sessionTimeout) throws Exception {
		// Port 0 gives any free port; the last two arguments are the password the stub demands and
		// its idle session timeout in seconds.
		stub = new ControllerStub(wss, 0, Paths.get("stubs/controller-devices.txt"), password, sessionTimeout);
		stub.start();
	}

	/** Points the profile at the stand-in, starts the service and binds to it as Main does. */
	private void startService(boolean wss, String devpass, String user) throws Exception {
		SettingsProvider settings = SettingsProvider.getInstance(app);
		// Both lan and inet point to the stub, so either address the service picks reaches it.
		for (String net : new String[] { "lan", "inet" }) {
			settings.storeData(net + "_ipaddr", "127.0.0.1");
			settings.storeData(net + "_port", String.valueOf(stub.getPort()));
		}
		settings.storeBoolData("use_wss", wss);
		settings.storeData("devpass", devpass);
		settings.storeData("wssuser", user);
		controller = Robolectric.buildService(NetworkService.class).create();
		service = IServiceMethods.Stub.asInterface(controller.get().onBind(new Intent(app, NetworkService.class)));
		// Registering the callback right after binding lets it see the events of the login that
		// the service starts.
		service.addNotificationRequester(client.asBinder());
	}

	/** Polls the condition (idling the main looper) for at most the given seconds. */
	private static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return true;
	}

	/** The login the service starts by itself ends in this reason, logged in only on 1. */
	private void assertLogin(int expectedReason) throws Exception {
		// Polling stops on a login or on reason 4 or 5; any other reason keeps it waiting until
		// the 15 s run out.
		assertTrue("no answer to the login", await(15, () -> service.isLoggedIn() || Constants.reason == 4 || Constants.reason == 5));
		assertEquals(expectedReason, Constants.reason);
		// Only the expected reason 1 may leave the service logged in.
		assertEquals(expectedReason == 1, service.isLoggedIn());
	}

	@Test
	public void logsInWithoutPassword() throws Exception {
		startStub(false, "", 120);
		startService(false, "", "");
		assertLogin(1);
	}

	@Test
	public void logsInWithDevicePassword() throws Exception {
		startStub(false, "secret", 120);
		startService(false, "secret", "");
		assertLogin(1);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		startStub(false, "secret", 120);
		startService(false, "guess", "");
		assertLogin(4);
	}

	@Test
	public void logsInOverWssWithUserAndPassword() throws Exception {
		startStub(true, "secret", 120);
		startService(true, "secret", "admin");
		assertLogin(1);
	}

	@Test
	public void aLateCloseOrFailureOfTheOldWebSocketLeavesTheNewOneAlone() throws Exception {
		startStub(true, "secret", 120);
		startService(true, "secret", "admin");
		assertLogin(1);
		// Reads NetworkManager's private "client" field to keep a reference to the socket that is
		// about to be replaced.
		WebSocket old = ReflectionHelpers.getField(NetworkManager.getInstance(app), "client");
		// connect(false) opens a new socket, so the old one's listener calls below arrive late.
		assertTrue(service.connect(false));
		// okhttp's WebSocket keeps its listener in a field named "listener"; calling onClosed and
		// onFailure on it imitates the old socket reporting after the switch.
		WebSocketListener listener = ReflectionHelpers.getField(old, "listener");
		listener.onClosed(old, 1000, "Normal closure");
		listener.onFailure(old, new IOException("reset"), null);
		// The command must still reach the stub and produce a status line over the new socket.
		assertTrue(service.sendData("BIR0000B1-3"));
		assertTrue(await(5, () -> lines.contains("BIR0000B1O05")));
	}

	@Test
	public void sessionHeldByAnotherClientIsLeftAlone() throws Exception {
		startStub(false, "", 120);
		// A second UDP client logs in first: the 7 bytes are "LOGIN" plus CR and LF, and waiting
		// for the reply ensures the stub has opened that session before the service tries.
		DatagramSocket other = new DatagramSocket();
		other.connect(InetAddress.getByName("127.0.0.1"), stub.getPort());
		other.setSoTimeout(5000);
		other.send(new DatagramPacket("LOGIN\r\n".getBytes(StandardCharsets.US_ASCII), 7));
		other.receive(new DatagramPacket(new byte[4096], 4096)); // its session is opened
		startService(false, "", "");
		assertLogin(5);
		// After being refused with reason 5, the service must turn off reconnecting rather than
		// keep retrying.
		assertTrue("reconnect not stopped", await(5, () -> !Constants.allowReconnect));
		other.close();
	}

	@Test
	public void commandChangesDeviceAndSessionLossReconnects() throws Exception {
		// A 3-second session timeout makes the stub drop the idle session quickly.
		startStub(false, "", 3);
		startService(false, "", "");
		assertTrue(await(15, () -> service.isLoggedIn()));

		// the switch toggle Control sends for a relay channel
		assertTrue(service.sendData("BIR0000B1-3"));
		assertTrue(await(5, () -> lines.contains("BIR0000B1O05")));
		assertEquals("BIR0000B1O05", stub.status("BIR0000B1"));
		// The device's value is updated from the status line.
		assertEquals(1, Constants.getDevByTypeAddr("BIR0000B1-3").get(0).getValue());

		// the stand-in drops the idle session: clients hear 6, and the service logs in again
		assertTrue(await(10, () -> events.contains(6)));
		// Reason 3 is what the session loss leaves behind.
		assertEquals(3, Constants.reason);
		assertTrue(await(20, () -> events.lastIndexOf(2) > events.indexOf(6)));
		// A copy is taken so the list cannot change during the checks below.
		List<Integer> seen = new ArrayList<Integer>(events); // a copy: the second 2 may still be on its way
		int lost = seen.indexOf(6);
		// Math.min keeps subList within bounds when fewer than three events follow the 6.
		assertEquals(Arrays.asList(6, 1, 2), seen.subList(lost, Math.min(lost + 3, seen.size())));
		assertTrue(service.isLoggedIn());
	}

	@Test
	public void aDimmerLineSetsTheMemoOfItsChannel() throws Exception {
		DomintellDevice memo = new DomintellDevice();
		memo.setId("memo");
		memo.setDeviceType("MEM");
		memo.setDeviceAddr("0000M9");
		// The memo refers to channel 1 of the dimmer module, so a status line for that dimmer sets
		// the memo.
		memo.setReference("DIM0000D1-1");
		memo.setDeviceName("Living dimmer memo");
		memo.setLabel("Memo");
		Constants.rootDevices.add(memo);
		Constants.saveDevices(app);
		startStub(false, "", 120);
		startService(false, "", ""); // the login's PING brings DIM0000D1D3200
		assertTrue(await(15, () -> memo.getValue() == 0x32));
	}

	@Test
	public void reconnectsPastADeadClientAndAWidgetsReconnectLeavesTheMainThreadAtOnce() throws Exception {
		startStub(false, "", 120);
		startService(false, "", "");
		assertTrue(await(15, () -> service.isLoggedIn()));
		// a screen whose process died without unregistering
		service.addNotificationRequester(new IClientNotification.Stub() {
			public void notifyDeviceChanged(String line) {
			}

			public void notifyEvent(int eventid) throws RemoteException {
				throw new DeadObjectException();
			}

			public void notifyEventWarning(int eventid, String msg) {
			}
		}.asBinder());
		assertTrue(service.connect(false));
		events.clear();
		// startCommand runs on the test thread as it would on the main thread, so returning within
		// a second shows the reconnect is not done inline.
		long start = System.currentTimeMillis();
		controller.withIntent(new Intent(app, NetworkService.class).setAction("hu.kz.domremote.appwidgets.SERVICE_RECONNECT")).startCommand(0, 1);
		assertTrue(System.currentTimeMillis() - start < 1000);
		// Event 2 still reaches the live callback although the dead one throws first.
		assertTrue(await(15, () -> events.contains(2)));
	}
}

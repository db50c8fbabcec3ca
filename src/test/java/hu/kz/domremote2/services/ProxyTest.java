/*
 * Robolectric tests that drive the NetworkProxy service end to end over real UDP sockets on
 * loopback. setUp makes a new profile and writes its proxy preferences with freshly chosen ports.
 * Each test starts a ControllerStub, sends the boot broadcast, and hands the queued service starts
 * to a ServiceController itself through deliver. Client sockets trade windows-1252 lines with the
 * proxy through send, receive, ask and drain, while await keeps running the main looper until a
 * condition holds. ProxyController is opened from the foreground notification and the texts of its
 * status line are recorded. tearDown sends PROXY_STOP and waits for the profile to leave the
 * proxy's static handler map, so no test's proxy runs on into the next.
 */
package hu.kz.domremote2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.ProxyController;
import hu.kz.domremote2.views.Settings;
import hu.kz.domremote2.views.SettingsFragment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The on-phone proxy: started on boot, logged in to the controller stand-in on 127.0.0.1, relaying
 * UDP clients on 127.0.0.1 (and 127.0.0.2 as a second device), steered from ProxyController.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
	/**
	 * Every datagram is encoded and decoded with this single-byte charset, and the device file is
	 * read with it too, so catalogue lines compare byte for byte.
	 */
	private static final Charset CP = Charset.forName("windows-1252");
	private Application app;
	private String id; // a new profile a test: the proxy keeps its state in static maps by profile
	/**
	 * starts gives each startCommand a new, rising start id; both ports are picked again in every
	 * setUp.
	 */
	private int stubPort, proxyPort, starts;
	private ControllerStub stub;
	/**
	 * Built by deliver on the first proxy start; it stays null when no proxy was ever started, and
	 * tearDown then sends no stop.
	 */
	private ServiceController<NetworkProxy> proxy;
	private IProxyMethods binder;
	private ActivityController<ProxyController> screen;
	/**
	 * Every socket made by client() is kept here so tearDown closes it even after a failed
	 * assertion.
	 */
	private final List<DatagramSocket> clients = new ArrayList<DatagramSocket>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The singletons and the cached profile choice are reset so the profile saved below is
		// read fresh and not one from an earlier test in the same JVM.
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectedProfile", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectionKnown", false);
		id = "home" + System.nanoTime();
		stubPort = freePort();
		proxyPort = freePort();
		Profile p = new Profile(id, "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		Constants.setSelectedProfile(app, p);
		// set directly: the settings entry is behind the licence check
		app.getSharedPreferences(id, Context.MODE_PRIVATE).edit().putBoolean("use_proxy", true)
				.putString("domintell_ip", "127.0.0.1").putString("domintell_port", String.valueOf(stubPort))
				.putString("proxy_port", String.valueOf(proxyPort)).putString("reconnectinterval", "1").commit();
	}

	@After
	public void tearDown() throws Exception {
		// Only set when openScreen ran.
		if (screen != null)
			screen.pause().stop().destroy();
		for (DatagramSocket c : clients)
			c.close();
		if (proxy != null) {
			proxy.withIntent(new Intent(app, NetworkProxy.class).setAction("hu.kz.domremote.services.PROXY_STOP").putExtra("profileId", id))
					.startCommand(0, ++starts);
			Map<?, ?> handlers = ReflectionHelpers.getStaticField(NetworkProxy.class, "domintellhandler");
			// The result of await is not checked, so tearDown goes on after at most 30 s either
			// way.
			await(30, () -> !handlers.containsKey(id));
		}
		if (stub != null)
			stub.stop();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed before the number is
		// returned, so the stub or the proxy can bind it.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	private void startStub() throws Exception {
		stub = new ControllerStub(false, stubPort, Paths.get("stubs/controller-devices.txt"), null, 120);
		stub.start();
	}

	/** Hands the service starts the app made to the proxy, as Android would. */
	private void deliver() {
		Intent i;
		// Robolectric queues the intents of startService instead of running them; this loop
		// empties that queue.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (!i.getComponent().getClassName().equals(NetworkProxy.class.getName()))
				continue;
			// The first NetworkProxy start creates the service and registers its binder, so a
			// later bindService from the app (as from ProxyController) gets this binder, and
			// binder lets the tests read the connection status.
			if (proxy == null) {
				proxy = Robolectric.buildService(NetworkProxy.class, i).create();
				IBinder b = proxy.get().onBind(i);
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkProxy.class), b);
				binder = IProxyMethods.Stub.asInterface(b);
			}
			// Every start, the first included, goes through onStartCommand.
			proxy.withIntent(i).startCommand(0, ++starts);
		}
	}

	/** The boot broadcast; the proxy it starts logs in to the stand-in when one runs. */
	private void boot(boolean loggedIn) throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver runs only when the main looper is idled; any service it starts then sits in
		// the queue deliver reads.
		idle();
		deliver();
		assertNotNull("boot started no proxy", proxy);
		// The tests take status 2 as logged in.
		if (loggedIn)
			assertTrue("proxy not logged in", await(15, () -> binder.getConnectionStatus(id) == 2));
	}

	/** A UDP client on the given loopback address, logged in to the proxy. */
	private DatagramSocket client(String address) throws Exception {
		// Binding to a given loopback address lets the proxy tell the two clients apart.
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(address, 0));
		// The short timeout makes every read loop wake up and check its deadline.
		s.setSoTimeout(100);
		clients.add(s);
		ask(s, "LOGIN", "INFO:Session opened:INFO");
		return s;
	}

	private void send(DatagramSocket s, String msg) throws Exception {
		byte[] b = msg.getBytes(CP);
		s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", proxyPort)));
	}

	/** Lines received (trimmed) until one equals the given line, for at most 15 s; null if it never came. */
	private static List<String> receive(DatagramSocket s, String until) throws Exception {
		List<String> lines = new ArrayList<String>();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				// A timeout only means nothing came yet; the loop goes on until the 15 s end.
				continue;
			}
			// Trimming drops line endings so lines compare with plain strings.
			lines.add(new String(p.getData(), 0, p.getLength(), CP).trim());
			if (lines.get(lines.size() - 1).equals(until))
				return lines;
		}
		return null;
	}

	/** Sends the message (again every 2 s) until the answer holds the given line; the last answer. */
	private List<String> ask(DatagramSocket s, String msg, String expected) throws Exception {
		// Up to eight rounds of 2 s, about 16 s, because a datagram can be lost or the proxy may
		// not answer yet.
		for (int i = 0; i < 8; i++) {
			send(s, msg);
			List<String> lines = new ArrayList<String>();
			long end = System.currentTimeMillis() + 2000;
			// Listening ends early once the expected line has come.
			while (System.currentTimeMillis() < end && !lines.contains(expected)) {
				DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
				try {
					s.receive(p);
					lines.add(new String(p.getData(), 0, p.getLength(), CP).trim());
				} catch (SocketTimeoutException e) {
					// keep listening
				}
			}
			if (lines.contains(expected)) {
				// An answer can span several datagrams; the pause and drain collect the rest so
				// the returned list holds the whole answer.
				Thread.sleep(300); // the rest of a multi-datagram answer
				lines.addAll(drain(s));
				return lines;
			}
		}
		throw new AssertionError("no " + expected + " in the answer to " + msg);
	}

	/**
	 * Ends only through the socket's read timeout; with the 100 ms set in client it returns after
	 * the first quiet 100 ms.
	 */
	private static List<String> drain(DatagramSocket s) throws Exception {
		List<String> lines = new ArrayList<String>();
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
				s.receive(p);
				lines.add(new String(p.getData(), 0, p.getLength(), CP).trim());
			}
		} catch (SocketTimeoutException e) {
			return lines;
		}
	}

	private static void idle() {
		// Robolectric's main looper runs posted tasks only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Returns true at once if the condition already holds, false once the deadline has passed.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			// Idling lets main-thread callbacks progress between checks.
			idle();
			Thread.sleep(50);
		}
		return true;
	}

	/** ProxyController as its notification opens it; the texts its status line shows are recorded. */
	private ProxyController openScreen(List<String> shown) {
		// The screen is opened from the notification's content intent, as a tap would open it.
		Notification n = shadowOf(proxy.get()).getLastForegroundNotification();
		assertNotNull("no foreground notification", n);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull("notification without a channel", nm.getNotificationChannel(n.getChannelId()));
		// setup takes the activity through create, start and resume.
		screen = Robolectric.buildActivity(ProxyController.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		idle();
		// The screen may start the proxy service, so those starts are delivered.
		deliver();
		TextView status = (TextView) screen.get().findViewById(R.id.proxy_connstatus);
		// The first entry is the text at opening; the watcher adds each later one.
		shown.add(status.getText().toString());
		status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		return screen.get();
	}

	private void click(int button) {
		screen.get().findViewById(button).performClick();
		// A button may start the service with an action, which deliver then passes on.
		deliver();
	}

	@Test
	public void afterBootTheProxyRelaysClientsToTheController() throws Exception {
		startStub();
		boot(true);
		DatagramSocket first = client("127.0.0.1");
		// Waits for the stub's current status of B1 and checks the other devices' states came in
		// the same answer.
		List<String> states = ask(first, "PING", stub.status("BIR0000B1"));
		assertTrue(states.containsAll(Arrays.asList(stub.status("DIM0000D1"), stub.status("VAR0000M2"), stub.status("FAN0000F1"))));
		// The expected catalogue is the device file without blank, "#" and ">" lines, framed by
		// APPINFO and END APPINFO, compared in order.
		List<String> catalogue = new ArrayList<String>(Arrays.asList("APPINFO"));
		for (String line : Files.readAllLines(Paths.get("stubs/controller-devices.txt"), CP))
			if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(">"))
				catalogue.add(line);
		catalogue.add("END APPINFO");
		assertEquals(catalogue, ask(first, "APPINFO", "END APPINFO"));

		// a second device; the porch light switched through the proxy: both hear the new state
		DatagramSocket second = client("127.0.0.2");
		// The command goes through the proxy; both clients must hear the new state and the stub
		// must hold it.
		send(first, "BIR0000B1-3");
		assertNotNull(receive(first, "BIR0000B1O05"));
		assertNotNull(receive(second, "BIR0000B1O05"));
		assertEquals("BIR0000B1O05", stub.status("BIR0000B1"));
	}

	@Test
	public void theProxyServesItsCacheAndForwardsControllerChanges() throws Exception {
		startStub();
		boot(true);
		DatagramSocket first = client("127.0.0.1");
		ask(first, "PING", stub.status("BIR0000B1"));
		DatagramSocket second = client("127.0.0.2");
		// a change made on the installation reaches every client and the cache
		stub.apply("BIR0000B1-2%I");
		assertNotNull(receive(first, "BIR0000B1O03"));
		assertNotNull(receive(second, "BIR0000B1O03"));
		// with the controller gone the states and the catalogue still come from the cache
		stub.stop();
		// Cleared so tearDown does not stop the stub again.
		stub = null;
		List<String> states = ask(first, "PING", "BIR0000B1O03");
		// The old state must not be served beside the new one.
		assertFalse(states.contains("BIR0000B1O01"));
		assertTrue(ask(second, "APPINFO", "END APPINFO").contains("BIR0000B1-2Hall light"));
	}

	@Test
	public void proxyControllerShowsTheProxyAndItsButtonsWork() throws Exception {
		startStub();
		boot(true);
		DatagramSocket client = client("127.0.0.1");
		ask(client, "PING", stub.status("BIR0000B1"));
		List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		ProxyController pc = openScreen(shown);
		assertEquals(app.getString(R.string.l_connected), shown.get(0));
		ListView list = (ListView) pc.findViewById(R.id.proxy_listview);
		// One row, the single client connection, shown as localhost.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(app.getString(R.string.l_proxyconn, "localhost"), ((TextView) row.findViewById(R.id.proxy_listitem_text1)).getText().toString());

		// ping: the controller's states are asked again and sent to the clients
		drain(client);
		click(R.id.proxy_pingbutton);
		assertNotNull(receive(client, stub.status("DIM0000D1")));

		// module list: the cached catalogue stays until the button asks the controller again
		stub.apply("TPL0000L1%T19.5");
		// After the change on the stub the cached catalogue still has the old 21.5 line.
		assertTrue(ask(client, "APPINFO", "END APPINFO").contains("TPL0000L1T06:00:00 21.5"));
		click(R.id.proxy_appinfobutton);
		// After the button ask repeats until the new 19.5 line comes.
		ask(client, "APPINFO", "TPL0000L1T06:00:00 19.5");

		// reconnect: logs out and in again
		shown.clear();
		click(R.id.proxy_reconnect);
		// Passes once reconnecting was shown and the latest text is connected again.
		assertTrue(await(15, () -> shown.contains(app.getString(R.string.l_reconnecting))
				&& shown.get(shown.size() - 1).equals(app.getString(R.string.l_connected))));

		// restart: the clients hear the session close, then the proxy serves them again
		shown.clear();
		drain(client);
		click(R.id.proxy_restartbutton);
		assertNotNull(receive(client, "INFO:Session closed:INFO"));
		// The restart may take longer, so up to 40 s are allowed.
		assertTrue(await(40, () -> shown.contains(app.getString(R.string.l_disconnected))
				&& shown.get(shown.size() - 1).equals(app.getString(R.string.l_connected))));
		ask(client, "PING", stub.status("BIR0000B1"));
	}

	@Test
	public void aStartAfterTheServerDiedReturnsAtOnceAndPingAfterAStopDoesNotCrash() throws Exception {
		startStub();
		// Holding the proxy port makes the first UDP server fail to bind, so its thread ends.
		DatagramSocket busy = new DatagramSocket(proxyPort); // the first server cannot bind and dies
		boot(true);
		Map<String, Thread> servers = ReflectionHelpers.getStaticField(NetworkProxy.class, "udpserver");
		// The server thread must exist and have ended.
		assertTrue(await(5, () -> servers.get(id) != null && !servers.get(id).isAlive()));
		busy.close();
		long start = System.currentTimeMillis();
		proxy.withIntent(new Intent(app, NetworkProxy.class).setAction("hu.kz.domremote.services.PROXY_START").putExtra("profileId", id))
				.startCommand(0, ++starts);
		// PROXY_START must return within a second after the dead server.
		assertTrue(System.currentTimeMillis() - start < 1000);
		ask(client("127.0.0.1"), "PING", stub.status("BIR0000B1"));

		// stopping drops the cached states at once; the login lasts until the handler stops
		proxy.withIntent(new Intent(app, NetworkProxy.class).setAction("hu.kz.domremote.services.PROXY_STOP").putExtra("profileId", id))
				.startCommand(0, ++starts);
		Map<?, ?> states = ReflectionHelpers.getStaticField(NetworkProxy.class, "deviceState");
		// The profile's cached states must leave the static map within 5 s.
		assertTrue(await(5, () -> !states.containsKey(id)));
		// These starts after the stop pass if they throw nothing.
		for (String action : new String[] { "PROXY_PING", "PROXY_APPINFO" })
			proxy.withIntent(new Intent(app, NetworkProxy.class).setAction("hu.kz.domremote.services." + action).putExtra("profileId", id))
					.startCommand(0, ++starts);
	}

	@Test
	public void withTheControllerDownTheScreenShowsNotConnectedUntilItIsBack() throws Exception {
		boot(false);
		List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		openScreen(shown);
		// With reconnectinterval 1 from setUp, logins are tried during the wait.
		Thread.sleep(2000); // logins are tried every second meanwhile
		idle();
		// Status 6 is expected while no controller answers, and the status line must have shown
		// only the disconnected text.
		assertEquals(6, binder.getConnectionStatus(id));
		assertEquals(Arrays.asList(app.getString(R.string.l_disconnected)), shown);
		startStub();
		assertTrue(await(15, () -> shown.contains(app.getString(R.string.l_connected))));
		ask(client("127.0.0.1"), "PING", stub.status("BIR0000B1"));
	}

	@Test
	public void withoutALicenceTheProxySettingIsRefusedAndNoProxyStarts() throws Exception {
		// Settings adds its fragment under the tag "settings".
		SettingsFragment fragment = (SettingsFragment) Robolectric.buildActivity(Settings.class).setup().get()
				.getFragmentManager().findFragmentByTag("settings");
		CheckBoxPreference useProxy = (CheckBoxPreference) fragment.findPreference("use_proxy");
		assertFalse(useProxy.isEnabled());
		assertFalse(useProxy.isChecked());
		// The default of true makes a missing value fail this check.
		assertFalse(app.getSharedPreferences(id, Context.MODE_PRIVATE).getBoolean("use_proxy", true));
		// The listener must refuse turning the proxy on.
		assertFalse(useProxy.getOnPreferenceChangeListener().onPreferenceChange(useProxy, true));
		useProxy.performClick(fragment.getPreferenceScreen());
		idle();
		assertFalse(useProxy.isChecked());
		// neither the settings nor the next boot start a proxy
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started;
		// None of the queued service starts may be for NetworkProxy.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			assertFalse(started.getComponent().getClassName().equals(NetworkProxy.class.getName()));
	}
}

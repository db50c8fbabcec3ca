/*
 * Runs coming home from end to end: Main's menu produces the start intent, the test builds
 * ComingHomeService from it, and simulated GPS fixes move the phone north of a fixed home point.
 * On arrival the service presses the configured trigger output on a ControllerStub listening
 * locally. setUp resets static state in NetworkManager, SettingsProvider and Constants, fakes a
 * connected Wi-Fi network, grants network and location permissions, loads the device tree into the
 * profile, and waits until the bound NetworkService reports a login. at() advances a private
 * elapsed-realtime clock, so each position has a chosen time gap from the previous one. The last
 * test checks that the settings screen keeps the coming-home preferences disabled, then drives the
 * module picker.
 */
package hu.kz.domremote2.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.Location;
import android.location.LocationManager;
import android.net.*;
import android.os.*;
import android.preference.Preference;
import android.widget.ListView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Coming home as Main starts it: ComingHomeService with locations given through the platform's
 * location manager, pressing its trigger device on the controller stand-in on 127.0.0.1; and the
 * coming-home settings, which the licence check guards.
 */
@RunWith(RobolectricTestRunner.class)
public class ComingHomeTest {
	/**
	 * settings() stores these as floats, so the service sees home rounded to float precision.
	 */
	private static final double HOME_LAT = 47.4979, HOME_LON = 19.0402;
	private static final String PORCH = "BIR0000B1-3"; // an output of the stand-in, off at start

	private Application app;
	private ControllerStub controller;
	private ServiceController<NetworkService> network;
	private ActivityController<Main> main;
	private ServiceController<ComingHomeService> comingHome;
	/**
	 * Starts at the current elapsed realtime; at() only ever adds to it, so position timestamps
	 * increase from one call to the next.
	 */
	private long clock = SystemClock.elapsedRealtimeNanos();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		// Clearing the cached selection forces the next setSelectedProfile to take effect on a
		// clean state rather than on a previous test's profile.
		ReflectionHelpers.setStaticField(Constants.class, "selectedProfile", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectionKnown", false);
		// An earlier test may have left a failed login reason or disabled reconnecting, and either
		// would affect this test's login.
		Constants.reason = 0;
		Constants.allowReconnect = true;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// In the same argument order as NetworkServiceTest.startStub: no wss, any free port, the
		// devices file, an empty password and a session timeout of 120.
		controller = new ControllerStub(false, 0, Paths.get("stubs/controller-devices.txt"), "", 120);
		controller.start();
		// The service is registered before Main is set up, so Main's bindService finds it.
		bindNetworkService();
		Profile p = new Profile("home", "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		app.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
				.putString("lan_ipaddr", "127.0.0.1").putString("lan_port", String.valueOf(controller.getPort()))
				.putString("DEVICES", new String(Files.readAllBytes(Paths.get("stubs/devices-tree.xml")), StandardCharsets.UTF_8)).commit();
		Constants.setSelectedProfile(app, p);
		main = Robolectric.buildActivity(Main.class).setup();
		// Every test relies on an established session, so nothing continues until the service
		// reports being logged in.
		assertTrue("no login", await(() -> IServiceMethods.Stub.asInterface(binder()).isLoggedIn()));
	}

	@After
	public void tearDown() {
		// Only tests that go through startFromMain build this service.
		if (comingHome != null)
			comingHome.destroy();
		network.destroy();
		controller.stop();
	}

	/** A NetworkService for whoever binds to it next. */
	private void bindNetworkService() {
		network = Robolectric.buildService(NetworkService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder());
	}

	private IBinder binder() {
		// onBind is called on whichever service is current, so after bindNetworkService replaces
		// it, later binds reach the new instance.
		return network.get().onBind(new Intent(app, NetworkService.class));
	}

	/** Home, the trigger device and (when given) the distance, as the settings screen stores them. */
	private void settings(String distance) {
		SharedPreferences.Editor e = app.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
				.putFloat("ch_latitude", (float) HOME_LAT).putFloat("ch_longitude", (float) HOME_LON).putString("comingHomeTriggerDevice", PORCH);
		// A null distance leaves distanceToHome unset, so the service falls back to its own
		// default.
		if (distance != null)
			e.putString("distanceToHome", distance);
		e.commit();
	}

	/** Main's menu item; the service gets the intent Main sends it. */
	private ComingHomeService startFromMain() throws RemoteException {
		// Clearing the list means getNextStartedService returns the intent from this click and not
		// an earlier one.
		shadowOf(main.get()).clearStartedServices();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_startcominghome));
		Intent start = shadowOf(main.get()).getNextStartedService();
		assertEquals("hu.kz.domremote.services.START_COMING_HOME", start.getAction());
		assertEquals("home", start.getStringExtra("profileId"));
		// The service is built from the exact intent Main sent, with start flags 0 and start id 1.
		comingHome = Robolectric.buildService(ComingHomeService.class, start).create().startCommand(0, 1);
		idle();
		assertTrue(running());
		assertTrue(menuShows(R.id.main_menu_stopcominghome));
		return comingHome.get();
	}

	/** What the service tells whoever binds to it. */
	private boolean running() throws RemoteException {
		return IComingHomeMethods.Stub.asInterface(comingHome.get().onBind(null)).isComingHomeRunning();
	}

	/** Main's menu, as its menu button pops it up, shows this item (start or stop coming home). */
	private boolean menuShows(int item) {
		// Each call pops the menu up fresh and dismisses it afterwards, so the next call reads a
		// new popup.
		main.get().findViewById(R.id.main_menubutton).performClick();
		boolean shown = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item).isVisible();
		ShadowPopupMenu.getLatestPopupMenu().dismiss();
		return shown;
	}

	/** The phone is this many metres north of home, this many seconds after the last position. */
	private void at(double metres, long secondsLater) {
		clock += secondsLater * 1000000000L;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// One degree of latitude is taken as 111195 m, so 5000 m adds about 0.04497°; longitude
		// stays at home, so the distance is purely northward.
		l.setLatitude(HOME_LAT + metres / 111195.0);
		l.setLongitude(HOME_LON);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// The elapsed-realtime stamp, not wall time, carries the gap set by secondsLater, so the
		// service sees exactly that spacing between positions.
		l.setElapsedRealtimeNanos(clock);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	private String notificationText() {
		// Reads the notification the service posts under id 2; null once that notification is
		// gone.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	private String porch() {
		// Asks for the status of the module without the "-3" channel suffix that PORCH carries.
		return controller.status("BIR0000B1");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls for at most 20 s, running the main looper in between. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void arrivingHomeLogsInPressesTheTriggerDeviceAndEndsTracking() throws Exception {
		settings(null); // no distance stored: the service's 50 m
		ComingHomeService service = startFromMain();
		// the notification on the service's own channel, quiet, with its stop action
		NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("DOMREMOTE_NOTIFICATION_CHANNEL");
		assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(channel.getId(), n.getChannelId());
		assertEquals(app.getString(R.string.t_cominghomerunning), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.m_stopcominghome), n.actions[0].title.toString());

		// The user leaves the app; NetworkService ends its session when it stops.
		main.pause().stop();
		network.destroy();
		// The replacement service has no session, so pressing the device on arrival needs a new
		// login.
		bindNetworkService();
		String before = porch();

		// At 5000 m the notification reads "5.0" km, and the trigger output must stay unchanged
		// while the phone is far away.
		at(5000, 0);
		assertEquals(app.getString(R.string.l_cominghomedistance, "Home", "5.0", "km"), notificationText());
		assertTrue(running());
		assertEquals(before, porch());

		// 20 m is within the default of 50 m, so this position counts as arriving.
		at(20, 10);
		assertTrue("the trigger device was not pressed", await(() -> "BIR0000B1O05".equals(porch())));
		// as written: tracking ends, the notification goes, Main is told; the service itself stays
		assertFalse(running());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(notificationText());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Main is brought back to the foreground so that its menu reflects the ended tracking.
		main.restart().resume();
		assertTrue(menuShows(R.id.main_menu_startcominghome));
	}

	@Test
	public void arrivingWithTheControllerDownSaysSoAndUnbinds() throws Exception {
		settings(null);
		ComingHomeService service = startFromMain();
		// Stopping the controller before arrival makes the press fail.
		controller.stop();
		at(5000, 0);
		at(20, 10);
		assertTrue("no message", await(() -> app.getString(R.string.t_unabletoconnect).equals(ShadowToast.getTextOfLatestToast())));
		// A non-empty list of unbound connections shows the service released its NetworkService
		// binding after the failure.
		assertTrue("still bound", await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty()));
	}

	@Test
	public void theNotificationsStopActionAsksAndStopsTracking() throws Exception {
		settings("50");
		ComingHomeService service = startFromMain();
		// The notification's first action is expected to open StopComingHomeDialog rather than
		// stop tracking directly.
		PendingIntent stop = shadowOf(service).getLastForegroundNotification().actions[0].actionIntent;
		Intent dialogIntent = shadowOf(stop).getSavedIntent();
		assertEquals(StopComingHomeDialog.class.getName(), dialogIntent.getComponent().getClassName());
		StopComingHomeDialog dialog = Robolectric.buildActivity(StopComingHomeDialog.class, dialogIntent).setup().get();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.a_confirmstopcominghome), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dialog.isFinishing());
		Intent sent = shadowOf(dialog).getNextStartedService();
		assertEquals("hu.kz.domremote.services.STOP_COMING_HOME", sent.getAction());
		// The intent the dialog sent is delivered to the same service instance, with start id 2.
		comingHome.withIntent(sent).startCommand(0, 2);
		idle();
		assertFalse(running());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(menuShows(R.id.main_menu_startcominghome));
	}

	@Test
	public void withinFifteenHundredMetresPositionsComeFinerAndTheSetDistanceDecides() throws Exception {
		settings("200");
		startFromMain();
		// far away the request takes a position only 5 s and 100 m after the last one
		at(3000, 0);
		// 3000 m and then 2940 m 10 s later is a move of 60 m, below the 100 m step, so the text
		// stays "3.0" km instead of reading 2.9.
		at(2940, 10);
		assertEquals(app.getString(R.string.l_cominghomedistance, "Home", "3.0", "km"), notificationText());
		// within 1500 m a position 5 m and half a second after the last one counts
		at(1400, 10);
		// 60 m in one second passes the finer limits, so the notification shows 1340 m as "1.3"
		// km.
		at(1340, 1);
		assertEquals(app.getString(R.string.l_cominghomedistance, "Home", "1.3", "km"), notificationText());
		// the set distance, not the default, ends the journey
		at(205, 1);
		assertTrue(running());
		at(195, 1);
		assertFalse(running());
		assertTrue(await(() -> "BIR0000B1O05".equals(porch())));
	}

	@Test
	public void theComingHomeSettingsAreRefusedWithoutALicenceAndThePickerOffersTheCatalogue() throws Exception {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_settings));
		Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// Main is stopped as it would be while the settings activity is in front.
		main.pause().stop();
		Settings settings = Robolectric.buildActivity(Settings.class, request).setup().get();
		idle();
		SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings");
		// the controller's catalogue, fetched as the settings screen does
		fragment.findPreference("modules").performClick(fragment.getPreferenceScreen());
		assertTrue(await(() -> app.getString(R.string.t_appinfosuccess).equals(ShadowToast.getTextOfLatestToast())));

		// The dialog shown now and an empty list of started activities are the baseline for
		// checking that the clicks below open nothing.
		Dialog shown = ShadowDialog.getLatestDialog();
		shadowOf(settings).clearNextStartedActivities();
		// For each key as it stands, the preference must be disabled, and clicking it must start
		// no activity, show no new dialog and store no trigger device.
		for (String key : new String[] { "comingHomeTriggerDevice", "#13", "distanceToHome" }) {
			Preference p = fragment.findPreference(key);
			assertFalse(key + " enabled without a licence", p.isEnabled());
			p.performClick(fragment.getPreferenceScreen());
			idle();
		}
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertSame(shown, ShadowDialog.getLatestDialog());
		assertFalse(app.getSharedPreferences("home", Context.MODE_PRIVATE).contains("comingHomeTriggerDevice"));

		// The picker itself: a category of the catalogue, then its device.
		ChooseComingHomeModule picker = Robolectric.buildActivity(ChooseComingHomeModule.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.choosemodule_list);
		tapRow(list, "BIR");
		assertFalse(picker.isFinishing());
		tapRow(list, "Porch light");
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's choice, type and address joined, must equal PORCH, so "BIR" plus
		// "0000B1-3".
		assertEquals(PORCH, Constants.chooseModule.getDeviceType() + Constants.chooseModule.getDeviceAddr());
	}

	/** Taps the list row whose item is this category or the device of this name. */
	private static void tapRow(ListView list, String name) {
		// Adapter items are either category strings or DomintellDevice objects; getView with a
		// null convertView builds a row to pass to performItemClick.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (name.equals(item) || item instanceof DomintellDevice && name.equals(((DomintellDevice) item).getDeviceName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		fail("no row " + name);
	}
}

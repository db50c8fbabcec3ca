package hu.kz.domremote2.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.*;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.dialogs.SelectProfile;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.*;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.SettingsProvider;

import java.net.DatagramSocket;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start and Main's jobs, through Splash and Main as the program joins them, against the
 * controller stand-in on 127.0.0.1 (stubs/controller-devices.txt) and the device tree
 * stubs/devices-tree.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainTest {
	/**
	 * The id of a row's on/off button, which most of the row checks pass as the button to read or
	 * click.
	 */
	private static final int ONOFF = R.id.listitem_layout_onoff;

	private Application app;
	private ServiceController<NetworkService> service;
	private Splash splash;
	/**
	 * The last password dialog filled in; it stays the latest dialog until a new one shows, so
	 * enterPassword skips it and waits for the next one.
	 */
	private AlertDialog answered;
	/**
	 * Every stub started in this test, kept so tearDown can stop each one.
	 */
	private final List<ControllerStub> stubs = new ArrayList<ControllerStub>();
	/**
	 * Grows with each profile() call, and saveProfiles writes the whole list each time, so
	 * twoProfiles' second call still keeps the first profile.
	 */
	private final List<Profile> profiles = new ArrayList<Profile>();
	/**
	 * The recorder adds to this list from the service's side while the test thread reads it inside
	 * await; the synchronized wrapper keeps each add and read whole.
	 */
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	/** The device lines NetworkService tells its clients of. */
	private final IClientNotification.Stub recorder = new IClientNotification.Stub() {
		@Override
		public void notifyDeviceChanged(String line) {
			// Lines keep their arrival order, so a test can tell a press from the release that
			// follows it by comparing indexOf and lastIndexOf.
			lines.add(line);
		}
		@Override
		public void notifyEvent(int eventid) {
		}
		@Override
		public void notifyEventWarning(int eventid, String msg) {
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app's singletons and shared state outlive a test in the same class loader.
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectedProfile", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectionKnown", false);
		// A fresh start needs no leftover reason code and needs reconnects allowed; earlier tests
		// can leave either one changed.
		Constants.reason = 0;
		Constants.allowReconnect = true;
		// Android's part: a Wi-Fi network, the permissions Splash asks for, and NetworkService,
		// made before any profile is stored so that only Splash logs in.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// create() runs while no profile is stored yet, so the service has no profile to log in
		// with at this point.
		service = Robolectric.buildService(NetworkService.class).create();
		IBinder binder = service.get().onBind(new Intent(app, NetworkService.class));
		// Any bindService call for NetworkService in this application now receives this binder, so
		// Splash and Main talk to the service built above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
		// Registered straight on the binder, so the recorder sees device lines from the first
		// login onward.
		IServiceMethods.Stub.asInterface(binder).addNotificationRequester(recorder.asBinder());
	}

	@After
	public void tearDown() {
		// Destroying the service and stopping each stub releases what a test opened before the
		// next test builds its own.
		service.destroy();
		for (ControllerStub s : stubs)
			s.stop();
	}

	private ControllerStub controller(String password) throws Exception {
		// The stub's device states come from controller-devices.txt and it checks the given
		// password; the tests that pass "" reach Main without a password dialog.
		ControllerStub s = new ControllerStub(false, 0, Paths.get("stubs/controller-devices.txt"), password, 120);
		s.start();
		stubs.add(s);
		return s;
	}

	private static String tree() throws Exception {
		// Read as UTF-8 and stored unchanged as the profile's DEVICES value.
		return new String(Files.readAllBytes(Paths.get("stubs/devices-tree.xml")), StandardCharsets.UTF_8);
	}

	/** Stores a profile whose controller is on this port, with this device tree (DEVICES). */
	private void profile(String id, String name, String wifi, int port, String devices) {
		profiles.add(new Profile(id, name, wifi, Profile.PROFILE));
		Constants.saveProfiles(app, profiles);
		// The LAN and internet entries both point at the stub's port, so the stub is reached
		// whichever of the two addresses the app chooses.
		app.getSharedPreferences(id, Context.MODE_PRIVATE).edit()
				.putString("lan_ipaddr", "127.0.0.1").putString("lan_port", String.valueOf(port))
				.putString("inet_ipaddr", "127.0.0.1").putString("inet_port", String.valueOf(port))
				.putString("DEVICES", devices).commit();
	}

	/** Starts the launcher activity; the caller answers its dialogs, then takes Main. */
	private void launch() {
		// setup() runs create, start and resume, after which Splash goes on with its login on its
		// own; nothing here waits for it.
		splash = Robolectric.buildActivity(Splash.class).setup().get();
	}

	private Main awaitMain() throws Exception {
		// A one-element array, because the lambda cannot assign a local variable; it keeps the
		// intent found inside the polling condition.
		final Intent[] next = new Intent[1];
		assertTrue("Splash did not open Main", await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
		// Built from Splash's own intent, so Main receives whatever extras Splash put into it.
		return Robolectric.buildActivity(Main.class, next[0]).setup().get();
	}

	private Main start(ControllerStub c, String devices) throws Exception {
		// An empty Wi-Fi name and a single profile, so Splash has only this profile to pick.
		profile("home", "Home", "", c.getPort(), devices);
		launch();
		return awaitMain();
	}

	/** Polls for at most 20 s, running the main looper in between. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			// idleFor moves the paused looper's clock on 20 ms and runs whatever falls due; the
			// sleep gives the stub's and the service's threads real time. A message posted 500 ms
			// ahead runs after about 25 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return true;
	}

	/** The labels of the rows on the screen now. */
	private static List<String> labels(Main main) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		List<String> labels = new ArrayList<String>();
		// Only the rows laid out are children of the ListView; the tall screen set in @Config fits
		// the seven rows of the root folder.
		for (int i = 0; i < list.getChildCount(); i++)
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.listitem_label)).getText().toString());
		return labels;
	}

	private static View row(Main main, String label) {
		int i = labels(main).indexOf(label);
		// The index in labels() is also the child index, because labels() walks the same children
		// in order; a label not on screen gives null.
		return i < 0 ? null : ((ListView) main.findViewById(R.id.main_list)).getChildAt(i);
	}

	private static boolean checked(Main main, String label, int button) {
		View r = row(main, label);
		// A missing row reads as unchecked, so an await on it keeps polling until the row appears.
		return r != null && ((CompoundButton) r.findViewById(button)).isChecked();
	}

	private static int level(Main main, String label) {
		View r = row(main, label);
		// -1 for a missing row, which no SeekBar progress can equal, since progress starts at 0.
		return r == null ? -1 : ((SeekBar) r.findViewById(R.id.listitem_layout_slider)).getProgress();
	}

	private static void click(Main main, String label, int button) {
		row(main, label).findViewById(button).performClick();
	}

	/** A drag of the row's slider to this position, as SeekBar reports it. */
	private static void slide(Main main, String label, int position) {
		SeekBar bar = (SeekBar) row(main, label).findViewById(R.id.listitem_layout_slider);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener's start and stop are called around setProgress so that whatever the row
		// does at the end of a drag runs, just as after a real touch.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(position);
		drag.onStopTrackingTouch(bar);
	}

	@Test
	public void startLogsInAndListsTheRootFolderWithTheStandInStates() throws Exception {
		Main main = start(controller(""), tree());
		String temp = "21.5 " + main.getString(R.string.l_tempunit);
		// Waits for the temperature text with its unit; after that the other rows are checked at
		// once, without polling.
		assertTrue(await(() -> row(main, "Living temp") != null
				&& temp.equals(((TextView) row(main, "Living temp").findViewById(R.id.listitem_currtemp)).getText().toString())));
		assertEquals(Arrays.asList("Kitchen light", "Living dimmer", "Living blind", "Door bell", "Night mode", "Living temp", "Upstairs"), labels(main));
		assertTrue(checked(main, "Kitchen light", ONOFF));
		assertEquals(50, level(main, "Living dimmer"));
		assertFalse(checked(main, "Night mode", ONOFF));
		assertEquals(main.getString(R.string.l_connected), main.findViewById(R.id.main_connstatus).getContentDescription());
	}

	@Test
	public void withTheStandInDownSplashSaysUnableToConnect() throws Exception {
		// Binding a DatagramSocket takes a free local port; closing it right after leaves the
		// profile pointing at a port that nothing answers on.
		DatagramSocket closed = new DatagramSocket();
		profile("home", "Home", "", closed.getLocalPort(), tree());
		closed.close();
		launch();
		assertTrue(await(() -> app.getString(R.string.t_unabletoconnect).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aWrongPasswordIsAskedForAgainUntilItIsRight() throws Exception {
		// With "secret" as the stub's password, Splash's first login attempt fails and the
		// password dialog is shown.
		ControllerStub c = controller("secret");
		profile("home", "Home", "", c.getPort(), tree());
		launch();
		enterPassword("guess");
		enterPassword("secret");
		Main main = awaitMain();
		assertTrue(await(() -> checked(main, "Kitchen light", ONOFF)));
	}

	@Test
	public void thePasswordDialogLeftWithBackEndsTheStart() throws Exception {
		profile("home", "Home", "", controller("secret").getPort(), tree());
		launch();
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		// cancel() is what Back does to the dialog; Splash must then finish without ever starting
		// Main.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertTrue(await(() -> splash.isFinishing()));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** Answers the next password dialog, which follows the "authentication failed" message. */
	private void enterPassword(String password) throws Exception {
		final AlertDialog[] d = new AlertDialog[1];
		// The poll accepts only a showing dialog that is not the one already answered, which
		// otherwise stays the latest.
		assertTrue("no password dialog", await(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0] != answered && d[0].isShowing()));
		assertEquals(app.getString(R.string.t_authfailed), ShadowToast.getTextOfLatestToast());
		answered = d[0];
		((EditText) shadowOf(d[0]).getView()).setText(password);
		d[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void mainSwitchesDevicesAndOpensFolders() throws Exception {
		ControllerStub c = controller("");
		Main main = start(c, tree());
		assertTrue(await(() -> checked(main, "Kitchen light", ONOFF)));

		click(main, "Kitchen light", ONOFF);
		// c.status gives the stub's whole status line for a module; both the stub's line and the
		// row's switch must change before the check passes.
		assertTrue(await(() -> "BIR0000B1O00".equals(c.status("BIR0000B1")) && !checked(main, "Kitchen light", ONOFF)));
		click(main, "Kitchen light", ONOFF);
		assertTrue(await(() -> "BIR0000B1O01".equals(c.status("BIR0000B1")) && checked(main, "Kitchen light", ONOFF)));

		// pressed, then released
		click(main, "Door bell", R.id.listitem_layout_pushbutton);
		// The push button sends a press and then a release, so a release line must be recorded
		// after the first press line.
		assertTrue(await(() -> lines.contains("I200000I1I01") && lines.lastIndexOf("I200000I1I00") > lines.indexOf("I200000I1I01")));

		click(main, "Living blind", R.id.listitem_layout_up);
		assertTrue(await(() -> "TRV0000V1O01".equals(c.status("TRV0000V1")) && checked(main, "Living blind", R.id.listitem_layout_up)));
		click(main, "Living blind", R.id.listitem_layout_down);
		assertTrue(await(() -> "TRV0000V1O02".equals(c.status("TRV0000V1")) && checked(main, "Living blind", R.id.listitem_layout_down)
				&& !checked(main, "Living blind", R.id.listitem_layout_up)));
		// A second tap on the down button, which is already on, turns the blind's command off
		// again, and the down button no longer shows checked.
		click(main, "Living blind", R.id.listitem_layout_down);
		assertTrue(await(() -> "TRV0000V1O00".equals(c.status("TRV0000V1")) && !checked(main, "Living blind", R.id.listitem_layout_down)));

		slide(main, "Living dimmer", 80);
		assertTrue(await(() -> "DIM0000D1D5000".equals(c.status("DIM0000D1")) && level(main, "Living dimmer") == 80));

		click(main, "Night mode", ONOFF);
		assertTrue(await(() -> "VAR0000M1O01".equals(c.status("VAR0000M1")) && checked(main, "Night mode", ONOFF)));

		// a folder opens, with the count of the outputs on inside it; Back goes up, then leaves
		c.apply("BIR0000B1-2%I"); // the hall light, inside "Upstairs"
		TextView folder = (TextView) main.findViewById(R.id.main_label);
		assertTrue(await(() -> "1".equals(((TextView) row(main, "Upstairs").findViewById(R.id.listitem_layout_activedevicecount)).getText().toString())));
		ListView list = (ListView) main.findViewById(R.id.main_list);
		int position = labels(main).indexOf("Upstairs");
		// performItemClick on the folder row opens the folder in place; the label at the top then
		// shows the folder's name.
		list.performItemClick(list.getChildAt(position), position, position);
		assertTrue(await(() -> labels(main).equals(Arrays.asList("Hall light", "Bedroom dimmer", "Bathroom fan"))));
		assertEquals("Upstairs", folder.getText().toString());
		assertTrue(checked(main, "Hall light", ONOFF));

		main.onBackPressed();
		assertTrue(await(() -> labels(main).size() == 7 && labels(main).get(0).equals("Kitchen light")));
		assertEquals(main.getString(R.string.app_name), folder.getText().toString());
		assertFalse(main.isFinishing());
		// At the root folder Back is no longer taken by the folder list, and the activity
		// finishes.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void rowsFollowTheDisplayType() throws Exception {
		ControllerStub c = controller("");
		String devices = "<devices>"
				+ "<device id='porch' type='BIR' address='0000B1-3' display='2' label='Porch'/>" // an output shown as a push button
				+ "<device id='hall' type='BIR' address='0000B1-2' display='5' label='Hall'/>" // an output shown as an indicator
				+ "<device id='level' type='VAR' address='0000M2' display='1' min='10' max='90' label='Heating level'/>" // a variable shown as a dimmer, 10..90
				+ "<device id='bell' type='I20' address='0000I1-1' label='Door bell'/></devices>";
		Main main = start(c, devices);
		// Waits for the row's first status, so the rows below exist before they are clicked.
		assertTrue(await(() -> level(main, "Heating level") == 10)); // level 20 is 10 above the minimum
		assertNotNull(row(main, "Porch").findViewById(R.id.listitem_layout_pushbutton));

		// an indicator only shows: a tap leaves it as the controller reports it and sends nothing
		click(main, "Hall", R.id.listitem_layout_led);
		assertFalse(checked(main, "Hall", R.id.listitem_layout_led));
		// press and release of an output toggles it; commands go out in order, so the hall stays off
		click(main, "Porch", R.id.listitem_layout_pushbutton);
		assertTrue(await(() -> "BIR0000B1O05".equals(c.status("BIR0000B1"))));

		// a long press holds the input for the long-press time
		row(main, "Door bell").findViewById(R.id.listitem_layout_pushbutton).performLongClick();
		assertTrue(await(() -> "I200000I1I01".equals(c.status("I200000I1"))));
		assertTrue(await(() -> "I200000I1I00".equals(c.status("I200000I1"))));

		slide(main, "Heating level", 40);
		assertTrue(await(() -> lines.contains("VAR0000M2D32"))); // level 50
		Thread.sleep(300); // the row is drawn again from the status
		assertTrue(await(() -> level(main, "Heating level") == 40));
	}

	/** Home and Cottage on two stand-ins; the cottage's has Night mode on and the kitchen light off. */
	private void twoProfiles(String lastProfile) throws Exception {
		// Two stubs on different ports, one for each profile, so which profile is in use can be
		// read from the states Main shows.
		ControllerStub home = controller(""), cottage = controller("");
		cottage.apply("VAR0000M1%I");
		cottage.apply("BIR0000B1-1%O");
		profile("home", "Home", "HomeNet", home.getPort(), tree());
		profile("cottage", "Cottage", "CottageNet", cottage.getPort(), tree());
		// With null, LAST_PROFILE stays unset, and Splash has neither a Wi-Fi match nor a last
		// profile to go by.
		if (lastProfile != null)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LAST_PROFILE", lastProfile).commit();
	}

	/** Main shows the states of the cottage's stand-in, or of the home one. */
	private static boolean at(Main main, boolean cottage) {
		// Both rows must agree: before any row is shown both read unchecked, so neither at(main,
		// true) nor at(main, false) can pass on an empty list.
		return checked(main, "Night mode", ONOFF) == cottage && checked(main, "Kitchen light", ONOFF) != cottage;
	}

	/** Taps "activate" on this profile's card in the profile dialog. */
	private void pickProfile(String name) throws Exception {
		final View[] activate = new View[1];
		assertTrue("no profile dialog with " + name, await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (!(d instanceof SelectProfile) || !d.isShowing())
				return false;
			ViewGroup pager = (ViewGroup) d.findViewById(R.id.manage_profiles_viewpager);
			// Only the cards the pager has already created are its children; the card whose name
			// matches decides which activate button gets tapped.
			for (int i = 0; i < pager.getChildCount(); i++) {
				View card = pager.getChildAt(i);
				if (((TextView) card.findViewById(R.id.manage_profiles_profilename)).getText().toString().equals(name))
					activate[0] = card.findViewById(R.id.manage_profiles_activate);
			}
			return activate[0] != null;
		}));
		activate[0].performClick();
	}

	@Test
	public void theWifiNamePicksTheProfileBeforeLastProfile() throws Exception {
		twoProfiles("home");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The cottage profile's Wi-Fi name, while LAST_PROFILE names home, so the Wi-Fi match must
		// win.
		shadowOf(wifi).setSSID("CottageNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		launch();
		Main main = awaitMain();
		assertEquals("cottage", Constants.getSelectedProfile(app).getProfileId());
		assertTrue(await(() -> at(main, true)));
	}

	@Test
	public void lastProfileIsTakenAndMainSwitchesToAnotherProfile() throws Exception {
		twoProfiles("cottage");
		launch();
		Main main = awaitMain();
		assertTrue(await(() -> at(main, true)));

		// The menu item opens the profile dialog over Main, and a pick there must switch Main to
		// the other stub.
		shadowOf(main).clickMenuItem(R.id.main_menu_selectprofile);
		pickProfile("Home");
		assertTrue(await(() -> at(main, false)));
		// The newly picked profile is also stored as LAST_PROFILE for the next start.
		assertEquals("home", PreferenceManager.getDefaultSharedPreferences(app).getString("LAST_PROFILE", null));
	}

	@Test
	public void withNoWifiMatchAndNoLastProfileADialogAsks() throws Exception {
		twoProfiles(null);
		// The controller is kept so the activity's lifecycle can be driven while the dialog is
		// still waiting for a pick.
		ActivityController<Splash> c = Robolectric.buildActivity(Splash.class).setup();
		splash = c.get();
		assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof SelectProfile));
		c.pause().stop().restart().start().resume(); // the screen goes off and on while it asks
		pickProfile("Cottage");
		Main main = awaitMain();
		assertTrue(await(() -> at(main, true)));
		// one start, one Main
		assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("InitializeThread"))));
		// awaitMain already took the one intent Splash started; a second start would have queued
		// another intent here.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}

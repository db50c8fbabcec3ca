/*
 * Tests the settings screen as Main's menu opens it, changing its preferences the way a user would
 * and checking what the service, the stored preferences and the screens then do. setUp clears the
 * app's static state, including the device tree fields, fakes the Wi-Fi "CafeNet", mounted storage
 * and granted permissions, and registers NetworkService's binder for the activities to bind to.
 * start stores and selects the profile "home" on a stub and waits until the service reports a
 * login. openSettings takes the intent Main started for a result, stops Main and builds Settings
 * from that intent; tap, type and choose then drive the preferences, and back returns the screen's
 * result to Main in the order Android delivers it. The tests cover reconnecting, language,
 * per-profile timers, licence gating, querying the modules, and pictures for the splash and
 * distributor backgrounds.
 */
package hu.kz.domremote2.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.*;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.*;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ListView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.*;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen as Main's menu opens it, driven through its preferences as a user would,
 * against the controller stand-in on 127.0.0.1 (stubs/controller-devices.txt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {
	private Application app;
	private ServiceController<NetworkService> serviceController;
	/**
	 * The service's interface, which the tests use for isLoggedIn and to send commands through
	 * sendData.
	 */
	private IServiceMethods service;
	private final List<ControllerStub> stubs = new ArrayList<ControllerStub>();
	/**
	 * Kept across openSettings and back, so Main's lifecycle can be stepped by hand around the
	 * settings screen.
	 */
	private ActivityController<Main> main;
	private ActivityController<Settings> settings;
	/**
	 * The intent Main started, which is needed both to build Settings and to hand its result back
	 * to Main.
	 */
	private Intent request;
	private SettingsFragment fragment;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app's singletons and shared state outlive a test in the same class loader.
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectedProfile", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectionKnown", false);
		Constants.reason = 0;
		Constants.allowReconnect = true;
		// The device tree fields are cleared too, so checks on rootDevices and devicesAll only see
		// what this test loads.
		Constants.rootDevices = null;
		Constants.actualParent = null;
		Constants.devicesAll = null;
		Constants.devicesbyCategory = null;
		// On the Wi-Fi "CafeNet", with storage and the permissions granted; NetworkService made
		// before any profile is stored, so that only Main logs in.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// "CafeNet" matches no profile's home_ssid, so once a home Wi-Fi name is set the phone
		// counts as away from home.
		shadowOf(wifi).setSSID("CafeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage mounted, SDCard's path is usable for the files the settings screen writes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serviceController = Robolectric.buildService(NetworkService.class).create();
		IBinder binder = serviceController.get().onBind(new Intent(app, NetworkService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
		service = IServiceMethods.Stub.asInterface(binder);
	}

	@After
	public void tearDown() {
		serviceController.destroy();
		for (ControllerStub s : stubs)
			s.stop();
	}

	private ControllerStub controller(boolean wss, Path devices) throws Exception {
		// The first argument turns WSS on for the stub; the password is always empty, so no test
		// here meets a password dialog.
		ControllerStub s = new ControllerStub(wss, 0, devices, "", 120);
		s.start();
		stubs.add(s);
		return s;
	}

	private ControllerStub controller(boolean wss) throws Exception {
		return controller(wss, Paths.get("stubs/controller-devices.txt"));
	}

	/** The profile "home" with its LAN address on this stand-in, selected; Main started on it. */
	private void start(ControllerStub c) throws Exception {
		Profile p = new Profile("home", "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		// Only the LAN address is stored here; the internet address is filled in later through the
		// settings screen itself.
		app.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
				.putString("lan_ipaddr", "127.0.0.1").putString("lan_port", String.valueOf(c.getPort()))
				.putString("DEVICES", new String(Files.readAllBytes(Paths.get("stubs/devices-tree.xml")), StandardCharsets.UTF_8)).commit();
		// The profile is selected directly, so Main starts on it without Splash.
		Constants.setSelectedProfile(app, p);
		main = Robolectric.buildActivity(Main.class).setup();
		// Main's login goes through the service, so isLoggedIn turning true means the session with
		// the stub is up.
		assertTrue("no login", await(() -> service.isLoggedIn()));
	}

	/** Main's menu item; Main goes to the background under the settings screen. */
	private void openSettings() {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_settings));
		// Main asks for a result, so the intent is queued among the activities started for a
		// result.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), started.intent.getComponent().getClassName());
		request = started.intent;
		// Pausing and stopping Main first matches what Android does when another screen covers it.
		main.pause().stop();
		settings = Robolectric.buildActivity(Settings.class, request).setup();
		idle();
		// The fragment is looked up by its tag "settings", so findPreference works on the screen
		// actually shown.
		fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentByTag("settings");
	}

	/** Back (or the screen's own finish) to Main, which gets the result as Android hands it over. */
	private Main back() {
		Settings s = settings.get();
		// A screen that has already finished itself is not sent Back a second time.
		if (!s.isFinishing())
			s.onBackPressed();
		settings.pause().stop().destroy();
		main.restart();
		// Android hands the result over before onResume, so receiveResult runs after restart and
		// before resume.
		shadowOf(main.get()).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		main.resume();
		idle();
		return main.get();
	}

	private Preference pref(String key) {
		return fragment.findPreference(key);
	}

	private void tap(Preference p) {
		// performClick with the preference's screen runs the same path as a tap on that row, which
		// may open a dialog or start an activity.
		p.performClick(fragment.getPreferenceScreen());
		idle();
	}

	/** Types the text in the preference's dialog and taps OK. */
	private void type(String key, String text) {
		EditTextPreference p = (EditTextPreference) pref(key);
		tap(p);
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the row of this value in the list preference's dialog. */
	private void choose(String key, String value) {
		ListPreference p = (ListPreference) pref(key);
		tap(p);
		// findIndexOfValue turns the stored value into its row in the dialog, and a click on that
		// row picks it.
		shadowOf((AlertDialog) p.getDialog()).clickOnItem(p.findIndexOfValue(value));
		idle();
	}

	private static void idle() {
		// Runs every task due on the main looper now, without moving its clock forward.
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

	/** The session is with this stand-in: a switch command from the service reaches it. */
	private boolean sessionWith(ControllerStub c) throws Exception {
		// The condition sends the command again on each poll until sendData succeeds and the
		// stub's line for that module matches; only the stub the session is with receives it.
		return await(() -> service.sendData("BIR0000B1-3%I") && "BIR0000B1O05".equals(c.status("BIR0000B1")));
	}

	private static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		// A black PNG of the given size, standing for the picture a user would pick.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void connectionSettingsReconnectTheServiceWithTheNewValues() throws Exception {
		// Three stubs: the first one for the start, one as the new LAN port, and one over WSS as
		// the internet address.
		ControllerStub first = controller(false), home = controller(false), away = controller(true);
		start(first);
		assertTrue(sessionWith(first));

		openSettings();
		type("lan_port", String.valueOf(home.getPort()));
		assertEquals(app.getString(R.string.pref_port, String.valueOf(home.getPort())), pref("lan_port").getTitle().toString());
		back();
		// After back the service must drop its session and log in again on the port just typed.
		assertTrue("not reconnected to the new LAN port", sessionWith(home));

		// Off the home Wi-Fi the WAN address is used, here over WSS with a user name.
		openSettings();
		// "HomeNet" differs from the Wi-Fi set up in setUp, so the app must use the internet
		// address from now on.
		type("home_ssid", "HomeNet");
		type("inet_ipaddr", "127.0.0.1");
		type("inet_port", String.valueOf(away.getPort()));
		// A tap toggles the checkbox, which turns WSS on for the profile.
		tap(pref("use_wss"));
		type("wssuser", "admin");
		assertEquals(app.getString(R.string.pref_homessid, "HomeNet"), pref("home_ssid").getTitle().toString());
		back();
		assertTrue("not reconnected to the WAN address", sessionWith(away));
		SharedPreferences profile = app.getSharedPreferences("home", Context.MODE_PRIVATE);
		assertEquals("admin", profile.getString("wssuser", null));
		assertTrue(profile.getBoolean("use_wss", false));
	}

	@Test
	public void anEmptyAddressIsRefused() throws Exception {
		start(controller(false));
		openSettings();
		type("lan_ipaddr", "");
		// An emptied address shows as unknown in the row's title.
		assertEquals(app.getString(R.string.pref_ipaddr, app.getString(R.string.l_unknown)), pref("lan_ipaddr").getTitle().toString());
		back();
		// the old session is closed, and the login is refused without an address
		assertTrue(await(() -> !service.isLoggedIn() && app.getString(R.string.t_unabletoconnect).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void anotherLanguageRestartsMainInIt() throws Exception {
		start(controller(false));
		Main before = main.get();
		openSettings();
		choose("language", "de");
		// The language is kept in the profile's own preferences, not in the default ones.
		assertEquals("de", app.getSharedPreferences("home", Context.MODE_PRIVATE).getString("language", null));
		back();
		// Main is recreated, so the controller holds a new instance that uses the chosen language.
		assertTrue(await(() -> main.get() != before));
		assertEquals("de", main.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void serviceTimersAndNotificationsAreStoredPerProfileForTheService() throws Exception {
		start(controller(false));
		openSettings();
		choose("reconnectinterval", "30");
		choose("serviceidletime", "5");
		choose("notraffictime", "300");
		tap(pref("noti_vibrate"));
		tap(pref("noti_lights"));
		tap(pref("noti_sound"));
		// The tap on the sound preference starts the system ringtone picker for a result.
		ShadowActivity.IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The picker's answer is fed back as the URI of the chosen tone.
		shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		back();

		SettingsProvider sp = SettingsProvider.getInstance(app);
		assertEquals(30, sp.getReconnecttime());
		assertEquals(5, sp.getServiceidletime());
		assertEquals(300, sp.getNotraffictime());
		assertTrue(sp.isUsevibrate());
		assertTrue(sp.isUsenotilights());
		assertEquals(tone.toString(), sp.getRingtone());
		assertEquals("30", app.getSharedPreferences("home", Context.MODE_PRIVATE).getString("reconnectinterval", null));
		// These values are stored per profile, so the default preferences must not hold them.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("reconnectinterval"));
	}

	@Test
	public void anInvalidKeyLeavesTheLicensedEntriesDisabledAndRefused() throws Exception {
		start(controller(false));
		openSettings();
		// The summary shows this device's serial, for use when asking for a key.
		assertEquals(String.format(app.getString(R.string.pref_old_key_summary), Constants.getDeviceSerial(app)), pref("LKO").getSummary());
		// the key typed into its row reaches the check, which refuses it; the screen opened again stays gated
		type("LKO", "ABCDE-FGHIJ-KLMNO-PQRST-0000");
		// The refused key is still stored in the default preferences, yet the application stays
		// unlicensed.
		assertEquals("ABCDE-FGHIJ-KLMNO-PQRST-0000", PreferenceManager.getDefaultSharedPreferences(app).getString("LKO", ""));
		assertFalse(Constants.isValidApplication(app));
		// A new settings screen is built from the same intent, to check the gating when the screen
		// is opened again.
		settings = Robolectric.buildActivity(Settings.class, request).setup();
		idle();
		fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentByTag("settings");
		for (String key : new String[] { "devpass", "use_proxy", "export", "import", "dropboxacc", "exportdropbox", "importdropbox",
				"googledriveacc", "exportgdrive", "importgdrive", "comingHomeTriggerDevice", "#13", "distanceToHome",
				"builddefault", "saveclockstates", "restoreclockstates", "savevarstates", "restorevarstates" })
			assertFalse(key + " enabled without a licence", pref(key).isEnabled());
		assertFalse(((CheckBoxPreference) pref("use_proxy")).isChecked());

		// Taps on the gated operations do nothing: no question, no file, no new screen.
		List<DomintellDevice> tree = Constants.rootDevices;
		// What the screen shows and has started before the taps, to compare against after them.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		int toasts = ShadowToast.shownToastCount();
		shadowOf(settings.get()).clearNextStartedActivities();
		for (String key : new String[] { "builddefault", "saveclockstates", "restoreclockstates", "savevarstates", "restorevarstates" })
			tap(pref(key));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertNull(shadowOf(settings.get()).getNextStartedActivity());
		assertFalse(settings.get().isFinishing());
		assertSame(tree, Constants.rootDevices);
		// Neither state file may be written by the gated save operations.
		assertFalse(new File(SDCard.getSDCardPath() + "domRemote/clockStates.dat").exists());
		assertFalse(new File(SDCard.getSDCardPath() + "domRemote/varStates.dat").exists());
	}

	@Test
	public void queryModulesFillsAndSavesTheCatalogueAndShowsTheWarnings() throws Exception {
		Path devices = Files.createTempFile("devices", ".txt");
		List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("stubs/controller-devices.txt"), StandardCharsets.ISO_8859_1));
		// The warning line goes in before the clock line of a copy of the devices file; reading
		// and writing as ISO-8859-1 leaves every other byte of the file unchanged.
		lines.add(lines.indexOf("CLK0000K1K07:30:00 3E 00/00/00 Wake up"), "!!Module DIM0000D9 does not answer!!");
		Files.write(devices, lines, StandardCharsets.ISO_8859_1);
		start(controller(false, devices));
		openSettings();
		tap(pref("modules"));
		assertTrue("no warning", await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains("!!Module DIM0000D9 does not answer!!");
		}));

		// the catalogue is stored with the profile, as APPINFO's lines describe the modules
		Constants.devicesAll = null;
		Constants.loadModuleDevices(app);
		Map<String, DomintellDevice> byAddr = new HashMap<String, DomintellDevice>();
		for (DomintellDevice d : Constants.devicesAll)
			byAddr.put(d.getDeviceType() + d.getDeviceAddr(), d);
		assertEquals("Kitchen light", byAddr.get("BIR0000B1-1").getDeviceName());
		assertEquals("Wake up", byAddr.get("CLK0000K1").getDeviceName());
		DomintellDevice level = byAddr.get("VAR0000M2");
		assertEquals(5, level.getMin());
		assertEquals(80, level.getMax());
		assertEquals("http://127.0.0.1:8081/mjpeg", byAddr.get("CAM0000C1").getCameraURL());
		assertEquals(2, byAddr.get("TPR0000R1").getChildDevices().size());
	}

	@Test
	public void aChosenSplashPictureShowsOnTheNextStart() throws Exception {
		start(controller(false));
		openSettings();
		tap(pref("splashimage"));
		Activity s = settings.get();
		ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		File chosen = picture(new File(app.getCacheDir(), "holiday.png"), 300, 100);
		shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		idle();

		// After the picture is picked, the screen starts the cropper on it.
		ShadowActivity.IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// The cropper runs by itself under Robolectric and must end with RESULT_OK and the cropped
		// file.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("splashUri", "");
		// The cropped picture is stored as a file under domRemote/backgrounds/ on the SD card
		// path.
		assertTrue(stored, stored.startsWith(SDCard.getSDCardPath() + "domRemote/backgrounds/") && new File(stored).exists());
		back();

		// the middle of the picture, in the shape of the screen (411 x 891)
		Splash next = Robolectric.buildActivity(Splash.class).create().get();
		Drawable shown = ((ImageView) next.findViewById(R.id.splash_picture)).getDrawable();
		assertTrue(shown instanceof BitmapDrawable);
		// The 300 x 100 picture is cut to the screen's 411:891 shape at its full height: 100 * 411
		// / 891 is 46.1, so the picture is 46 pixels wide.
		assertEquals(46, shown.getIntrinsicWidth());
		assertEquals(100, shown.getIntrinsicHeight());
	}

	@Test
	public void theDistributorBackgroundShowsBehindMainsList() throws Exception {
		start(controller(false));
		openSettings();
		tap(pref("ps_distributor"));
		Intent started = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(DistributorSettings.class.getName(), started.getComponent().getClassName());
		DistributorSettings distributor = Robolectric.buildActivity(DistributorSettings.class, started).setup().get();
		PreferenceScreen screen = distributor.getPreferenceScreen();
		// A tap on this preference turns the background on before a picture is chosen for it.
		screen.findPreference("use_bg_distr").performClick(screen);
		screen.findPreference("backgroundimage_distr").performClick(screen);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the gallery
		ShadowActivity.IntentForResult gallery = shadowOf(distributor).getNextStartedActivityForResult();
		// The picture is written to the output file the started intent names, and the empty result
		// intent only signals success.
		picture(new File(((Uri) gallery.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 120);
		shadowOf(distributor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
		distributor.finish();

		ListView list = (ListView) back().findViewById(R.id.main_list);
		assertTrue("no background behind the list", list.getBackground() instanceof BitmapDrawable);
		// The list's background is the 60 x 120 picture written above, with its full height of
		// 120.
		assertEquals(120, list.getBackground().getIntrinsicHeight());
	}

	/** The media store as far as a camera's output file needs it: a file scanned is handed back as its own URI. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void distributorBackgroundsComeFromTheCamerasFileAndTheGallerysChoice() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		start(controller(false));
		// Built directly, without the settings screen, since only its pictures are under test
		// here.
		DistributorSettings distributor = Robolectric.buildActivity(DistributorSettings.class).setup().get();
		PreferenceScreen screen = distributor.getPreferenceScreen();
		screen.findPreference("use_bg_distr").performClick(screen);
		// the camera writes the file it is given and answers with no intent
		screen.findPreference("backgroundimage_distr").performClick(screen);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(distributor).getNextStartedActivityForResult();
		DisplayMetrics dm = distributor.getResources().getDisplayMetrics();
		// The requested height is the screen height less the size of 25 dp rounded up: a
		// 1000-pixel screen at density 1.5 would ask for 1000 - 38 = 962.
		assertEquals(dm.heightPixels - (int) Math.ceil(25 * dm.density), camera.intent.getIntExtra("aspectY", 0));
		assertEquals(dm.heightPixels - (int) Math.ceil(25 * dm.density), camera.intent.getIntExtra("outputY", 0));
		picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 120);
		// A camera answers with no intent; the app must then read the file it named when starting
		// the camera.
		shadowOf(distributor).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// the gallery answers with the picture chosen
		screen.findPreference("backgroundimage_ls_distr").performClick(screen);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(distributor).getNextStartedActivityForResult();
		File chosen = picture(new File(app.getCacheDir(), "beach.png"), 120, 60);
		shadowOf(distributor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

		SettingsProvider sp = SettingsProvider.getInstance(app);
		// Each stored path decodes to the picture written for it, telling the camera's
		// 120-pixel-high file apart from the gallery's 60-pixel-high one.
		assertEquals(120, BitmapFactory.decodeFile(sp.getData("backgroundimage_distr")).getHeight());
		assertEquals(60, BitmapFactory.decodeFile(sp.getData("backgroundimage_ls_distr")).getHeight());
	}
}

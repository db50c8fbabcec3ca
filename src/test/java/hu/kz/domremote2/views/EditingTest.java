/*
 * Drives the app's editing screens end to end under Robolectric. Most tests first start a
 * ControllerStub on a local port and store one profile whose preferences point at it, holding a
 * root device list and the module catalogue. They then build Main and wait until the bound
 * NetworkService has logged in. A screen opened for a result is built from the intent its opener
 * recorded, and Screen.done() hands its result back, so each test moves through the screens in the
 * order a user would. The main looper is idled after each action, so posted work has run before
 * anything is asserted; setUp clears the app's static state and tearDown destroys the service and
 * stops the controller.
 */
package hu.kz.domremote2.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.*;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.ExpandableIconListViewAdapter;
import hu.kz.domremote2.adapters.ModuleListViewAdapter;
import hu.kz.domremote2.objects.Country;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.provider.ProfilePagerAdapter;
import hu.kz.domremote2.services.*;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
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
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Editing the components (with their modules, pictures, alerts and apps) and the profiles, through the
 * screens as Main's menu and the settings screen open them, against the controller stand-in on 127.0.0.1
 * (stubs/controller-devices.txt). The module catalogue is the profile's stored one (MODULES).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = "com.fasterxml.jackson.databind",
		shadows = { EditingTest.RealTabHost.class, EditingTest.RealTabSpec.class, EditingTest.MapperAsOnADevice.class })
public class EditingTest {
	/** Robolectric's TabHost shadow makes no tab indicator views, which EditDevice styles: the real TabHost does. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Like RealTabHost, this declares no @Implementation methods, so it redirects none of
	// TabSpec's calls and the class's own code runs.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric's framework shows Parcelable's hidden getStability() to reflection, which a device hides
	 * from apps; Jackson would write it into the copied components as "stability" and then refuse to read it.
	 */
	@Implements(ObjectMapper.class)
	public static class MapperAsOnADevice {
		/**
		 * Robolectric injects the ObjectMapper being constructed, so the constructor shadow below
		 * can run the real constructor on it and then adjust it.
		 */
		@RealObject
		private ObjectMapper mapper;

		@Implementation
		protected void __constructor__() {
			// The real no-argument constructor must run first, or the mapper would not be set up
			// before the mix-in is added.
			Shadow.invokeConstructor(ObjectMapper.class, mapper);
			// Every Parcelable, whatever its concrete class, takes on HiddenStability's
			// annotations, so getStability() is neither written out nor expected when reading.
			mapper.addMixIn(Parcelable.class, HiddenStability.class);
		}
	}

	// Serves only as a Jackson mix-in: its method is never called, and only its annotation is
	// copied onto Parcelable's method of the same name and signature.
	abstract static class HiddenStability {
		/**
		 * The annotation applies only because this name and signature match the framework method;
		 * with a different return type or name it would attach to nothing.
		 */
		@JsonIgnore
		abstract int getStability();
	}

	// Stored as the profile's MODULES in start(). It holds five modules of four types (BIR twice,
	// VAR, FAN and TE1), which the module-list tests count, filter and pick from.
	private static final String CATALOGUE = "<devices>" + device("BIR", "0000B1-1", "Kitchen light") + device("BIR", "0000B1-3", "Porch light")
			+ device("VAR", "0000M1", "Night mode") + device("FAN", "0000F1", "Bathroom fan") + device("TE1", "0000T1", "Living temp") + "</devices>";
	// The same element the catalogue lists first, so this root component and its catalogue module
	// share type, address and label.
	private static final String KITCHEN = device("BIR", "0000B1-1", "Kitchen light");

	private Application app;
	// Kept so that tearDown can destroy the service created in setUp.
	private ServiceController<NetworkService> serviceController;
	// The binder seen through its AIDL interface, as a client would use it; start() polls its
	// isLoggedIn().
	private IServiceMethods service;
	// Null until start() runs; the tests that never call start() leave it null, and tearDown
	// allows for that.
	private ControllerStub controller;
	// Set by start(); the helpers that read Main's list or use its menu need it.
	private Main main;

	// Each test begins with cleared static state, a connected Wi-Fi network, granted permissions
	// and mounted external storage. It also gets a created NetworkService whose binder is
	// registered for binding.
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app's singletons and shared state outlive a test in the same class loader.
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		// These two are written through reflection, while the fields after them are assigned
		// directly.
		ReflectionHelpers.setStaticField(Constants.class, "selectedProfile", null);
		ReflectionHelpers.setStaticField(Constants.class, "selectionKnown", false);
		Constants.reason = 0;
		Constants.allowReconnect = true;
		Constants.rootDevices = null;
		Constants.actualParent = null;
		Constants.devicesAll = null;
		Constants.devicesbyCategory = null;
		// deviceToCopy carries a copied component from one component list to the next; left set,
		// an earlier test's copy would be offered for pasting.
		Constants.deviceToCopy = null;
		Constants.profileList = null;
		// Gives the app an active, connected Wi-Fi network before anything asks the connectivity
		// service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Granted up front, so no screen in these tests stops to request a permission.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The picture and glyph steps write under SDCard.getSDCardPath(), which needs mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only create() is run: the service is bound below through its own onBind rather than
		// started.
		serviceController = Robolectric.buildService(NetworkService.class).create();
		IBinder binder = serviceController.get().onBind(new Intent(app, NetworkService.class));
		// From here on, a bindService call for NetworkService is answered with this same binder,
		// so Main and the test share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
		// For a binder living in this process, asInterface returns the local implementation, so
		// the test's calls run directly without parceling.
		service = IServiceMethods.Stub.asInterface(binder);
	}

	// The controller is checked for null because tests that build their screens directly never
	// call start().
	@After
	public void tearDown() {
		serviceController.destroy();
		if (controller != null)
			controller.stop();
	}

	// Builds one device element with single-quoted attributes, and the label fills both name and
	// label. For example, device("VAR", "0000M1", "Night mode") gives <device type='VAR'
	// address='0000M1' name='Night mode' label='Night mode'/>.
	private static String device(String type, String address, String label) {
		return "<device type='" + type + "' address='" + address + "' name='" + label + "' label='" + label + "'/>";
	}

	/** The profile "home" on the stand-in with these devices at the root, selected; Main started and logged in. */
	private void start(String... devices) throws Exception {
		// The controller must run before the preferences are written, because the port read with
		// getPort() goes into lan_port.
		controller = new ControllerStub(false, 0, Paths.get("stubs/controller-devices.txt"), "", 120);
		controller.start();
		Profile p = new Profile("home", "Home", "", Profile.PROFILE);
		// The profile list is saved first; each profile's settings live in a preferences file
		// named by its id, here "home".
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		// commit() writes synchronously, so Main, built a few lines below, reads these values.
		app.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
				.putString("lan_ipaddr", "127.0.0.1").putString("lan_port", String.valueOf(controller.getPort()))
				.putString("DEVICES", "<devices>" + String.join("", devices) + "</devices>").putString("MODULES", CATALOGUE)
				.putBoolean("noti_vibrate", true).commit();
		// Selected before Main is built, so Main opens on this profile.
		Constants.setSelectedProfile(app, p);
		// setup() takes Main through create, start, post-create, resume and visible, as a launch
		// would, which begins the connection.
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Login happens through the service over the network, on other threads, so this polls
		// instead of idling once.
		assertTrue("no login", await(() -> service.isLoggedIn()));
	}

	/** A screen started for a result, built from its intent; done() hands its result to the screen that started it. */
	private static class Screen<T extends Activity> {
		/**
		 * The activity that started this one; done() delivers the result to it.
		 */
		final Activity from;
		/**
		 * The very intent that was recorded; done() passes it back so the result is matched to the
		 * request it answers.
		 */
		final Intent intent;
		final T it;

		/**
		 * Takes the opener's next activity started for a result. It fails at once if nothing was
		 * started or a different class was, then builds that activity with the same intent, so its
		 * extras reach it.
		 */
		Screen(Activity from, Class<T> cls) {
			this.from = from;
			// Consumes one recorded start, so a Screen must be made right after the action that
			// opened it, or a later start would be taken instead.
			ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
			assertNotNull(cls.getSimpleName() + " was not opened", started);
			assertEquals(cls.getName(), started.intent.getComponent().getClassName());
			intent = started.intent;
			it = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
		}

		/**
		 * Requires that the activity has called finish(). The result code and data are then
		 * delivered to the opener together with the original intent, which ShadowActivity uses to
		 * look up the request code.
		 */
		void done() {
			assertTrue(it.getClass().getSimpleName() + " did not finish", it.isFinishing());
			shadowOf(from).receiveResult(intent, shadowOf(it).getResultCode(), shadowOf(it).getResultIntent());
			idle();
		}

		/**
		 * Idles after the click, so work the listener posts has run before the next step.
		 */
		void click(int id) {
			it.findViewById(id).performClick();
			idle();
		}

		/**
		 * Sets the text without idling: text watchers run during setText, and the value is read
		 * when save is clicked.
		 */
		void type(int id, String text) {
			((TextView) it.findViewById(id)).setText(text);
		}

		String text(int id) {
			return ((TextView) it.findViewById(id)).getText().toString();
		}

		<V extends View> V view(int id) {
			return it.findViewById(id);
		}
	}

	/** The texts of this view in each row of a list (RecyclerView, ListView, ViewPager), "" where a row has none. */
	private static List<String> texts(ViewGroup list, int textId) {
		// Idles first, so a pending adapter change is laid out before the children are read.
		idle();
		List<String> texts = new ArrayList<String>();
		// Reads the laid-out child views, not the adapter, so rows scrolled out of view would be
		// missing from the result.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(textId);
			// A row without the view yields "", which keeps the indexes equal to child positions;
			// row() relies on that.
			texts.add(text == null ? "" : text.getText().toString());
		}
		return texts;
	}

	// Returns the first child whose text matches; if none does, the test fails with the texts that
	// were shown.
	private static View row(ViewGroup list, int textId, String text) {
		int i = texts(list, textId).indexOf(text);
		assertTrue(text + " not in " + texts(list, textId), i >= 0);
		return list.getChildAt(i);
	}

	/** Main's rows, by their labels. */
	private List<String> rows() {
		// Main's list rows by label, as laid out after idling.
		return texts((ListView) main.findViewById(R.id.main_list), R.id.listitem_label);
	}

	private View mainRow(String label) {
		return row((ListView) main.findViewById(R.id.main_list), R.id.listitem_label, label);
	}

	// The menu item is handed straight to onOptionsItemSelected, and the Screen then expects Main
	// to have started EditComponents for a result.
	private Screen<EditComponents> editComponents() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_editcomponents));
		return new Screen<EditComponents>(main, EditComponents.class);
	}

	/** Back from the component list to Main. */
	private static void leave(Screen<EditComponents> ec) {
		// Pressing back is what finishes the list with its result, and done() passes that result
		// to Main before the test reads Main's rows.
		ec.it.onBackPressed();
		ec.done();
	}

	/** The component list's labels, in order. */
	@SuppressWarnings("unchecked")
	private static List<String> items(Screen<EditComponents> ec) {
		// Reads the adapter's item list rather than the row views, so the order is the model's own
		// after drags, pastes and swipes.
		List<String> labels = new ArrayList<String>();
		for (DomintellDevice d : (List<DomintellDevice>) ((DragListView) ec.view(R.id.editcomp_list)).getAdapter().getItemList())
			labels.add(d.getLabel());
		return labels;
	}

	private static View row(Screen<EditComponents> ec, String label) {
		// The DragListView keeps its row views in an inner RecyclerView, which is searched here.
		return row(((DragListView) ec.view(R.id.editcomp_list)).getRecyclerView(), R.id.editable_listitem_label, label);
	}

	// Ticks the row's checkbox directly, the way a tap would, and does not idle.
	private static void select(Screen<EditComponents> ec, String label) {
		((CheckBox) row(ec, label).findViewById(R.id.editable_listview_selected)).setChecked(true);
	}

	/** Taps a button of the component list, which must show. */
	private static void tap(Screen<EditComponents> ec, int button) {
		// performClick also works on a view that is not visible, so the visibility is asserted
		// first to keep a hidden button from being used.
		assertEquals("button not shown", View.VISIBLE, ec.view(button).getVisibility());
		ec.click(button);
	}

	/** A tap on a component's row opens its editor. */
	private static Screen<EditDevice> edit(Screen<EditComponents> ec, String label) {
		// The tap is on the row itself, not on one of its children, and that tap opens the editor.
		row(ec, label).performClick();
		return new Screen<EditDevice>(ec.it, EditDevice.class);
	}

	/** Drags a row by its handle onto another row's place, as a finger would, and lets go. */
	private static void drag(Screen<EditComponents> ec, String label, String onto) {
		// The touch moves down the list's horizontal middle, from the dragged row's centre to two
		// pixels above the target row's bottom. For example, with the row centre at y = 50 and the
		// target bottom at 200, it goes to 198 in steps of 14.8.
		DragListView lv = ec.view(R.id.editcomp_list);
		View from = row(ec, label);
		float x = lv.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f, to = row(ec, onto).getBottom() - 2;
		long t = SystemClock.uptimeMillis();
		// The down event comes before the long click, so the list knows where the finger is when
		// the drag begins.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A long click on the grab handle starts the drag.
		from.findViewById(R.id.editable_listitem_layout_grab).performLongClick();
		// Ten moves 20 ms apart, each a tenth of the way from y to the target.
		for (int i = 1; i <= 10; i++)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
		// Released at t + 300, after the last move at t + 200, where the last move ended.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, to, 0));
		// Advances the looper clock by a second, so the drop's delayed callbacks and animations
		// complete before items are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A row swiped right to its end, reported as the list reports it once the swipe's animation ends (which Robolectric cannot run). */
	private static void swipe(Screen<EditComponents> ec, String label) {
		// Each row view is the library's ListSwipeItem, the type the swipe listener takes.
		ListSwipeItem item = (ListSwipeItem) row(ec, label);
		// The listener is read from private fields of the list and of its swipe helper, so this
		// helper depends on those field names.
		ListSwipeHelper.OnSwipeListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(ec.view(R.id.editcomp_list), "mSwipeHelper"), "mSwipeListener");
		// Started and then ended to the right, the order in which the list reports a finished
		// swipe; the test then expects the row to be gone.
		l.onItemSwipeStarted(item);
		l.onItemSwipeEnded(item, ListSwipeItem.SwipeDirection.RIGHT);
		idle();
	}

	/** What the module list shows: categories ("BIR (Switch)"), or the modules' names under their type and address. */
	private static List<String> modules(Activity picker) {
		// Reads each row's label and info text. Where the info text is set it holds a module's
		// name and replaces the label; otherwise the label, a category, is kept.
		ListView lv = picker.findViewById(R.id.choosemodule_list);
		List<String> labels = texts(lv, R.id.listitem_label), names = texts(lv, R.id.listitem_layout_infotext);
		for (int i = 0; i < labels.size(); i++)
			if (names.get(i).length() > 0)
				labels.set(i, names.get(i));
		return labels;
	}

	/** Taps the category (by its type) or the module (by its name) in the module list. */
	private static void pick(Activity picker, String text) {
		List<String> shown = modules(picker);
		int i = 0;
		// Accepts the whole text or a text beginning with it and " (", so "FAN" finds its category
		// row while "BI" matches nothing.
		while (i < shown.size() && !shown.get(i).equals(text) && !shown.get(i).startsWith(text + " ("))
			i++;
		assertTrue(text + " not in " + shown, i < shown.size());
		ListView lv = picker.findViewById(R.id.choosemodule_list);
		// Clicks the child at that position with the position as its id, the way the list's own
		// tap reports it.
		lv.performItemClick(lv.getChildAt(i), i, i);
		idle();
	}

	/** Answers yes to the question on the screen, which must be this one. */
	private void confirm(int question) {
		// Takes the latest AlertDialog; the message check fails if some other question was shown
		// last.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(question), shadowOf(d).getMessage().toString());
		// Runs the positive button's listener, and the idle lets the work it posts finish.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Main's menu opens the settings screen. */
	private SettingsFragment settings() {
		// Opens the settings screen from Main's menu.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_settings));
		// Settings holds its fragment under the tag "settings". done() is never called on this
		// Screen, so Main gets no result from it.
		return (SettingsFragment) new Screen<Settings>(main, Settings.class).it.getFragmentManager().findFragmentByTag("settings");
	}

	/** The root components as stored (read anew: Main's rows then no longer follow the controller). */
	private List<DomintellDevice> stored() {
		// Reloads from storage into Constants.rootDevices and returns that list, so the assertions
		// see what was saved rather than what a screen holds.
		Constants.loadDevices(app);
		return Constants.rootDevices;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper that are due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls for at most 20 s, running the main looper in between. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		// A wall-clock limit, because work on other threads, such as the controller's replies,
		// needs real time to arrive.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			// Each round moves the looper clock 20 ms, so delayed posts run, and sleeps 20 ms, so
			// other threads progress. A condition that turns true after three rounds returns after
			// about 60 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return true;
	}

	// Adds a component from the catalogue through the editor, then checks it in the list, in Main,
	// on the controller and in storage.
	@Test
	public void aSwitchAddedFromTheCatalogueShowsInMainAndSwitchesTheOutput() throws Exception {
		start(KITCHEN);
		Screen<EditComponents> ec = editComponents();
		ec.click(R.id.editable_listitem_layout_add);
		Screen<EditDevice> ed = new Screen<EditDevice>(ec.it, EditDevice.class);
		ed.click(R.id.editdevice_choosedev);
		Screen<ChooseModule> catalogue = new Screen<ChooseModule>(ed.it, ChooseModule.class);
		// A category first, then a module within it.
		pick(catalogue.it, "BIR");
		pick(catalogue.it, "Porch light");
		catalogue.done();
		assertEquals("Porch light", ed.text(R.id.editdevice_label));
		ed.type(R.id.editdevice_label, "Porch");
		// its picture: the second of the fan category
		((Spinner) ed.view(R.id.editdevice_switch_category)).setSelection(3);
		// Idles so the category change reaches the icon grid before a picture is clicked.
		idle();
		((GridView) ed.view(R.id.editdevice_switch_icon)).performItemClick(null, 1, 1);
		ed.click(R.id.editdevice_save);
		ed.done();
		assertEquals(Arrays.asList("Kitchen light", "Porch"), items(ec));
		leave(ec);

		assertEquals(Arrays.asList("Kitchen light", "Porch"), rows());
		// The row's switch sends a command through the service, and the wait covers both the
		// controller's status and the row's toggle following it.
		mainRow("Porch").findViewById(R.id.listitem_layout_onoff).performClick();
		assertTrue(await(() -> "BIR0000B1O05".equals(controller.status("BIR0000B1"))
				&& ((CompoundButton) mainRow("Porch").findViewById(R.id.listitem_layout_onoff)).isChecked()));
		// Index 1, because the new component comes after Kitchen light.
		DomintellDevice porch = stored().get(1);
		// Type and address together; the address keeps the "-3" sub-channel picked from the
		// catalogue.
		assertEquals("BIR0000B1-3", porch.getDeviceType() + porch.getDeviceAddr());
		// Category position 3 with grid position 1, the second picture of that category, is stored
		// by its name.
		assertEquals("fan2_background", porch.getSwitchPicture());
	}

	// Edits, reorders, copies, pastes, deletes and undoes in one list session, then checks that
	// Main and storage agree and that the pasted copy has an id of its own.
	@Test
	public void componentsAreEditedMovedCopiedPastedDeletedAndRestored() throws Exception {
		start(KITCHEN, device("VAR", "0000M1", "Night mode"), device("BIR", "0000B1-3", "Porch light"));
		Screen<EditComponents> ec = editComponents();
		Screen<EditDevice> ed = edit(ec, "Kitchen light");
		ed.type(R.id.editdevice_label, "Kitchen lamp");
		ed.click(R.id.editdevice_save);
		ed.done();
		// Dropping Kitchen lamp on Night mode's place puts it below Night mode.
		drag(ec, "Kitchen lamp", "Night mode");
		assertEquals(Arrays.asList("Night mode", "Kitchen lamp", "Porch light"), items(ec));

		// a copy can be pasted once
		select(ec, "Porch light");
		tap(ec, R.id.editable_listitem_layout_copy);
		tap(ec, R.id.editable_listitem_layout_paste);
		assertEquals(Arrays.asList("Night mode", "Kitchen lamp", "Porch light", "Porch light"), items(ec));
		// After one paste the button is hidden, so the same copy is not offered again.
		assertEquals(View.INVISIBLE, ec.view(R.id.editable_listitem_layout_paste).getVisibility());

		// deleted after the question, and back (at the end) with undo
		select(ec, "Night mode");
		tap(ec, R.id.editable_listitem_layout_remove);
		// The removal waits for this question to be answered yes.
		confirm(R.string.a_confirmdeletecomponent);
		assertEquals(Arrays.asList("Kitchen lamp", "Porch light", "Porch light"), items(ec));
		// Undo brings the removed component back at the end of the list, not at its old place.
		tap(ec, R.id.editable_listitem_layout_undo);
		List<String> edited = Arrays.asList("Kitchen lamp", "Porch light", "Porch light", "Night mode");
		assertEquals(edited, items(ec));
		leave(ec);

		assertEquals(edited, rows());
		Set<String> ids = new HashSet<String>();
		List<String> labels = new ArrayList<String>();
		for (DomintellDevice d : stored()) {
			ids.add(d.getId());
			labels.add(d.getLabel());
		}
		assertEquals(edited, labels);
		// Four distinct ids, so the pasted Porch light did not keep the id of the one it was
		// copied from.
		assertEquals(4, ids.size());
	}

	// A checked row that is then swiped away must leave the selection: only Kitchen light, still
	// checked, is copied and pasted.
	@Test
	public void aSwipedAwayComponentLeavesTheSelection() throws Exception {
		start(KITCHEN, device("VAR", "0000M1", "Night mode"), device("BIR", "0000B1-3", "Porch light"));
		Screen<EditComponents> ec = editComponents();
		select(ec, "Kitchen light");
		select(ec, "Night mode");
		swipe(ec, "Night mode");
		assertEquals(Arrays.asList("Kitchen light", "Porch light"), items(ec));
		tap(ec, R.id.editable_listitem_layout_copy);
		tap(ec, R.id.editable_listitem_layout_paste);
		assertEquals(Arrays.asList("Kitchen light", "Porch light", "Kitchen light"), items(ec));
	}

	// Builds EditDevice directly with no device to edit, then hands it a DMX module through
	// Constants.chooseModule. A file sits where the glyph folder would go, and the icon dialog
	// must still open with groups.
	@Test
	public void aNewEntryWithNoDeviceHandedOverTakesADmxModuleAndOpensTheIconsWithoutAGlyphFolder() throws Exception {
		start(KITCHEN);
		new File(SDCard.getSDCardPath() + "domRemote").mkdirs();
		assertTrue(new File(SDCard.getSDCardPath() + "domRemote/glyphs").createNewFile()); // no folder can be made there
		// With deviceToEdit null, the editor starts a new entry.
		Constants.deviceToEdit = null;
		EditDevice ed = Robolectric.buildActivity(EditDevice.class).setup().get();
		ed.findViewById(R.id.editdevice_choosedev).performClick();
		DomintellDevice dmx = new DomintellDevice();
		dmx.setDeviceType("DMX");
		dmx.setDeviceAddr("0000X1");
		dmx.setDeviceName("Stage");
		// The result below carries no data, so the editor has to take the chosen module from here.
		Constants.chooseModule = dmx;
		// Answers the request the choose button recorded, with that request's own intent.
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("Stage", ((TextView) ed.findViewById(R.id.editdevice_label)).getText().toString());
		// The DMX channel field shows for this module type.
		assertEquals(View.VISIBLE, ed.findViewById(R.id.editdevice_dmxchannels).getVisibility());
		ed.findViewById(R.id.editdevice_icon).performClick();
		idle();
		ExpandableListView icons = ShadowDialog.getLatestDialog().findViewById(R.id.icondialog_list);
		// Built-in icon groups are still listed even though the glyph folder cannot be created.
		assertTrue(icons.getExpandableListAdapter().getGroupCount() > 0);
	}

	// A folder is a new entry with no module. A component copied at the root is pasted inside it
	// after the lists are closed and reopened, and the copy still switches the output.
	@Test
	public void aFolderIsAddedAndDevicesArePutIntoIt() throws Exception {
		start(KITCHEN);
		Screen<EditComponents> ec = editComponents();
		ec.click(R.id.editable_listitem_layout_add);
		Screen<EditDevice> ed = new Screen<EditDevice>(ec.it, EditDevice.class);
		// no module: a folder, with a built-in picture from the icon chooser
		ed.type(R.id.editdevice_label, "Garden");
		ed.click(R.id.editdevice_icon);
		ExpandableListView icons = ShadowDialog.getLatestDialog().findViewById(R.id.icondialog_list);
		// Expanding group 0 puts its children into the flat positions used by the click below.
		icons.expandGroup(0);
		// The third child's tag array keeps its index within the group at CHILDINDEX.
		View third = icons.getExpandableListAdapter().getChildView(0, 2, false, null, icons);
		assertEquals(2, ((Integer[]) third.getTag())[ExpandableIconListViewAdapter.CHILDINDEX].intValue());
		icons.performItemClick(null, 3, 0); // the group, "no picture", "browse", then the first built-in one
		ed.click(R.id.editdevice_save);
		ed.done();
		// The copy outlives this list: it is pasted later in a list opened inside the folder.
		select(ec, "Kitchen light");
		tap(ec, R.id.editable_listitem_layout_copy);
		leave(ec);
		assertEquals(Arrays.asList("Kitchen light", "Garden"), rows());

		((ListView) main.findViewById(R.id.main_list)).performItemClick(mainRow("Garden"), 1, 1);
		assertEquals(Collections.emptyList(), rows());
		ec = editComponents();
		// The component list opened inside the folder shows the folder's label.
		assertEquals("Garden", ec.text(R.id.main_label));
		tap(ec, R.id.editable_listitem_layout_paste);
		leave(ec);
		assertEquals(Arrays.asList("Kitchen light"), rows());
		mainRow("Kitchen light").findViewById(R.id.listitem_layout_onoff).performClick();
		// The pasted child switches the same output as the root component it came from.
		assertTrue(await(() -> "BIR0000B1O00".equals(controller.status("BIR0000B1"))));

		DomintellDevice garden = stored().get(1);
		// An entry saved with no module is stored with type CUSTOM.
		assertEquals("CUSTOM", garden.getDeviceType());
		assertEquals("ic_switch_up", garden.getGlyph());
		assertEquals("Kitchen light", garden.getChildDevices().get(0).getLabel());
		// The child pasted from the copy has a new id, unlike the root component it was copied
		// from.
		assertNotEquals(Constants.rootDevices.get(0).getId(), garden.getChildDevices().get(0).getId());
	}

	// Uses ModuleListViewAdapter on its own, without start(), so no controller is running.
	@Test
	public void theModuleListFiltersItsCategoriesAndShowsItemsAddedLater() throws Exception {
		ModuleListViewAdapter<String> categories = new ModuleListViewAdapter<String>(app, R.layout.listitem_layout, R.id.listitem_label,
				new ArrayList<String>(Arrays.asList("BIR", "FAN", "VAR")));
		// The filter's result arrives after filter() returns, so the count is polled; "fa" leaves
		// only FAN.
		categories.getFilter().filter("fa");
		assertTrue(await(() -> categories.getCount() == 1 && "FAN".equals(categories.getItem(0))));
		// Built without an item list and filled later; the count shows that add() reaches the
		// shown items.
		ModuleListViewAdapter<String> empty = new ModuleListViewAdapter<String>(app, R.layout.listitem_layout);
		empty.add("BIR");
		assertEquals(1, empty.getCount());
	}

	// An alert on the on state gives one notification with the component's label and the typed
	// message, while the off state gives none.
	@Test
	public void anAlertSetOnAVariableNotifiesWithItsMessageWhenTheControllerReportsTheState() throws Exception {
		start(device("VAR", "0000M1", "Night mode"));
		Screen<EditComponents> ec = editComponents();
		Screen<EditDevice> ed = edit(ec, "Night mode");
		((CheckBox) ed.view(R.id.editdevice_radio_usenoti)).setChecked(true);
		((RadioButton) ed.view(R.id.editdevice_radio_on)).setChecked(true);
		ed.type(R.id.editdevice_notificationmsg, "Night mode is on");
		ed.click(R.id.editdevice_save);
		ed.done();
		leave(ec);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// apply() changes the controller's state, and the notification depends on that state being
		// reported to the app.
		controller.apply("VAR0000M1%I");
		assertTrue("no notification", await(() -> shadowOf(nm).size() == 1));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Night mode", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Night mode is on", n.extras.getString(Notification.EXTRA_TEXT));
		// Vibration follows noti_vibrate, which start() set to true.
		assertTrue("noti_vibrate is on", nm.getNotificationChannel(n.getChannelId()).shouldVibrate());

		// off is not the watched state
		nm.cancelAll();
		// Off is reported after the notifications are cleared.
		controller.apply("VAR0000M1%O");
		// Waiting until the row shows off ensures the report was handled before the test asserts
		// that no notification came.
		assertTrue(await(() -> !((CompoundButton) mainRow("Night mode").findViewById(R.id.listitem_layout_onoff)).isChecked()));
		assertEquals(0, shadowOf(nm).size());
	}

	// The aux button of a radio lists installed apps; the button shows the chosen app's label
	// while the package name is stored.
	@Test
	public void aRadiosAuxButtonGetsAnAppFromTheList() throws Exception {
		PackageInfo player = new PackageInfo();
		player.packageName = "org.example.player";
		player.versionName = "1.0";
		player.applicationInfo = new ApplicationInfo();
		player.applicationInfo.packageName = player.packageName;
		player.applicationInfo.nonLocalizedLabel = "Music player";
		// An installed package with a plain label, so the list has a known entry to pick.
		shadowOf(app.getPackageManager()).installPackage(player);
		start(device("AMP", "0000A1-1", "Kitchen radio"));
		Screen<EditComponents> ec = editComponents();
		Screen<EditDevice> ed = edit(ec, "Kitchen radio");
		ed.click(R.id.editdevice_aux1sw);
		// the apps are listed after a wait, in a dialog of their own
		assertTrue("no app list", await(() -> appList() != null));
		ListView apps = appList();
		int i = texts(apps, R.id.listitem_label).indexOf("Music player");
		// The app must be found, and in a row after the first.
		assertTrue(i > 0);
		apps.performItemClick(apps.getChildAt(i), i, i);
		assertEquals("Music player", ed.text(R.id.editdevice_aux1sw));
		ed.click(R.id.editdevice_save);
		ed.done();
		leave(ec);
		// The stored value is the package name, not the label shown on the button.
		assertEquals("org.example.player", stored().get(0).getAux1Sw());
	}

	/** The list of the dialog on the screen, once it shows one. */
	private static ListView appList() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that was dismissed still counts as the latest one, so isShowing() is checked.
		View content = d == null || !d.isShowing() ? null : ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		return content instanceof ListView ? (ListView) content : null;
	}

	// Starts with four components, so a fifth may be added from a permitted type and a sixth is
	// refused.
	@Test
	public void withoutALicenceTheFullVersionModuleTypesAndTheSixthComponentAreRefused() throws Exception {
		start(KITCHEN, device("BIR", "0000B1-2", "Hall light"), device("BIR", "0000B1-3", "Porch light"), device("VAR", "0000M1", "Night mode"));
		Screen<EditComponents> ec = editComponents();
		ec.click(R.id.editable_listitem_layout_add);
		Screen<EditDevice> ed = new Screen<EditDevice>(ec.it, EditDevice.class);
		ed.click(R.id.editdevice_choosedev);
		Screen<ChooseModule> catalogue = new Screen<ChooseModule>(ed.it, ChooseModule.class);
		// Categories show their type with a translated name where one exists; VAR has none, and
		// the entry for all modules comes last.
		List<String> categories = Arrays.asList("BIR (" + app.getString(R.string.r_switch) + ")", "FAN (" + app.getString(R.string.l_sw_category_fan) + ")",
				"TE1 (" + app.getString(R.string.r_temp) + ")", "VAR", app.getString(R.string.l_viewall));
		assertEquals(categories, modules(catalogue.it));
		pick(catalogue.it, "FAN");
		// FAN is refused with a toast that names the type, and the list stays on the categories.
		assertEquals(String.format(app.getString(R.string.t_freeversionmodulelimit), "FAN"), ShadowToast.getTextOfLatestToast());
		assertEquals(categories, modules(catalogue.it));
		pick(catalogue.it, "BIR");
		// BIR lists both catalogue switches, including Kitchen light, which is already a root
		// component.
		assertEquals(Arrays.asList("Kitchen light", "Porch light"), modules(catalogue.it));
		// Back from the module rows returns to the categories, where the entry for all modules is
		// then picked.
		catalogue.it.onBackPressed();
		pick(catalogue.it, app.getString(R.string.l_viewall));
		// All five catalogue modules are listed.
		assertEquals(5, modules(catalogue.it).size());
		((EditText) catalogue.view(R.id.choosemodule_search)).setText("night");
		// The search is matched without regard to case, and its result arrives later, so the list
		// is polled.
		assertTrue(await(() -> modules(catalogue.it).equals(Arrays.asList("Night mode"))));
		pick(catalogue.it, "Night mode");
		catalogue.done();
		ed.click(R.id.editdevice_save);
		ed.done();
		// Five: the four from start() plus Night mode.
		assertEquals(5, items(ec).size());

		ec.click(R.id.editable_listitem_layout_add);
		// The sixth add is refused before any editor starts.
		assertNull("an editor opened", shadowOf(ec.it).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.t_freeversionlimit), ShadowToast.getTextOfLatestToast());
		assertEquals(5, items(ec).size());
	}

	@Test
	public void theTemperatureSensorPickerOffersTemperatureModulesAndTheSettingsStoreTheChoice() throws Exception {
		start(KITCHEN);
		SettingsFragment settings = settings();
		// nothing on the settings screen opens this picker: its request is made here as the fragment makes it
		settings.startActivityForResult(new Intent(app, ChooseTempModule.class), 4);
		Screen<ChooseTempModule> picker = new Screen<ChooseTempModule>(settings.getActivity(), ChooseTempModule.class);
		// Only TE1 and VAR are offered here, unlike the full catalogue.
		assertEquals(Arrays.asList("TE1 (" + app.getString(R.string.r_temp) + ")", "VAR"), modules(picker.it));
		pick(picker.it, "TE1");
		pick(picker.it, "Living temp");
		picker.done();
		// The choice is stored in the profile's preferences as type followed by address.
		assertEquals("TE10000T1", app.getSharedPreferences("home", Context.MODE_PRIVATE).getString("selectedtempsensor", null));
	}

	// Two pickers overlap: the first is destroyed only after the second has set up, and the second
	// must still list its modules.
	@Test
	public void aPickerDestroyedLateLeavesTheModulesOfTheOneOpen() throws Exception {
		start(KITCHEN);
		ActivityController<ChooseTempModule> first = Robolectric.buildActivity(ChooseTempModule.class).setup();
		first.get().finish();
		ChooseTempModule next = Robolectric.buildActivity(ChooseTempModule.class).setup().get();
		// Destroyed after next has loaded, and the picks below still need next's modules.
		first.pause().stop().destroy();
		pick(next, "TE1");
		assertEquals(Arrays.asList("Living temp"), modules(next));
	}

	@Test
	public void theDefaultHierarchyAddressesAFanSubChannelByItsModule() throws Exception {
		start(KITCHEN);
		SettingsFragment settings = settings();
		DomintellDevice fan = new DomintellDevice();
		fan.setDeviceType("FAN");
		fan.setDeviceAddr("0000F1-2");
		// The name carries a bracketed place, and the default build puts the device one level
		// below a root entry.
		fan.setDeviceName("Bathroom fan [Home|Bath]");
		// The hierarchy is built from this list alone.
		Constants.devicesAll = new ArrayList<DomintellDevice>(Arrays.asList(fan));
		// the entry is behind the licence check: its listener is called as a tap would call it
		android.preference.Preference build = settings.findPreference("builddefault");
		build.getOnPreferenceClickListener().onPreferenceClick(build);
		confirm(R.string.q_thiswillerasecurrentconfig);
		// Address 0000F1-2 becomes 0000F1: the child is addressed by its module, without the
		// sub-channel.
		assertEquals("0000F1", Constants.rootDevices.get(0).getChildDevices().get(0).getDeviceAddr());
	}

	/** The profile cards in order, by their names; "+" is the card that adds one. */
	private static List<String> cards(ManageProfiles mp) {
		// Asks the adapter rather than the pager's views, so cards that are not laid out count
		// too.
		ProfilePagerAdapter adapter = (ProfilePagerAdapter) ((ViewPager) mp.findViewById(R.id.manage_profiles_viewpager)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getCardItemAt(i).getType() == Profile.PROFILE ? adapter.getCardItemAt(i).getProfileName() : "+");
		return names;
	}

	/** Turns to the card and taps its button: edit, or add on the last card. */
	private static Screen<EditProfile> tapCard(ManageProfiles mp, String name, int button) {
		// Made current without smooth scrolling, so the card's view is laid out before the pager's
		// children are searched.
		ViewPager pager = mp.findViewById(R.id.manage_profiles_viewpager);
		pager.setCurrentItem(cards(mp).indexOf(name), false);
		// The add card is found by its own text, since it has no profile name.
		row(pager, R.id.manage_profiles_profilename, "+".equals(name) ? mp.getString(R.string.l_addnewprofile) : name).findViewById(button).performClick();
		return new Screen<EditProfile>(mp, EditProfile.class);
	}

	@SuppressWarnings("unchecked")
	private static void choose(Screen<EditProfile> ep, int spinner, Object item) {
		// getPosition compares with equals, so the item passed must be equal to one the spinner
		// offers.
		Spinner s = ep.view(spinner);
		int i = ((ArrayAdapter<Object>) s.getAdapter()).getPosition(item);
		assertTrue(item + " not offered", i >= 0);
		s.setSelection(i);
	}

	@Test
	public void profilesAreAddedEditedAndDeletedAndKeepTheirCardOrder() throws Exception {
		WifiConfiguration cottageNet = new WifiConfiguration();
		// Android stores an SSID in quotes, while the spinner is picked by the bare name
		// "CottageNet".
		cottageNet.SSID = "\"CottageNet\"";
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(cottageNet);
		start(KITCHEN);
		SettingsFragment settings = settings();
		// The preference is clicked with its screen, which starts ManageProfiles as a plain
		// activity, not for a result.
		settings.findPreference("ps_profiles").performClick(settings.getPreferenceScreen());
		Intent started = shadowOf(settings.getActivity()).getNextStartedActivity();
		assertEquals(ManageProfiles.class.getName(), started.getComponent().getClassName());
		ManageProfiles mp = Robolectric.buildActivity(ManageProfiles.class, started).setup().get();
		assertEquals(Arrays.asList("Home", "+"), cards(mp));

		// a name is needed
		Screen<EditProfile> ep = tapCard(mp, "+", R.id.manage_profiles_addnew);
		ep.click(R.id.manage_profiles_save);
		// Saving with no name shows a toast, and the form stays open.
		assertEquals(app.getString(R.string.t_profilenameempty), ShadowToast.getTextOfLatestToast());
		assertFalse(ep.it.isFinishing());
		ep.type(R.id.manage_profiles_profilename, "Cottage");
		ep.type(R.id.manage_profiles_cityname, "Eger");
		choose(ep, R.id.manage_profiles_country, new Country("hu"));
		choose(ep, R.id.manage_profiles_wifiname, "CottageNet");
		ep.click(R.id.manage_profiles_photo);
		// The photo button asks for a picture for a result.
		ShadowActivity.IntentForResult gallery = shadowOf(ep.it).getNextStartedActivityForResult();
		File photo = new File(app.getCacheDir(), "cottage.png");
		// A real 400 by 300 PNG, so the crop step has an image to read.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The picked file comes back as a file Uri in the result's data.
		shadowOf(ep.it).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The crop screen opened next is finished as it was built, and its result goes back to the
		// profile form.
		new Screen<CropImageActivity>(ep.it, CropImageActivity.class).done();
		ep.click(R.id.manage_profiles_save);
		ep.done();
		assertEquals(Arrays.asList("Home", "Cottage", "+"), cards(mp));
		// The saved profile is looked up by the id that the form returned in its result.
		Profile cottage = Constants.findProfile(app, shadowOf(ep.it).getResultIntent().getStringExtra("profileId")); // as stored
		assertEquals(Arrays.asList("Cottage", "CottageNet", "Eger", "hu"), Arrays.asList(cottage.getProfileName(),
				cottage.getAutoSelectWifiNetworkName(), cottage.getProfileCity(), cottage.getProfileCountryCode()));
		// The picture is stored under domRemote/backgrounds on the card, and the file must exist.
		assertTrue(cottage.getProfilePicture(), cottage.getProfilePicture().startsWith(SDCard.getSDCardPath() + "domRemote/backgrounds/")
				&& new File(cottage.getProfilePicture()).exists());

		// edited: the form shows what is stored
		ep = tapCard(mp, "Cottage", R.id.manage_profiles_edit);
		assertEquals("Eger", ep.text(R.id.manage_profiles_cityname));
		assertEquals(new Country("hu"), ((Spinner) ep.view(R.id.manage_profiles_country)).getSelectedItem());
		assertEquals("CottageNet", ((Spinner) ep.view(R.id.manage_profiles_wifiname)).getSelectedItem());
		ep.type(R.id.manage_profiles_profilename, "Summer house");
		ep.click(R.id.manage_profiles_save);
		ep.done();
		ep = tapCard(mp, "+", R.id.manage_profiles_addnew);
		ep.type(R.id.manage_profiles_profilename, "Flat");
		ep.click(R.id.manage_profiles_save);
		ep.done();
		assertEquals(Arrays.asList("Home", "Summer house", "Flat", "+"), cards(mp));

		// deleted after the question, with its settings; the others keep their order
		app.getSharedPreferences(cottage.getProfileId(), Context.MODE_PRIVATE).edit().putString("lan_port", "17481").commit();
		ep = tapCard(mp, "Summer house", R.id.manage_profiles_edit);
		ep.click(R.id.manage_profiles_delete);
		confirm(R.string.a_confirmdeleteprofile);
		ep.done();
		assertEquals(Arrays.asList("Home", "Flat", "+"), cards(mp));
		// The stored list, by its string form, keeps the remaining profiles in their order.
		assertEquals("[Home, Flat]", Constants.getProfiles(app).toString()); // as stored
		assertTrue(app.getSharedPreferences(cottage.getProfileId(), Context.MODE_PRIVATE).getAll().isEmpty());
	}

	// No profile exists and start() is not called, so controller stays null; the first profile is
	// added from the add card.
	@Test
	public void aProfileIsAddedWhileNoneIsSelected() throws Exception {
		ManageProfiles mp = Robolectric.buildActivity(ManageProfiles.class).setup().get();
		Screen<EditProfile> ep = tapCard(mp, "+", R.id.manage_profiles_addnew);
		ep.type(R.id.manage_profiles_profilename, "Cottage");
		ep.click(R.id.manage_profiles_save);
		ep.done();
		assertEquals(Arrays.asList("Cottage", "+"), cards(mp));
		assertEquals("[Cottage]", Constants.getProfiles(app).toString());
	}
}

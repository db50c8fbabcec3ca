/*
 * Tests the device dialogs and the Control screen of the app against a ControllerStub serving on
 * 127.0.0.1. Each test starts from a state that setUp builds: static singletons and Constants
 * fields are cleared, a device tree and profile are saved, the stub is started, and a
 * NetworkService is created, bound and logged in before any screen opens. A test then opens a
 * dialog through Main's list or starts Control by intent, acts on the views with synthetic touches
 * and clicks, and waits until the stub's status for the module changes. Status changes pushed from
 * the stub with apply must then show in the open views. tearDown closes every recorded activity,
 * the service and the stub, in that order.
 */
package hu.kz.domremote2.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.triggertrap.seekarc.SeekArc;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.appwidgets.DomremoteWidget4;
import hu.kz.domremote2.appwidgets.DomremoteWidgetScrollable4x4;
import hu.kz.domremote2.appwidgets.DomremoteWidgetService;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.provider.AppWidgetDeviceProvider;
import hu.kz.domremote2.provider.RadioStationPagerAdapter;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkManager;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.stubs.ControllerStub;
import hu.kz.domremote2.utils.RadioStation;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.Control;
import hu.kz.domremote2.views.IClientNotification;
import hu.kz.domremote2.views.Main;
import hu.kz.domremote2.widgets.CircularColorPicker;
import hu.kz.domremote2.widgets.WheelView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device dialogs as Main opens them from a row, and the single-device screen Control as an
 * intent starts it, against the controller stand-in on 127.0.0.1: each command must reach the
 * stand-in's module, and the status it sends back must show.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {

	/**
	 * Shared Robolectric application; setUp sets it before anything else reads it, since every
	 * string, setting and shadow lookup goes through it.
	 */
	private Application app;
	private ControllerStub stub;
	/**
	 * Kept so tearDown can destroy the same service instance that setUp created and bound.
	 */
	private ServiceController<NetworkService> serviceController;
	/**
	 * Binder interface of that service; tests call it directly and hand it to dialogs built by
	 * hand.
	 */
	private IServiceMethods service;
	/**
	 * Every activity a test builds through openFromMain or startControl is recorded here so
	 * tearDown can close it; an activity built without being added is not closed there.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Created on the first openFromMain call and reused by later calls in the same test, so a
	 * second dialog opens from the same Main.
	 */
	private Main main;
	/**
	 * Temperature unit string; expected set point texts are the number, one space, then this unit.
	 */
	private String unit;
	private DomintellDevice temp, tpr, tpl, fan, clock, radio, dmxRgb, dmxSliders, dimmer, light, kitchen;

	/** Profile pointed at a fresh stand-in, a tree of its devices, and a logged-in NetworkService that binding returns. */
	@Before
	public void setUp() throws Exception {
		// Taken first because every later step (strings, settings, system services, shadows) reads
		// from this application.
		app = RuntimeEnvironment.getApplication();
		// a spinner tells its listener of a new selection only, as on a device (not of every setSelection)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Clearing the static singletons forces NetworkManager and SettingsProvider to be built
		// afresh from this test's settings instead of keeping one from an earlier test.
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		// Constants holds static state shared by the app's screens; these four fields are reset so
		// no earlier test's reconnect state, parent folder or station names carry over.
		Constants.reason = 0;
		Constants.allowReconnect = true;
		Constants.actualParent = null;
		Constants.stationNames = new HashMap<String, String>();
		unit = app.getString(R.string.l_tempunit);
		// A single profile is saved and selected so the app's settings and devices are read under
		// it.
		Profile p = new Profile("n1", "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		Constants.setSelectedProfile(app, p);

		// addresses as the status lines carry them: type + 6 characters (+ "-channel")
		temp = device("TE1", "0000T1", "Living temp");
		tpr = device("TPR", "0000R1", "Heating program");
		tpl = device("TPL", "0000L1", "06:00");
		// The TPL point is linked both ways, parent and child list, so Main can show it inside the
		// program folder and the dialog can read the program's label.
		tpl.setParent(tpr);
		tpr.getChildDevices().add(tpl);
		fan = device("FAN", "0000F1", "Bathroom fan");
		clock = device("CLK", "0000K1", "Wake up");
		radio = device("AMP", "0000A1-1", "Kitchen radio");
		dmxRgb = device("DMX", "0000X1-1", "Stage colour");
		// Display type 10 with green and blue on channels 1 and 2 gives the colour wheel layout;
		// the sliders device instead sets a seekbar mask and keeps the default display.
		dmxRgb.setDeviceDisplayType(10);
		dmxRgb.setGreenChannel(1);
		dmxRgb.setBlueChannel(2);
		dmxSliders = device("DMX", "0000X1-1", "Stage channels");
		dmxSliders.setNumseekbars(0x07);
		dimmer = device("DIM", "0000D1-1", "Living dimmer");
		// Example: level 50 shows as bar progress 40; level 90 is the right end at progress 80.
		dimmer.setMin(10); // levels 10..90: the bar shows level - 10
		dimmer.setMax(90);
		light = device("BIR", "0000B1-1", "Kitchen light");
		kitchen = device("CUSTOM", "", "Kitchen"); // the folder a widget is placed for
		kitchen.getChildDevices().addAll(Arrays.asList(dimmer, light));
		// Only these top-level entries are rows in Main; dimmer and light are reachable only
		// through the Kitchen folder, and the TPL point only through its program.
		Constants.rootDevices = new ArrayList<DomintellDevice>(Arrays.asList(temp, tpr, fan, clock, radio, dmxRgb, dmxSliders, kitchen));
		// Saved after the tree is complete, so the stored devices include every child set above.
		Constants.saveDevices(app);

		// Serves the module states listed in the given file; all status assertions below read back
		// from this instance.
		stub = new ControllerStub(false, 0, Paths.get("stubs/controller-devices.txt"), null, 120);
		stub.start();
		SettingsProvider settings = SettingsProvider.getInstance(app);
		// Both the lan and inet addresses point at the stub's port, so whichever network the
		// service picks, it connects to the stub.
		for (String net : new String[] { "lan", "inet" }) {
			settings.storeData(net + "_ipaddr", "127.0.0.1");
			settings.storeData(net + "_port", String.valueOf(stub.getPort()));
		}
		settings.storeBoolData("use_wss", false);
		settings.storeData("devpass", "");
		// the phone is on the home Wi-Fi
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With an active connected Wi-Fi network reported, the service sees the phone as online
		// and starts to connect.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		serviceController = Robolectric.buildService(NetworkService.class).create();
		// The binder from onBind is wrapped as the interface the tests call; the same binder is
		// then handed to every bindService for this component.
		service = IServiceMethods.Stub.asInterface(serviceController.get().onBind(new Intent(app, NetworkService.class)));
		// Without this, an activity's bindService would get no connection and its service field
		// would stay null.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), service.asBinder());
		// the service logs in by itself and asks for every status
		await("login", () -> service.isLoggedIn());
		await("first status", () -> "AUTO".equals(temp.getMode()));
	}

	@After
	public void tearDown() {
		// Each activity is closed separately; a RuntimeException from one that is already finished
		// or destroyed is ignored so the rest are still closed.
		for (ActivityController<? extends Activity> a : activities) {
			try {
				a.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		// The service is destroyed before the stub stops, while the connection it holds is still
		// open.
		if (serviceController != null)
			serviceController.destroy();
		if (stub != null)
			stub.stop();
		// Cleared so the spinner setting made in setUp does not reach other test classes run in
		// the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Builds a device whose id is type + address + label length; for example TE1, 0000T1 and
	 * "Living temp" (11 characters) give "TE10000T111". Two devices with the same type, address
	 * and label length would get the same id.
	 */
	private static DomintellDevice device(String type, String addr, String label) {
		DomintellDevice d = new DomintellDevice();
		d.setId(type + addr + label.length());
		d.setDeviceType(type);
		d.setDeviceAddr(addr);
		d.setLabel(label);
		d.setDeviceName(label);
		return d;
	}

	/** Polls for at most 15 s, letting the main looper (and its frames) run. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 15 s of wall time, since the answers come from a real socket; reaching
		// it throws from fail and ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Each round advances the main looper by 20 ms, so posted UI work runs, then sleeps 20
			// ms so the network threads can move on.
			idle();
			Thread.sleep(20);
		}
		// One more idle after the condition holds lets UI work queued by the same change run
		// before the caller asserts.
		idle();
	}

	private static void idle() {
		// Runs the main looper's tasks that fall due within the next 20 ms of looper time, without
		// advancing wall time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Waits until the stand-in's status of the module contains the text. */
	private void awaitStatus(String module, String text) throws Exception {
		// The check reads the stub's status, not the app, so a pass means the command really
		// reached the module.
		await(module + " reporting " + text, () -> stub.status(module).contains(text));
	}

	/** Starts Main and taps the rows down the path (a folder, then the device); returns the dialog it opened. */
	private Dialog openFromMain(DomintellDevice... path) throws Exception {
		if (main == null) {
			// setup() runs create, start and resume; binding is asynchronous, so the wait holds
			// until Main's service field is set by the connection.
			ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
			activities.add(c);
			main = c.get();
			await("Main bound", () -> ReflectionHelpers.getField(main, "service") != null);
		}
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// Each tap happens on the list as it is after the previous one, so a folder's tap must
		// have refilled the list before its child is searched.
		for (DomintellDevice d : path) {
			idle();
			int pos = -1;
			// Rows are matched by identity against the adapter items; if an object appears twice,
			// the last position wins.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) == d)
					pos = i;
			assertTrue(d.getLabel() + " has no row", pos >= 0);
			// The child index is the adapter position minus the first visible position, since a
			// ListView only holds views for visible rows.
			list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		}
		// About 25 rounds of 20 ms of looper time and 20 ms of sleep give the requests sent on
		// opening time to get their answers before the dialog is checked.
		for (int i = 0; i < 25; i++) { // let the answers to what opening sent come in
			idle();
			Thread.sleep(20);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private Control startControl(String deviceId) {
		// Control reads the device id from the DEVICEID extra; an id not found in the devices
		// shows a toast.
		ActivityController<Control> c = Robolectric.buildActivity(Control.class, new Intent(app, Control.class).putExtra("DEVICEID", deviceId)).setup();
		activities.add(c);
		// One idle lets the work posted during setup run before the caller reads views.
		idle();
		return c.get();
	}

	private static MotionEvent touch(int action, float x, float y, long time) {
		// Down time 0, the given event time, and meta state 0; a gesture is a pair or series of
		// these.
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	/** A tap on the arc where the given progress of max lies (the arc starts at 120 degrees and sweeps 300). */
	private static void tapArc(SeekArc arc, int progress, int max) {
		// Example: progress 50 of max 60 gives 120 + 250 = 370 degrees, the same point as 10
		// degrees.
		double a = Math.toRadians(120 + 300.0 * progress / max);
		// The point lies 100 px from the middle of the padded area, so it needs a laid-out arc
		// larger than that radius.
		float x = arc.getPaddingLeft() + (arc.getWidth() - arc.getPaddingLeft() - arc.getPaddingRight()) / 2f + (float) (100 * Math.cos(a));
		float y = arc.getPaddingTop() + (arc.getHeight() - arc.getPaddingTop() - arc.getPaddingBottom()) / 2f + (float) (100 * Math.sin(a));
		// A down and an up 50 ms later at one point make a tap; the assertion checks that the arc
		// set exactly the requested progress.
		arc.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y, 0));
		arc.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y, 50));
		assertEquals(progress, arc.getProgress());
	}

	/** A tap on the bar at the fraction of its width; returns the progress it gave. */
	private static int tapBar(SeekBar bar, float fraction) {
		// A width of 0 means layout never ran, and every tap would land at x equal to the left
		// padding.
		assertTrue("bar not laid out", bar.getWidth() > 0);
		// Example: width 300, no padding, fraction 0.25 gives x = 75.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		int before = bar.getProgress();
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 50));
		// The tap must change the progress, since a command is only expected when the value moves.
		assertTrue("the tap moved nothing", bar.getProgress() != before);
		return bar.getProgress();
	}

	private static String hex2(int v) {
		// Two uppercase hex digits, as levels appear in status lines; for example 35 gives "23"
		// and 255 gives "FF".
		return String.format("%02X", v);
	}

	@Test
	public void temperatureModeRegulationAndSetPoint() throws Exception {
		ChangeTemp dialog = (ChangeTemp) openFromMain(temp);
		AppCompatSpinner mode = (AppCompatSpinner) dialog.findViewById(R.id.change_temperature_modespinner);
		final ToggleButton heating = (ToggleButton) dialog.findViewById(R.id.change_temperature_heating);
		final ToggleButton cooling = (ToggleButton) dialog.findViewById(R.id.change_temperature_cooling);
		TextView setPoint = (TextView) dialog.findViewById(R.id.change_temperature_setpointtext);
		// the stand-in's state: auto, heating to 22.0
		assertEquals(0, mode.getSelectedItemPosition());
		assertTrue(heating.isChecked());
		assertEquals("22.0 " + unit, setPoint.getText().toString());

		// The spinner reports this new selection to the dialog, which sends the mode; the status
		// then carries the comfort line.
		mode.setSelection(2); // comfort
		awaitStatus("TE10000T1", "T21.5 22.0 COMFORT ");

		// the tap clears the toggles; only the status that comes back checks cooling
		cooling.performClick();
		// The clicked toggle's own state is not what is checked; the wait holds until the status
		// the stub sends back has checked cooling and cleared heating.
		await("cooling shown", () -> cooling.isChecked() && !heating.isChecked());
		assertTrue(stub.status("TE10000T1").contains("U21.5 24.0 COOLING "));

		// while cooling, a set point goes to the cooling (U) set point alone
		tapArc((SeekArc) dialog.findViewById(R.id.change_temperature_temparc), 50, 60);
		// The T line still carries 22.0 afterwards, so the arc changed only the U set point.
		awaitStatus("TE10000T1", "U21.5 25.0 COOLING ");
		assertTrue(stub.status("TE10000T1").contains("T21.5 22.0 COMFORT "));
		await("set point shown", () -> "25.0".equals(temp.getRegsetpoint()));
		assertEquals("25.0 " + unit, setPoint.getText().toString());

		// the installation turns regulation off, then to cooling: the dialog follows and sends nothing back
		final SwitchCompat on = (SwitchCompat) dialog.findViewById(R.id.change_temperature_thermostatswitch);
		// Changes pushed with apply go only from stub to app; the 300 ms sleep and idle afterwards
		// let any command the dialog might echo arrive before the status is read again.
		stub.apply("TE10000T1%R0");
		await("off shown", () -> !on.isChecked());
		stub.apply("TE10000T1%R2");
		await("cooling shown", () -> on.isChecked() && cooling.isChecked());
		Thread.sleep(300);
		idle();
		assertTrue(stub.status("TE10000T1").contains("U21.5 25.0 COOLING "));
		// a T line without a set point keeps the dialog open
		((IClientNotification) ReflectionHelpers.getField(dialog, "notification")).notifyDeviceChanged("TE10000T1T21.5      COMFORT ");
		idle();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void tplSetPointFromProgramFolder() throws Exception {
		// Main is tapped twice: the program folder, then its point, which opens the point's set
		// point dialog.
		TplTempDialog dialog = (TplTempDialog) openFromMain(tpr, tpl);
		TextView setPoint = (TextView) dialog.findViewById(R.id.change_temperature_setpointtext);
		assertEquals("21.5 " + unit, setPoint.getText().toString());
		// The label field shows the parent program's name, not the point's.
		assertEquals("Heating program", ((TextView) dialog.findViewById(R.id.change_temperature_label)).getText().toString());

		// Progress 19 of 40 gives 120 + 142.5 = 262.5 degrees on the arc.
		tapArc((SeekArc) dialog.findViewById(R.id.change_temperature_temparc), 19, 40); // 19.5
		awaitStatus("TPL0000L1", "T06:00:00 19.5");
		// The device object is updated from the status, and the text shown follows it.
		await("TPL updated", () -> "19.5".equals(tpl.getCurrtemp()));
		assertEquals("19.5 " + unit, setPoint.getText().toString());

		// a point without a temperature opens at the bottom of the range
		tpl.setCurrtemp("");
		// Built by hand with the bound service to check only what an empty current temperature
		// shows on opening.
		TplTempDialog blank = new TplTempDialog(dialog.getContext(), service, tpl);
		blank.show();
		assertEquals("10.0 " + unit, ((TextView) blank.findViewById(R.id.change_temperature_setpointtext)).getText().toString());
	}

	@Test
	public void fanSpeedManualAndHeatingCooling() throws Exception {
		ChangeFan dialog = (ChangeFan) openFromMain(fan);
		final ToggleButton speed1 = (ToggleButton) dialog.findViewById(R.id.change_fan_speed1);
		ToggleButton speed2 = (ToggleButton) dialog.findViewById(R.id.change_fan_speed2);
		final ToggleButton speed3 = (ToggleButton) dialog.findViewById(R.id.change_fan_speed3);
		ToggleButton manual = (ToggleButton) dialog.findViewById(R.id.change_fan_manual);
		ToggleButton auto = (ToggleButton) dialog.findViewById(R.id.change_fan_auto);
		ToggleButton heating = (ToggleButton) dialog.findViewById(R.id.change_fan_heating);
		ToggleButton cooling = (ToggleButton) dialog.findViewById(R.id.change_fan_cooling);
		// Speed 2 and automatic are the stub's starting state, read before any click.
		assertTrue(speed2.isChecked()); // the stand-in runs at speed 2, automatic
		assertTrue(auto.isChecked());

		// Each click must change the stub's output line to the expected code before the next click
		// is made, so the four statuses follow one another in this order.
		speed3.performClick();
		awaitStatus("FAN0000F1", "O04");
		manual.performClick(); // output 6
		awaitStatus("FAN0000F1", "O24");
		heating.performClick(); // output 4
		awaitStatus("FAN0000F1", "O2C");
		cooling.performClick(); // output 5, heating off
		awaitStatus("FAN0000F1", "O34");

		// a change made at the installation shows as the controller reports it
		stub.apply("FAN0000F1-1%I");
		await("speed 1 shown", () -> speed1.isChecked() && !speed3.isChecked());
		assertTrue(manual.isChecked() && !auto.isChecked());
		assertTrue(cooling.isChecked() && !heating.isChecked());
	}

	@Test
	public void clockTimeDaysAndDate() throws Exception {
		ChangeClock dialog = (ChangeClock) openFromMain(clock);
		TextView time = (TextView) dialog.findViewById(R.id.change_clock_time);
		final TextView date = (TextView) dialog.findViewById(R.id.change_clock_date);
		ToggleButton sunday = (ToggleButton) dialog.findViewById(R.id.change_clock_sunday);
		ToggleButton allDays = (ToggleButton) dialog.findViewById(R.id.change_clock_alldays);
		// "07:30" and the all-days toggle come from the stub's starting status; a date of 00.00.00
		// shows with all days checked.
		assertEquals("07:30", time.getText().toString());
		assertEquals("00.00.00", date.getText().toString()); // every day of every month and year
		assertTrue(allDays.isChecked());
		assertTrue(((ToggleButton) dialog.findViewById(R.id.change_clock_friday)).isChecked());
		assertFalse(sunday.isChecked());

		// a date set at the installation shows as year.month.day
		stub.apply("CLK0000K1%K07:30:00 3E 15/06/25");
		await("date shown", () -> "2025.06.15".equals(date.getText().toString()));
		assertFalse(allDays.isChecked());

		// Tapping the time opens a time picker; its positive button sends the new time with the
		// day code and date unchanged.
		time.performClick();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(6, 45);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStatus("CLK0000K1", "K06:45:00 3E 15/06/25");

		// The Sunday toggle changes only the day code, from 3E to 3F, in the next status.
		sunday.performClick();
		awaitStatus("CLK0000K1", "K06:45:00 3F 15/06/25");

		date.performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 2 is March; the status then carries 07/03/26 and
		// the view shows 2026.03.07.
		datePicker.updateDate(2026, 2, 7);
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStatus("CLK0000K1", "K06:45:00 3F 07/03/26");
		await("clock updated", () -> "07/03/26".equals(clock.getDate()));
		assertEquals("06:45", time.getText().toString());
		assertEquals("2026.03.07", date.getText().toString());
		assertTrue(sunday.isChecked());

		// the installation disables the clock: the dialog follows and sends nothing back
		stub.apply("CLK0000K1%K05:00:00 BF 08/03/26");
		await("disabled shown", () -> !((SwitchCompat) dialog.findViewById(R.id.change_clock_switch)).isChecked());
		Thread.sleep(300);
		idle();
		assertTrue(stub.status("CLK0000K1").startsWith("CLK0000K1K05:00:00 BF 08/03/26"));
	}

	/** The card of the adapter's item the pager now shows, with the text it shows as name. */
	private static View card(ViewPager pager, String shownName) throws Exception {
		// AUX stations show "AUX" followed by their device type without its first character; the
		// others show their name.
		RadioStationPagerAdapter adapter = (RadioStationPagerAdapter) pager.getAdapter();
		// The pager moves to the last matching item, so that card's page exists before the
		// children are searched.
		for (int i = 0; i < adapter.getCount(); i++) {
			RadioStation s = adapter.getCardItemAt(i);
			if (shownName.equals(s.isCustom() == RadioStation.AUX ? "AUX" + s.getDevType().substring(1) : s.getName()))
				pager.setCurrentItem(i, false);
		}
		idle();
		// The pager may hold pages next to the current one, so the card is found by the text its
		// name view shows, not by child index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView name = (TextView) pager.getChildAt(i).findViewById(R.id.change_radio_stationname);
			if (name != null && shownName.equals(name.getText().toString()))
				return pager.getChildAt(i);
		}
		// fail throws, so the return after it is only there to satisfy the compiler.
		fail("no card " + shownName);
		return null;
	}

	private static void play(ViewPager pager, String shownName) throws Exception {
		// Pressing the card's apply button plays that station, or for the empty-named card, opens
		// the station editor.
		card(pager, shownName).findViewById(R.id.change_radio_apply).performClick();
		idle();
	}

	/**
	 * Returns the device type for an AUX card and the name for any other, from the first active
	 * item, or null if none is active.
	 */
	private static String active(RadioStationPagerAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getCardItemAt(i).isActive())
				return adapter.getCardItemAt(i).isCustom() == RadioStation.AUX ? adapter.getCardItemAt(i).getDevType() : adapter.getCardItemAt(i).getName();
		return null;
	}

	@Test
	public void radioVolumeStationsAndAux() throws Exception {
		// the stations the controller names come with its module list
		Thread appinfo = new Thread(() -> {
			try {
				service.refreshAppinfo();
			} catch (RemoteException e) {
			}
		});
		appinfo.start();
		await("module list", () -> !appinfo.isAlive());
		// The module list fills Constants.stationNames, which maps a frequency text to the name
		// the controller gives it.
		assertEquals("Radio Two", Constants.stationNames.get("95.3"));

		final ChangeRadio dialog = (ChangeRadio) openFromMain(radio);
		final AppCompatSpinner type = (AppCompatSpinner) dialog.findViewById(R.id.change_radio_type);
		ViewPager pager = (ViewPager) dialog.findViewById(R.id.change_radio_viewpager);
		DiscreteSeekBar volume = (DiscreteSeekBar) dialog.findViewById(R.id.change_radio_seekbar);
		// the stand-in plays 102.5 at volume 10
		assertEquals(10, volume.getProgress());
		assertEquals(0, type.getSelectedItemPosition());
		assertEquals("Radio One", active(dialog.stationAdapter));
		// the frequency's part after the point is in tenths: Main's row and Control show 102.5
		ListView rows = (ListView) main.findViewById(R.id.main_list);
		// The row view is built from the adapter at the radio's index in rootDevices, which
		// matches the adapter position only while the list shows the root entries in that order.
		View row = rows.getAdapter().getView(Constants.rootDevices.indexOf(radio), null, rows);
		assertEquals("Radio One (102.5 Mhz)", ((TextView) row.findViewById(R.id.listitem_layout_infotext)).getText().toString());
		Control control = startControl(radio.getId());
		assertEquals("[ TUNE ] 102.5 Mhz", ((TextView) control.findViewById(R.id.listitem_layout_infotext)).getText().toString());
		// Control draws the row from each status line for its device, so the text is checked again
		// after a pushed line.
		stub.apply("AMP0000A1-1%F102.5"); // a status line: Control draws the device from it
		await("Control shows the frequency", () -> "[ TUNE ] 102.5 Mhz".equals(((TextView) control.findViewById(R.id.listitem_layout_infotext)).getText().toString()));

		// The volume appears in the status as two hex digits, so the expected line is built from
		// the level the tap gave.
		int level = tapBar(volume, 0.3f);
		awaitStatus("AMP0000A1-1", "S1-" + hex2(level) + "-TUNE-66-1F4");

		play(pager, "Radio Two");
		// Playing another station keeps the volume and changes only the station fields in the
		// status.
		awaitStatus("AMP0000A1-1", "S1-" + hex2(level) + "-TUNE-5F-12C");

		// a station of one's own: the name is checked, then it is saved and played
		play(pager, "");
		ChangeRadioStation edit = (ChangeRadioStation) ShadowDialog.getLatestDialog();
		edit.findViewById(R.id.change_radio_station_save).performClick();
		// Saving with no name only shows a toast; the editor must stay open.
		assertEquals(app.getString(R.string.t_stationnameempty), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		((EditText) edit.findViewById(R.id.change_radio_station_name)).setText("My FM");
		// Progress 256 of 439 on the frequency arc gives the frequency the editor shows as 99.80.
		tapArc((SeekArc) edit.findViewById(R.id.change_radio_station_freqarc), 256, 439);
		assertEquals("99.80 Mhz", ((TextView) edit.findViewById(R.id.change_radio_station_freqtext)).getText().toString());
		edit.findViewById(R.id.change_radio_station_save).performClick();
		assertFalse(edit.isShowing());
		// The station is stored with the saved custom stations, read here through Constants.
		List<RadioStation> custom = Constants.getCustomStations(app);
		assertEquals(1, custom.size());
		assertEquals(99.8f, custom.get(0).getFreq(), 0.001f);
		play(pager, "My FM");
		awaitStatus("AMP0000A1-1", "-TUNE-63-320");
		await("own station active", () -> "My FM".equals(active(dialog.stationAdapter)));
		// the only own station, deleted, stays deleted
		card(pager, "My FM").findViewById(R.id.change_radio_editstation).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.change_radio_station_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, Constants.getCustomStations(app).size());

		// Position 1 switches the pager to the AUX inputs, and playing one puts its input in the
		// status.
		type.setSelection(1);
		idle();
		play(pager, "AUX2");
		awaitStatus("AMP0000A1-1", "-AUX2-");

		// the installation tunes back: the dialog follows the status
		stub.apply("AMP0000A1-1%F102.5");
		await("tuner shown", () -> type.getSelectedItemPosition() == 0 && "Radio One".equals(active(dialog.stationAdapter)));
		assertEquals(null, active(dialog.auxAdapter));
	}

	@Test
	public void dmxColourWheelAndChannelSliders() throws Exception {
		DMXControl rgb = (DMXControl) openFromMain(dmxRgb);
		CircularColorPicker picker = (CircularColorPicker) rgb.findViewById(R.id.change_dmx_rgb_colorpicker);
		// With slot 1 at 255 at the stub and the others at 0, the picker opens on pure red.
		assertEquals(0xFFFF0000, picker.getColor()); // slot 1 (red) is 255 at the stand-in
		assertTrue(((SwitchCompat) rgb.findViewById(R.id.change_dmx_switch)).isChecked());
		// a tap on the ring at 120 degrees: green
		float x = picker.getWidth() / 2f + (float) (100 * Math.cos(Math.toRadians(120)));
		float y = picker.getHeight() / 2f + (float) (100 * Math.sin(Math.toRadians(120)));
		picker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y, 0));
		picker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y, 50));
		awaitStatus("DMX0000X1-1", "DMX0000X1-1-00FF00");
		assertEquals(app.getString(R.string.t_rgbsuccess), ShadowToast.getTextOfLatestToast());
		// Dismissed so the next openFromMain finds the sliders dialog as the latest one.
		rgb.dismiss();

		DMXControl sliders = (DMXControl) openFromMain(dmxSliders);
		final DiscreteSeekBar slot2 = (DiscreteSeekBar) sliders.findViewById(R.id.dmx_slider2);
		final DiscreteSeekBar slot3 = (DiscreteSeekBar) sliders.findViewById(R.id.dmx_slider3);
		// Slot 2 starts at 255 and the fourth channel row is hidden for this device.
		assertEquals(255, slot2.getProgress());
		assertEquals(View.GONE, sliders.findViewById(R.id.change_dmx_channel4).getVisibility());
		int level = tapBar(slot2, 0.5f);
		// The three slot levels are sent together as hex; only slot 2 takes the tapped level.
		awaitStatus("DMX0000X1-1", "DMX0000X1-1-00" + hex2(level) + "00");
		// A pushed change of slot 3 must move only slot 3's bar; slot 2 keeps the tapped level.
		stub.apply("DMX0000X1-1-3%X64");
		await("slot 3 shown", () -> slot3.getProgress() == 64);
		assertEquals(level, slot2.getProgress());
	}

	@Test
	public void widgetCellsOpenControlWhichSwitchesTheirDevice() throws Exception {
		// An id missing from the devices shows the not found toast.
		startControl("no-such-device");
		assertEquals(app.getString(R.string.t_devicenotfound), ShadowToast.getTextOfLatestToast());
		// closed before the service connects: it unbinds all the same
		ActivityController<Control> closed = Robolectric.buildActivity(Control.class, new Intent(app, Control.class).putExtra("DEVICEID", "no-such-device")).create().destroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(closed.get(), "conn")));

		// both widgets placed for the folder "Kitchen": dimmer, then light
		ReflectionHelpers.setStaticField(AppWidgetDeviceProvider.class, "ctx", null);
		Robolectric.setupContentProvider(AppWidgetDeviceProvider.class, AppWidgetDeviceProvider.AUTHORITY);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int four = widgets.createWidget(DomremoteWidget4.class, R.layout.widget_4);
		int grid = widgets.createWidget(DomremoteWidgetScrollable4x4.class, R.layout.widget_scrollable);
		// Each widget id maps to the Kitchen folder's id through a setting, so both widgets show
		// the folder's children.
		for (int id : new int[] { four, grid })
			SettingsProvider.getInstance(app).storeData("appwidget_rootdevice_" + id, kitchen.getId());
		// The first cell of the 4-cell widget must open Control for the dimmer.
		assertEquals("Living dimmer", controlFrom(widgetView(new DomremoteWidget4(), four, null).findViewById(R.id.widget_cell1)));
		AppWidgetHostView host = new AppWidgetHostView(app); // a grid gets its adapter only in a host view
		host.setAppWidget(grid, null);
		GridView gridView = (GridView) widgetView(new DomremoteWidgetScrollable4x4(), grid, host).findViewById(R.id.widget_grid);
		// the launcher gets the cells from the service's factory, flagged as collection items, and
		// merges a tapped cell's fill-in intent into the grid's template
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(DomremoteWidgetService.class)
				.onGetViewFactory(new Intent().setData(AppWidgetDeviceProvider.CONTENT_URI_MESSAGES.buildUpon().appendPath("" + grid).build()));
		// onCreate must run before getViewAt so the factory has read its rows; row 1 is the second
		// child, the light.
		rows.onCreate();
		RemoteViews row = rows.getViewAt(1);
		ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2)); // FLAG_WIDGET_IS_COLLECTION_CHILD
		// Applying the flagged row stores the fill-in response under the fillInIntent tag instead
		// of starting anything.
		Object response = row.apply(app, null).getTag(com.android.internal.R.id.fillInIntent);
		((PendingIntent) gridView.getTag()).send(app, 0, ReflectionHelpers.getField(response, "mFillIntent"));
		assertEquals("Kitchen light", controlFrom(null));

		// lastControlIntent is the intent that the last controlFrom call read, so this must follow
		// it.
		final Control control = startControl(lastControlIntent.getStringExtra("DEVICEID"));
		ToggleButton onOff = (ToggleButton) control.findViewById(R.id.listitem_layout_onoff);
		assertEquals("Kitchen light", ((TextView) control.findViewById(R.id.listitem_label)).getText().toString());
		assertTrue(onOff.isChecked()); // on at the stand-in
		// The light is on at the stub; one click must send the off command and the status then
		// holds O00.
		onOff.performClick();
		awaitStatus("BIR0000B1", "BIR0000B1O00");
		// the screen is rebuilt from the status
		await("off shown", () -> !((ToggleButton) control.findViewById(R.id.listitem_layout_onoff)).isChecked());
	}

	/**
	 * Written by controlFrom and read by the widget test afterwards; it holds the last started
	 * Control intent.
	 */
	private Intent lastControlIntent;

	private View widgetView(DomremoteWidget4 widget, int id, AppWidgetHostView host) {
		// buildViews is called through reflection with a context and the widget id; applying the
		// result gives real views to click.
		RemoteViews views = ReflectionHelpers.callInstanceMethod(widget, "buildViews",
				ClassParameter.from(Context.class, app), ClassParameter.from(int.class, id));
		return views.apply(app, host);
	}

	/** Taps the widget cell (none: already tapped); returns the label of the device whose Control the tap opens. */
	private String controlFrom(View cell) {
		if (cell != null)
			cell.performClick();
		// Takes the next intent from the shadow's queue of started activities, which must target
		// Control.
		lastControlIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(Control.class.getName(), lastControlIntent.getComponent().getClassName());
		// The device is looked up in Constants.deviceIdMap by the DEVICEID extra, so the id must
		// be a known device.
		return Constants.deviceIdMap.get(lastControlIntent.getStringExtra("DEVICEID")).getLabel();
	}

	@Test
	public void controlDimsWithSliderAndWheel() throws Exception {
		final Control control = startControl(dimmer.getId());
		SeekBar slider = (SeekBar) control.findViewById(R.id.listitem_layout_slider);
		// Bar progress is level minus 10, so 40 means level 50 at the stub.
		assertEquals(40, slider.getProgress()); // level 50
		// Example: a tap giving progress 20 means level 30, and the status must carry D1E.
		final int level = 10 + tapBar(slider, 0.25f);
		awaitStatus("DIM0000D1", "DIM0000D1D" + hex2(level));
		await("level reported", () -> dimmer.getValue() == level);
		// The 300 ms sleep and idle let the rebuilt screen replace the slider, which is looked up
		// again.
		Thread.sleep(300); // Control rebuilds its screen from the status
		idle();
		assertEquals(level - 10, ((SeekBar) control.findViewById(R.id.listitem_layout_slider)).getProgress());

		// a long press on the row opens the wheel; a drag upwards moves it to a higher level
		((View) control.findViewById(R.id.listitem_label).getParent()).performLongClick();
		idle();
		final WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.dimmerwheel);
		assertEquals(level - 10, wheel.getCurrentItem());
		float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f;
		// Events are timed from uptimeMillis so the wheel reads real intervals between them.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy, t));
		// Ten moves of 12 px, each 100 ms apart, drag the wheel 120 px up; the up comes at 3000
		// ms.
		for (int i = 1; i <= 10; i++)
			wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx, cy - i * 12, t + i * 100));
		wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, cy - 120, t + 3000));
		// The wheel must have left its first item, and the status must carry 10 plus the wheel's
		// item as the level.
		await("wheel level sent", () -> wheel.getCurrentItem() != level - 10
				&& stub.status("DIM0000D1").startsWith("DIM0000D1D" + hex2(10 + wheel.getCurrentItem())));
		await("value shown", () -> dimmer.getValue() == 10 + wheel.getCurrentItem());
		assertEquals(wheel.getCurrentItem(), ((SeekBar) control.findViewById(R.id.listitem_layout_slider)).getProgress());
	}
}

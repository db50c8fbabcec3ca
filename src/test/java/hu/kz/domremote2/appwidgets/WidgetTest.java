/*
 * Drives the two home-screen widgets under Robolectric against one saved profile whose tree holds
 * a folder with a relay and a temperature sensor, plus a second relay outside it. setUp resets the
 * static state the widgets and AppWidgetDeviceProvider keep between tests, registers the provider
 * and saves that tree. The four-cell test follows one widget from creation, which starts
 * NetworkService's ping, through the configuration screen to the broadcasts for connection state
 * and button redraws, reading the applied views after each step. The scrollable test stores the
 * folder for the widget directly and reads the grid's cells through a host view; the helpers below
 * compare labels and icon pixels.
 */
package hu.kz.domremote2.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.provider.AppWidgetDeviceProvider;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both home-screen widgets, placed for a folder of devices, fed by AppWidgetDeviceProvider and by
 * the broadcasts NetworkService sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG decoding, so the state icons can be compared
public class WidgetTest {

	// the pattern NetworkService passes for output status lines
	private static final String OUTPUTS = "DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH";

	private Application app;
	private AppWidgetManager manager;
	/**
	 * The shadow creates widgets and hands back the views last applied to each.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		widgets = shadowOf(manager);
		DomremoteWidget4.connstatus = 6; // NetworkService's start value; the field outlives a test
		// The provider keeps the first Context it sees in a static field; give it this test's one.
		ReflectionHelpers.setStaticField(AppWidgetDeviceProvider.class, "ctx", null);
		ReflectionHelpers.setStaticField(AppWidgetDeviceProvider.class, "res", null);
		// Registers the provider under its authority after its cached context was cleared, so it
		// starts from this test's application.
		Robolectric.setupContentProvider(AppWidgetDeviceProvider.class, AppWidgetDeviceProvider.AUTHORITY);

		Profile p = new Profile("w1", "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(p)));
		Constants.setSelectedProfile(app, p);
		// folder "Living room" with a relay and a temperature sensor; another relay at the top level
		DomintellDevice lamp = device("lamp", "BIR", "   12A-1", "Lamp");
		DomintellDevice hall = device("hall", "TE1", "    31", "Hall");
		// The widgets are expected to show this reading; the tests check only that their text
		// starts with it.
		hall.setCurrtemp("21.5");
		DomintellDevice folder = device("living", "CUSTOM", "", "Living room");
		folder.getChildDevices().addAll(Arrays.asList(lamp, hall));
		DomintellDevice garage = device("garage", "BIR", "   12A-2", "Garage");
		Constants.rootDevices = new ArrayList<DomintellDevice>(Arrays.asList(folder, garage));
		Constants.saveDevices(app);
	}

	@Test
	public void fourCellWidgetShowsItsFolderAndFollowsStateAndConnection() {
		// Creating the widget starts NetworkService with the ping action, checked next.
		int id = widgets.createWidget(DomremoteWidget4.class, R.layout.widget_4);
		Intent ping = shadowOf(app).getNextStartedService();
		assertEquals(NetworkService.class.getName(), ping.getComponent().getClassName());
		assertEquals("hu.kz.domremote.appwidgets.PING_SERVICE", ping.getAction());

		// the launcher opens the configuration screen; the user picks the folder
		Activity configure = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The first child of the screen's content is the folder list; position 1 must hold the
		// folder.
		ListView folders = (ListView) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Living room", ((DomintellDevice) folders.getAdapter().getItem(1)).getLabel());
		// Clicks position 1 with id 1; idling the main looper runs the work the click posts before
		// the result is read.
		folders.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

		View widget = widgets.getViewFor(id);
		assertEquals("Lamp", text(widget, R.id.widget_cell1_label));
		assertEquals("Hall", text(widget, R.id.widget_cell2_label));
		assertTrue(text(widget, R.id.widget_cell2_value).startsWith("21.5"));
		// The folder has two devices, so the third cell is hidden.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_cell3).getVisibility());
		// Before any status arrives the relay shows the down switch.
		assertTrue(showsIcon(widget, R.id.widget_cell1_image, R.drawable.ic_switch_dn));
		// connstatus is 6 from setUp, which the widget shows as disconnected.
		assertEquals(app.getString(R.string.appwidget_disconnected), text(widget, R.id.widget_connstatus));

		// CONNSTATUS 2 turns the status text to connected.
		sendAsNetworkService(new Intent("hu.kz.domremote.appwidgets.UPDATE_CONNSTATUS").putExtra("CONNSTATUS", 2));
		assertEquals(app.getString(R.string.appwidget_connected), text(widgets.getViewFor(id), R.id.widget_connstatus));

		// the relay's output bit comes in, then the widgets are told to redraw their buttons
		Constants.setDevValue(app, "BIR   12A-1", 1, OUTPUTS, new int[] { 4, 5, 9 });
		sendAsNetworkService(new Intent("hu.kz.domremote.appwidgets.UPDATE_BUTTONS"));
		widget = widgets.getViewFor(id);
		assertTrue(showsIcon(widget, R.id.widget_cell1_image, R.drawable.ic_switch_up));
		// The redraw keeps the connection text set earlier.
		assertEquals(app.getString(R.string.appwidget_connected), text(widget, R.id.widget_connstatus));
	}

	@Test
	public void scrollableWidgetListsTheFolderInItsGrid() {
		int id = widgets.createWidget(DomremoteWidgetScrollable4x4.class, R.layout.widget_scrollable);
		// The folder is chosen by storing its id under a key built from the widget id, e.g.
		// "appwidget_rootdevice_1" for id 1, instead of through the configuration screen.
		SettingsProvider.getInstance(app).storeData("appwidget_rootdevice_" + id, "living");

		// A grid gets its RemoteViewsService adapter only inside an AppWidgetHostView, as on a home screen.
		AppWidgetHostView host = new AppWidgetHostView(app);
		host.setAppWidget(id, null);
		// buildViews gives the RemoteViews; apply inflates them into real views inside the host.
		View widget = new DomremoteWidgetScrollable4x4().buildViews(app, id).apply(app, host);
		GridView grid = (GridView) widget.findViewById(R.id.widget_grid);
		ListAdapter cells = grid.getAdapter();
		// Two cells, the folder's children; the top-level relay is not listed.
		assertEquals(2, cells.getCount());
		View lamp = cells.getView(0, null, grid);
		assertEquals("Lamp", text(lamp, R.id.widget_row_label));
		assertTrue(showsIcon(lamp, R.id.widget_row_image, R.drawable.ic_switch_dn));
		View hall = cells.getView(1, null, grid);
		assertEquals("Hall", text(hall, R.id.widget_row_label));
		assertTrue(text(hall, R.id.widget_row_value).startsWith("21.5"));
	}

	/**
	 * Name and label are the same string, the one the widgets show.
	 */
	private static DomintellDevice device(String id, String type, String addr, String label) {
		DomintellDevice d = new DomintellDevice();
		d.setId(id);
		d.setDeviceType(type);
		d.setDeviceAddr(addr);
		d.setDeviceName(label);
		d.setLabel(label);
		return d;
	}

	/** The explicit broadcast NetworkService sends to DomremoteWidget4, with the ids as int[]. */
	private void sendAsNetworkService(Intent intent) {
		// Collects the ids of every placed DomremoteWidget4.
		int[] ids = manager.getAppWidgetIds(new ComponentName(app.getPackageName(), DomremoteWidget4.class.getName()));
		intent.setClass(app, DomremoteWidget4.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids);
		app.sendBroadcast(intent);
		// Delivers the broadcast now, so the caller reads views already updated.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Whether the ImageView shows the provider's picture for that drawable. */
	private static boolean showsIcon(View root, int id, int drawable) {
		// Pixels are compared with sameAs, because the shown bitmap is a separate object from the
		// decoded one.
		byte[] png = AppWidgetDeviceProvider.getImg(drawable);
		Bitmap expected = BitmapFactory.decodeByteArray(png, 0, png.length);
		Bitmap shown = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
		return shown.sameAs(expected);
	}
}

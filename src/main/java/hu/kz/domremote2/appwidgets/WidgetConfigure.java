package hu.kz.domremote2.appwidgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.IconListViewAdapter;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration screen of both widgets, started by the launcher when a widget is placed: lists the
 * top level and every device that has children, and stores the choice as the widget's
 * appwidget_rootdevice_<id> setting, which AppWidgetDeviceProvider reads.
 */
public class WidgetConfigure extends Activity {

	private int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Backing out leaves the widget unplaced.
		setResult(RESULT_CANCELED);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		setTitle(R.string.appwidget_configure_title);

		if (Constants.rootDevices == null)
			Constants.loadDevices(getApplicationContext());
		final List<DomintellDevice> folders = new ArrayList<DomintellDevice>();
		DomintellDevice top = new DomintellDevice();
		top.setId(""); // no device: the provider shows the root devices
		top.setLabel(getString(R.string.appwidget_top_level));
		folders.add(top);
		addFolders(Constants.rootDevices, folders);

		ListView list = new ListView(this);
		list.setAdapter(new IconListViewAdapter<DomintellDevice>(this, R.layout.widget_configure_row, R.id.listitem_label, folders));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(folders.get(position).getId());
			}
		});
		setContentView(list);
	}

	private static void addFolders(List<DomintellDevice> devices, List<DomintellDevice> folders) {
		if (devices == null)
			return;
		for (DomintellDevice d : devices) {
			if (d.getChildDevices() != null && !d.getChildDevices().isEmpty()) {
				folders.add(d);
				addFolders(d.getChildDevices(), folders);
			}
		}
	}

	private void choose(String deviceId) {
		SettingsProvider.getInstance(getApplicationContext()).storeData(DomremoteWidget4.KEY_ROOTDEVICE + appWidgetId, deviceId);
		// The host does not update a widget that has a configuration screen, so draw it here.
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		Class<?>[] widgets = { DomremoteWidget4.class, DomremoteWidgetScrollable4x4.class };
		for (Class<?> widget : widgets) {
			for (int id : manager.getAppWidgetIds(new ComponentName(this, widget))) {
				if (id == appWidgetId) {
					Intent update = new Intent(this, widget);
					update.setAction(DomremoteWidget4.ACTION_UPDATE_BUTTONS);
					update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, new int[] { appWidgetId });
					sendBroadcast(update);
				}
			}
		}
		DomremoteWidget4.pingService(this);
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
	}
}

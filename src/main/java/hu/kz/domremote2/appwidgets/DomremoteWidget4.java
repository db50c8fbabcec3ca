package hu.kz.domremote2.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import hu.kz.domremote2.R;
import hu.kz.domremote2.provider.AppWidgetDeviceProvider;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.Control;

import java.util.Arrays;

/**
 * Home-screen widget with a connection header and four device cells. The cells are the first
 * rows that AppWidgetDeviceProvider serves for the widget id (the folder chosen in
 * WidgetConfigure).
 * NetworkService sends UPDATE_BUTTONS and UPDATE_CONNSTATUS (extra CONNSTATUS) with the widget
 * ids as an int[] under AppWidgetManager.EXTRA_APPWIDGET_ID; both redraw the widgets.
 */
public class DomremoteWidget4 extends AppWidgetProvider {

	static final String ACTION_UPDATE_BUTTONS = "hu.kz.domremote.appwidgets.UPDATE_BUTTONS";
	static final String ACTION_UPDATE_CONNSTATUS = "hu.kz.domremote.appwidgets.UPDATE_CONNSTATUS";
	static final String ACTION_PING_SERVICE = "hu.kz.domremote.appwidgets.PING_SERVICE";
	static final String ACTION_SERVICE_RECONNECT = "hu.kz.domremote.appwidgets.SERVICE_RECONNECT";
	/** Setting read by AppWidgetDeviceProvider: id of the device whose children the widget shows. */
	static final String KEY_ROOTDEVICE = "appwidget_rootdevice_";

	private static final int[] CELLS = { R.id.widget_cell1, R.id.widget_cell2, R.id.widget_cell3, R.id.widget_cell4 };
	private static final int[] IMAGES = { R.id.widget_cell1_image, R.id.widget_cell2_image, R.id.widget_cell3_image, R.id.widget_cell4_image };
	private static final int[] LABELS = { R.id.widget_cell1_label, R.id.widget_cell2_label, R.id.widget_cell3_label, R.id.widget_cell4_label };
	private static final int[] VALUES = { R.id.widget_cell1_value, R.id.widget_cell2_value, R.id.widget_cell3_value, R.id.widget_cell4_value };

	/**
	 * Last status sent by NetworkService: 1 connecting, 2 connected, 6 disconnected (its start
	 * value). Kept so that a redraw for UPDATE_BUTTONS shows it again.
	 */
	static int connstatus = 6;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_UPDATE_BUTTONS.equals(action) || ACTION_UPDATE_CONNSTATUS.equals(action)) {
			if (ACTION_UPDATE_CONNSTATUS.equals(action))
				connstatus = intent.getIntExtra("CONNSTATUS", connstatus);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] own = manager.getAppWidgetIds(new ComponentName(context, getClass()));
			int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
			updateWidgets(context, manager, ids == null ? own : ownIds(ids, own), ACTION_UPDATE_BUTTONS.equals(action));
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context, appWidgetManager, appWidgetIds, true);
		// The service answers with UPDATE_CONNSTATUS and reconnects when it is logged out.
		pingService(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SettingsProvider sp = SettingsProvider.getInstance(context.getApplicationContext());
		for (int id : appWidgetIds)
			sp.removeData(KEY_ROOTDEVICE + id);
	}

	/** The given ids that belong to this provider, so that no other widget gets this layout. */
	private static int[] ownIds(int[] ids, int[] own) {
		int n = 0;
		int[] result = new int[ids.length];
		for (int id : ids) {
			for (int o : own) {
				if (id == o) {
					result[n++] = id;
					break;
				}
			}
		}
		return Arrays.copyOf(result, n);
	}

	/**
	 * Redraws the given widgets. dataChanged tells that the device rows may have changed.
	 */
	protected void updateWidgets(Context context, AppWidgetManager manager, int[] appWidgetIds, boolean dataChanged) {
		for (int id : appWidgetIds)
			manager.updateAppWidget(id, buildViews(context.getApplicationContext(), id));
	}

	protected RemoteViews buildViews(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4);
		setHeader(context, views);
		int i = 0;
		Cursor c = queryRows(context, widgetUri(appWidgetId));
		if (c != null) {
			while (i < CELLS.length && c.moveToNext()) {
				views.setViewVisibility(CELLS[i], View.VISIBLE);
				fillCell(views, IMAGES[i], LABELS[i], VALUES[i], c);
				// A tap opens Control for the cell's device; one request code per cell keeps the intents apart.
				Intent control = new Intent(context, Control.class).putExtra("DEVICEID", c.getString(0));
				views.setOnClickPendingIntent(CELLS[i], PendingIntent.getActivity(context, appWidgetId * CELLS.length + i, control,
						PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()));
				i++;
			}
			c.close();
		}
		for (; i < CELLS.length; i++)
			views.setViewVisibility(CELLS[i], View.INVISIBLE);
		return views;
	}

	/** content://hu.kz.domremote.appwidgets.provider/data/<appWidgetId> */
	static Uri widgetUri(int appWidgetId) {
		return AppWidgetDeviceProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
	}

	static Cursor queryRows(Context context, Uri uri) {
		return context.getContentResolver().query(uri, AppWidgetDeviceProvider.PROJECTION_APPWIDGETS, null, null, null);
	}

	/** Puts the cursor's current row (picture, label, value) into a cell. */
	static void fillCell(RemoteViews views, int imageId, int labelId, int valueId, Cursor c) {
		byte[] png = c.getBlob(c.getColumnIndex(AppWidgetDeviceProvider.DataProviderColumns.picture.toString()));
		Bitmap picture = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
		if (picture != null)
			views.setImageViewBitmap(imageId, picture);
		else
			views.setImageViewResource(imageId, R.drawable.nopic);
		views.setTextViewText(labelId, c.getString(c.getColumnIndex(AppWidgetDeviceProvider.DataProviderColumns.label.toString())));
		views.setTextViewText(valueId, c.getString(c.getColumnIndex(AppWidgetDeviceProvider.DataProviderColumns.value.toString())));
	}

	/** Connection status, a tap on it pings the service, the reconnect button reconnects. */
	static void setHeader(Context context, RemoteViews views) {
		boolean visible = SettingsProvider.getInstance(context).getBoolData("widget_header_visible", true);
		views.setViewVisibility(R.id.widget_header, visible ? View.VISIBLE : View.GONE);
		int icon, text;
		switch (connstatus) {
		case 1:
			icon = R.drawable.pic_menu_reconnecting;
			text = R.string.appwidget_connecting;
			break;
		case 2:
			icon = R.drawable.pic_menu_connected;
			text = R.string.appwidget_connected;
			break;
		default:
			icon = R.drawable.pic_menu_disconnected;
			text = R.string.appwidget_disconnected;
			break;
		}
		views.setImageViewResource(R.id.widget_connstatus_icon, icon);
		views.setTextViewText(R.id.widget_connstatus, context.getString(text));
		views.setOnClickPendingIntent(R.id.widget_connstatus, serviceIntent(context, ACTION_PING_SERVICE));
		views.setOnClickPendingIntent(R.id.widget_reconnect, serviceIntent(context, ACTION_SERVICE_RECONNECT));
	}

	private static PendingIntent serviceIntent(Context context, String action) {
		Intent i = new Intent(context, NetworkService.class);
		i.setAction(action);
		return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
	}

	static void pingService(Context context) {
		try {
			context.startService(new Intent(context, NetworkService.class).setAction(ACTION_PING_SERVICE));
		} catch (RuntimeException e) {
			// From API 26 a background app may not start a service; the next tap pings again.
			Log.w("domRemote", "widget ping: " + e);
		}
	}

	static int immutableFlag() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}
}

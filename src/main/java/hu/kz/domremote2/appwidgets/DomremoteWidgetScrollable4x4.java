package hu.kz.domremote2.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import hu.kz.domremote2.R;
import hu.kz.domremote2.views.Control;

/**
 * Resizable widget with the connection header and a scrolling grid of all device rows that
 * AppWidgetDeviceProvider serves for the widget id. The grid is filled by DomremoteWidgetService.
 * Receives the same broadcasts as DomremoteWidget4.
 */
public class DomremoteWidgetScrollable4x4 extends DomremoteWidget4 {

	@Override
	protected void updateWidgets(Context context, AppWidgetManager manager, int[] appWidgetIds, boolean dataChanged) {
		super.updateWidgets(context, manager, appWidgetIds, dataChanged);
		// Makes the service's factory query the provider again.
		if (dataChanged)
			manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_grid);
	}

	@Override
	protected RemoteViews buildViews(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_scrollable);
		setHeader(context, views);

		Intent adapter = new Intent(context, DomremoteWidgetService.class);
		adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The provider's URI of this widget; it also keeps the adapter intents of two widgets apart.
		adapter.setData(widgetUri(appWidgetId));
		views.setRemoteAdapter(R.id.widget_grid, adapter);
		views.setEmptyView(R.id.widget_grid, R.id.widget_empty);
		// A tap on a cell opens Control; DomremoteWidgetService's fill-in intent adds the device id.
		views.setPendingIntentTemplate(R.id.widget_grid, PendingIntent.getActivity(context, appWidgetId, new Intent(context, Control.class),
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)));
		return views;
	}
}

/*
 * Builds the grid cells of one widget from a single cursor held by DeviceRowFactory, which queries
 * the URI taken from the adapter intent. The cursor is loaded in onCreate and again in
 * onDataSetChanged, and the previous one is closed first. getCount and getViewAt read from that
 * cursor, and onDestroy closes it.
 */
package hu.kz.domremote2.appwidgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import hu.kz.domremote2.R;
import hu.kz.domremote2.provider.AppWidgetDeviceProvider;

/**
 * Fills the grid of DomremoteWidgetScrollable4x4: one cell per row that AppWidgetDeviceProvider
 * serves for the URI in the adapter intent (content://hu.kz.domremote.appwidgets.provider/data/<id>).
 */
public class DomremoteWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new DeviceRowFactory(getApplicationContext(), intent.getData());
	}

	static class DeviceRowFactory implements RemoteViewsFactory {

		private final Context context;
		private final Uri uri;
		private Cursor cursor;

		DeviceRowFactory(Context context, Uri uri) {
			this.context = context;
			this.uri = uri;
		}

		private void load() {
			if (cursor != null)
				cursor.close();
			// queryRows can return null, and in that case getCount reports zero rows.
			cursor = DomremoteWidget4.queryRows(context, uri);
		}

		@Override
		public void onCreate() {
			load();
		}

		@Override
		public void onDataSetChanged() {
			load();
		}

		@Override
		public void onDestroy() {
			if (cursor != null)
				cursor.close();
			cursor = null;
		}

		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
			// With no cursor, or a position beyond the last row, an empty row layout is returned
			// instead of null.
			if (cursor == null || !cursor.moveToPosition(position))
				return row;
			DomremoteWidget4.fillCell(row, R.id.widget_row_image, R.id.widget_row_label, R.id.widget_row_value, cursor);
			// Column 0 is the device id; this fill-in intent is merged into the widget's pending
			// intent template when the row is tapped.
			row.setOnClickFillInIntent(R.id.widget_row, new Intent().putExtra("DEVICEID", cursor.getString(0)));
			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the host show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are only positions, and every reload can reorder the rows, so they are not
			// stable.
			return false;
		}
	}
}

package hu.kz.domremote2.provider;

import android.database.MatrixCursor;

/**
 * In-memory cursor over the device rows that AppWidgetDeviceProvider builds for a widget.
 */
public class DeviceCursor extends MatrixCursor {

	public DeviceCursor(String[] columnNames) {
		super(columnNames);
	}
}

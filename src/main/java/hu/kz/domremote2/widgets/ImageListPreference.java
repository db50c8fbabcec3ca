/*
 * A ListPreference whose dialog rows show an image (the language flag) beside each entry, drawn by
 * adapters.ImageArrayAdapter with the row layout R.layout.imagelistpreference_row.
 *
 * Entries and values come from android:entries / android:entryValues; the images from an array of
 * drawables, given in the widgets namespace and read in step with the entries:
 *
 *   <PreferenceScreen xmlns:widgets="http://hu.kz.domremote2/widgets" ...>
 *       <hu.kz.domremote2.widgets.ImageListPreference android:key="language"
 *           android:entries="@array/..." android:entryValues="@array/..."
 *           widgets:entryImages="@array/..." />
 *
 * An entry without an image shows an empty image. Picking a row offers the value to the change
 * listener first and stores it only when the listener accepts it.
 */
package hu.kz.domremote2.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.ImageArrayAdapter;

@SuppressWarnings("deprecation")
public class ImageListPreference extends ListPreference {

	private int[] imageResourceIds = new int[0];
	private int clickedIndex = -1;

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		int arrayId = attrs != null ? attrs.getAttributeResourceValue(SeekBarPreference.WIDGETS_NS, "entryImages", 0) : 0;
		if (arrayId != 0) {
			TypedArray images = context.getResources().obtainTypedArray(arrayId);
			imageResourceIds = new int[images.length()];
			for (int i = 0; i < images.length(); i++) {
				imageResourceIds[i] = images.getResourceId(i, 0);
			}
			images.recycle();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		if (entries == null || entryValues == null || entries.length != entryValues.length) {
			throw new IllegalStateException("ImageListPreference requires an entries array and an entryValues array of the same length");
		}

		// One image per entry; missing images are 0, which leaves the ImageView empty.
		int[] images = new int[entries.length];
		System.arraycopy(imageResourceIds, 0, images, 0, Math.min(images.length, imageResourceIds.length));

		clickedIndex = -1;
		ImageArrayAdapter adapter = new ImageArrayAdapter(getContext(), R.layout.imagelistpreference_row, R.id.check,
				entries, images, findIndexOfValue(getValue()));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A tap on a row chooses it at once, as in a plain ListPreference.
				clickedIndex = which;
				ImageListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference's own handling reads its private row index, which this dialog never sets,
		// so the chosen row is handled here instead.
		CharSequence[] entryValues = getEntryValues();
		if (positiveResult && clickedIndex >= 0 && entryValues != null && clickedIndex < entryValues.length) {
			String value = entryValues[clickedIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
		clickedIndex = -1;
	}
}

/*
 * Shows a single-choice list where each row pairs an image with a checkable text, and only the row
 * at the given index is checked. ArrayAdapter builds each row, and getView then fills it in from
 * two parallel arrays, one of texts and one of image resource ids.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import hu.kz.domremote2.R;

public class ImageArrayAdapter extends ArrayAdapter<CharSequence> {

	/**
	 * Position of the row drawn as checked. A value outside the item range leaves every row
	 * unchecked.
	 */
	private int index = 0;
	
	private int[] resourceIds = null;
	
	public ImageArrayAdapter(Context context, int layoutId, int textViewId, CharSequence[] content, int[] imageResourceIds, int index) {
		super(context, layoutId, textViewId, content);
		this.index = index;
		this.resourceIds = imageResourceIds;
	}
	
	public ImageArrayAdapter(Context context, int layoutId, CharSequence[] content, int[] imageResourceIds, int index) {
		super(context, layoutId, content);
		this.index = index;
		this.resourceIds = imageResourceIds;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		ImageView iw = (ImageView)v.findViewById(R.id.image);
		// resourceIds is read by row position, so it needs at least as many entries as content has
		// items.
		iw.setImageResource(resourceIds[position]);
		Log.d("domRemote", "resource: " + resourceIds[position]);
		CheckedTextView cb = (CheckedTextView)v.findViewById(R.id.check);
		cb.setText(getItem(position));
		if (position == index) {
			cb.setChecked(true);
		}
		else {
			cb.setChecked(false);
		}
		return v;
	}
}

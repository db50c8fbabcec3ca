/*
 * Gives each item a stable id equal to its index in the initial list. The id is looked up by the
 * item itself, using equals and hashCode.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

@Deprecated
public class StableArrayAdapter<T> extends ArrayAdapter<T> {

	final int INVALID_ID = -1;

	HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();

	public StableArrayAdapter(Context context, int layout, int textViewResourceId, List<T> objects) {
		super(context, layout, textViewResourceId, objects);

		for (int i = 0; i < objects.size(); ++i) {
			// Equal items share one map entry, which holds the later index.
			mIdMap.put(objects.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the map's range return -1.
		if (position < 0 || position >= mIdMap.size()) {
			return INVALID_ID;
		}
		T item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}

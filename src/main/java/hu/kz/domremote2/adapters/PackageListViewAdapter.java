/*
 * Lists EditDevice.PInfo entries as rows that show the application name and its icon. Each row is
 * at least 75 pixels high. The row and its children are tagged with the row position for later
 * lookup.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.kz.domremote2.R;
import hu.kz.domremote2.views.EditDevice;

import java.util.List;

public class PackageListViewAdapter<T> extends ArrayAdapter<T> {
	
    private Resources resources;

	public PackageListViewAdapter(Context context, int layout) {
		super(context, layout);
		resources = context.getResources();
	}

	public PackageListViewAdapter(Context context, int layout, int textViewResourceId, List<T> initList) {
		super(context, layout, textViewResourceId, initList);
		resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EditDevice.PInfo item = (EditDevice.PInfo)getItem(position);
		final View v = super.getView(position, convertView, parent);
        // setMinimumHeight takes pixels, so the 75 is not scaled for screen density.
        v.setMinimumHeight(75);

		((TextView)v.findViewById(R.id.listitem_label)).setText(item.appname);
        ((ImageView)v.findViewById(R.id.listitem_layout_icon)).setImageDrawable(item.icon);
		// Tagging every child with the position lets a handler on any sub-view find the PInfo
		// entry through getItem.
		setViewTag(v, new Integer(position));
		
		return v;
	}
	
	private void setViewTag(View view, Object data) {
	    view.setTag(data);
	    if(view instanceof ViewGroup) {
	        for(int x = 0; x < ((ViewGroup)view).getChildCount(); x++) {
	            setViewTag(((ViewGroup)view).getChildAt(x), data);
	        }
	    }
	}

}

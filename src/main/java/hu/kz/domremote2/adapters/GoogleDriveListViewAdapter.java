/*
 * Lists Google Drive files by name: the base array adapter builds each row, and then its label and
 * a fixed file icon are set.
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
import hu.kz.domremote2.utils.GoogleDriveFileHolder;

import java.util.List;

public class GoogleDriveListViewAdapter<T> extends ArrayAdapter<T>{

	private Resources resources;

	public GoogleDriveListViewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resources = context.getResources();
	}

	public GoogleDriveListViewAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Elements must be GoogleDriveFileHolder instances, since each is cast to that type before
		// use.
		GoogleDriveFileHolder item = (GoogleDriveFileHolder) getItem(position); 

		View v = super.getView(position, convertView, parent);
		// The 75-pixel minimum height applies to reused rows too, since it is set on every call.
		v.setMinimumHeight(75);
		TextView label = (TextView) v.findViewById(R.id.listitem_label);
		label.setText(item.getName());
		ImageView icon = (ImageView) v.findViewById(R.id.listitem_layout_icon);
		icon.setImageResource(R.drawable.ico_file);

		setViewTag(v, item);
		return v;
	}

	/**
	 * Tags the row and each nested view with the file holder, so whichever child receives a click
	 * can find the file.
	 */
	private void setViewTag(View view, Object tag){
		view.setTag(tag);
		if (view instanceof ViewGroup){
			for (int i=0; i<((ViewGroup)view).getChildCount(); i++){
				setViewTag(((ViewGroup)view).getChildAt(i), tag);
			}
		}
	}


}

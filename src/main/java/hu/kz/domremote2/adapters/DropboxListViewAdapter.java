/*
 * Shows Dropbox folder entries in a list: the base array adapter builds each row, and then its
 * label is set to the entry name and its icon is chosen by entry kind.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import hu.kz.domremote2.R;

import java.util.List;

public class DropboxListViewAdapter<T> extends ArrayAdapter<T>{

	private Resources resources;

	public DropboxListViewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resources = context.getResources();
	}

	public DropboxListViewAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast means every element handed to this adapter must be a Metadata, whatever T is
		// declared as.
		Metadata item = (Metadata) getItem(position); 

		View v = super.getView(position, convertView, parent);
		v.setMinimumHeight(75);
		TextView label = (TextView) v.findViewById(R.id.listitem_label);
		label.setText(item.getName());
		
		ImageView icon = (ImageView) v.findViewById(R.id.listitem_layout_icon);
		// Only folder entries get the folder icon; every other metadata kind shows the file icon.
		if (item instanceof FolderMetadata){
			icon.setImageResource(R.drawable.ico_folder);
		}else{
			icon.setImageResource(R.drawable.ico_file);
		}

		setViewTag(v, item);
		return v;
	}

	/**
	 * Tags the row and all its descendants with the same object, so a click on any child view can
	 * recover the entry from its own tag.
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

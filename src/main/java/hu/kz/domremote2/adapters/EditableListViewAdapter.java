/*
 * List adapter that renders rows exactly as the base array adapter does, with no extra binding.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

@Deprecated 
public class EditableListViewAdapter<T> extends ArrayAdapter<T>{

	public EditableListViewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public EditableListViewAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	/**
	 * Recursively gives the view and every descendant the same tag, so any child can report which
	 * item it belongs to.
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

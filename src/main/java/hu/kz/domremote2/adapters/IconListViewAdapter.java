/*
 * Lists devices with their label and an icon, building each row through the base array adapter.
 * The icon comes from the bundled glyph table when the glyph name is known and otherwise from an
 * image file at that path. It is cleared when the glyph is empty or the file cannot be decoded.
 * Each row and its children are tagged with the row position.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;

import java.util.List;

public class IconListViewAdapter<T> extends ArrayAdapter<T>{

	private Resources resources;

	public IconListViewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resources = context.getResources();
	}

	public IconListViewAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Elements must be DomintellDevice instances regardless of T.
		DomintellDevice item = (DomintellDevice) getItem(position); 

		View v = super.getView(position, convertView, parent);
		v.setMinimumHeight(75);
		TextView label = (TextView) v.findViewById(R.id.listitem_label);
		label.setText(item.getLabel());
		ImageView icon = (ImageView) v.findViewById(R.id.listitem_layout_icon);
		if (!item.getGlyph().equals("")){
			if (Constants.glyphMap.get(item.getGlyph()) != null){	//standard glyph from local resources
				icon.setImageResource(Constants.glyphMap.get(item.getGlyph()));
			}else{	//picture copied to sd
				Bitmap myBitmap = BitmapFactory.decodeFile(item.getGlyph());
				if (myBitmap != null)
					icon.setImageBitmap(myBitmap);
				else
					icon.setImageBitmap(null);				
			}
		}else{
			// Clearing explicitly keeps a recycled row from showing the icon of the device it
			// displayed before.
			icon.setImageBitmap(null);
		}

		// The tag is the list position, such as 3 for the fourth row, so handlers can index back
		// into the adapter's list.
		setViewTag(v, new Integer(position));
		return v;
	}

	private void setViewTag(View view, Object tag){
		view.setTag(tag);
		if (view instanceof ViewGroup){
			for (int i=0; i<((ViewGroup)view).getChildCount(); i++){
				setViewTag(((ViewGroup)view).getChildAt(i), tag);
			}
		}
	}


}

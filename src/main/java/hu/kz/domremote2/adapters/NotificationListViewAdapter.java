/*
 * Renders rows whose items are two-element Object arrays. The first String becomes the label and
 * the second becomes the info text. Each row and all of its children are tagged with the row
 * position, so a listener can look the entry up again.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SeekBar;
import android.widget.TextView;

import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;

import java.util.List;

public class NotificationListViewAdapter<T> extends ArrayAdapter<T> {

    private List<DomintellDevice> allList = null;
    private List<DomintellDevice> filteredList = null;

    private Filter filter = null;

    private Resources res;

    private String heating;
    private String cooling;
    private String on;
    private String off;
    private String unknown;

    private Context context = null;

    private android.view.View.OnLongClickListener longClickListener;

    private SeekBar.OnSeekBarChangeListener seekListener;

	private LayoutInflater mInflater;

	public NotificationListViewAdapter(Context context, int layoutId) {
		super(context, layoutId);
		mInflater = LayoutInflater.from(context);
        this.context = context;
	}

	/**
     * Main constructor of adapter
     *
     * @param context Usually this
     * @param layout Layout to inflate
     * @param textViewResourceId id of the textview
     * @param initList Items to show initially
     */
	public NotificationListViewAdapter(Context context, int layout, int textViewResourceId, List<T> initList) {
		super(context, layout, textViewResourceId, initList);
		mInflater = LayoutInflater.from(context);
        this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each item must be an Object[] holding two Strings, with index 0 as the label and index 1
		// as the info text. Any other shape fails on the cast, or on the array access if the array
		// is shorter.
		final Object[] item = (Object[])getItem(position);
		final View v = super.getView(position, convertView, parent);

		final TextView tvLabel = (TextView)v.findViewById(R.id.listitem_label);
		tvLabel.setText((String)item[0]);
		
		final TextView tvInfo = (TextView)v.findViewById(R.id.listitem_layout_infotext);
		tvInfo.setText((String)item[1]);
		
		// The tag is the position rather than the item itself, so a handler on any child view
		// reaches the entry through getItem(position).
		setViewTag(v, new Integer(position));

		return v;
	}
	
	/**
	 * Recurses through the whole view tree, so nested children carry the same tag as the row.
	 */
	private void setViewTag(View view, Object data) {
	    view.setTag(data);
	    if(view instanceof ViewGroup) {
	        for(int x = 0; x < ((ViewGroup)view).getChildCount(); x++) {
	            setViewTag(((ViewGroup)view).getChildAt(x), data);
	        }
	    }
	}
}

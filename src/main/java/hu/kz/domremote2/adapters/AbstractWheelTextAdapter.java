/*
 * Turns an item index into a text view for a wheel. getItem checks the index against
 * getItemsCount, reuses convertView or builds one with newItemView, finds its TextView with
 * getTextView and writes getItemText into it; getEmptyItem follows the same path with empty text.
 * The two resource ids must be set before views are built, because a reused view is never rebuilt
 * when they change. Registered observers are kept in a plain list.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter that shows each item as text. The item view is the layout set with
 * setItemResource, with its text in the view set with setItemTextResource; without a layout each
 * item is a plain centred TextView.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/**
	 * Zero means no resource has been set, because Android never gives a real resource id the
	 * value zero.
	 */
	private static final int NO_RESOURCE = 0;
	private static final int DEFAULT_TEXT_SIZE_SP = 24;

	protected Context context;
	protected LayoutInflater inflater;

	private int itemResourceId = NO_RESOURCE;
	private int itemTextResourceId = NO_RESOURCE;

	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// An index outside 0..getItemsCount()-1 gives null instead of a view, so callers must
		// check the result.
		if (index < 0 || index >= getItemsCount())
			return null;
		if (convertView == null)
			convertView = newItemView(parent);
		TextView textView = getTextView(convertView);
		// If no TextView is found, a reused view comes back with its old text.
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text != null ? text : "");
		}
		return convertView;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = newItemView(parent);
		TextView textView = getTextView(convertView);
		if (textView != null)
			textView.setText("");
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	private View newItemView(ViewGroup parent) {
		if (itemResourceId != NO_RESOURCE)
			return inflater.inflate(itemResourceId, parent, false);
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		// setTextSize with one float argument reads the size as sp.
		textView.setTextSize(DEFAULT_TEXT_SIZE_SP);
		textView.setTextColor(Color.BLACK);
		textView.setLines(1);
		return textView;
	}

	private TextView getTextView(View view) {
		// When a text id is set, it is looked up inside the item view; otherwise the item view
		// itself must be the TextView.
		if (itemTextResourceId != NO_RESOURCE) {
			View text = view.findViewById(itemTextResourceId);
			return text instanceof TextView ? (TextView) text : null;
		}
		return view instanceof TextView ? (TextView) view : null;
	}
}

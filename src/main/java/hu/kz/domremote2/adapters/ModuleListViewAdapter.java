/*
 * Shows a list of Domintell modules that can hold two kinds of rows: category rows, given as
 * String items, and device rows, given as DomintellDevice items. The filter can narrow the list by
 * label or device name, category rows by their name. allList keeps the full list and filteredList
 * keeps what is visible, and getCount and getItem read only filteredList. The filter builds its
 * result on a worker thread and swaps it in through publishResults. Every row and all of its
 * children are tagged with the row's item, so click handlers can recover it.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;

import java.util.ArrayList;
import java.util.List;

public class ModuleListViewAdapter<T> extends ArrayAdapter<T> {

	private Filter filter;

    /**
     * allList is also the lock that both filter branches hold while they read it. filteredList is
     * replaced wholesale on each publish and is never edited in place.
     */
    private List<DomintellDevice> allList = null;
    private List<DomintellDevice> filteredList = null;

    private Resources res;

    @Override
	public Filter getFilter() {
		// Created lazily and then reused, so every filtering request goes through one NameFilter
		// instance.
		if (filter == null) filter = new NameFilter();
		return filter;
	}

    private class NameFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults oReturn = new FilterResults();

			List<Object> results = new ArrayList<Object>();
			if (constraint != null && constraint.toString().length() > 0) {
				//
			    // Filter has something in. Need filtering
				//
			    // Two steps:
			    //    - firstly make a copy of the active list (synchronized on the list)
			    //    - scan the copy in a second step and apply filter terms on name and label
			    //
			    ArrayList<Object> items = new ArrayList<Object>();
				synchronized (allList) {
                    items.addAll(allList);
				}

                //
                // Now filter the list
                //
				for (int i = 0; i < items.size(); i++) {
					//
                    // if module has a label and its label or name contains the filter terms,
                    // add to the results to be displayed
                    //
                    // A category row (a String) is kept when its name contains the terms.
                    if (items.get(i) instanceof String) {
                        if (((String) items.get(i)).toLowerCase().contains(constraint.toString().toLowerCase()))
                            results.add(items.get(i));
                        continue;
                    }
                    final DomintellDevice devItem = (DomintellDevice) items.get(i);
					// Matching is a case-insensitive substring test on the label or the device
					// name, but a device with a null label is never kept, even when its name
					// matches. For example, the constraint "Liv" keeps a device labelled "living
					// room".
					if (devItem.getLabel() != null &&
							(devItem.getLabel().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            devItem.getDeviceName().toLowerCase().contains(constraint.toString().toLowerCase())) )
					{
						results.add(devItem);
					}
				}
				oReturn.values = results;
				oReturn.count = results.size();
			}
			else {
				//
			    // Filter is empty. Copy reference of the active list to the filtered list, whatever is in it at the moment
				//
			    synchronized (allList) {
			        // The unfiltered case hands back allList itself, not a copy, so after
			        // publishing, filteredList and allList are the same list object.
			        oReturn.values = allList;
			        oReturn.count = allList.size();
                }
			}
			return oReturn;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. Replacing filteredList and notifying makes getCount and
			// getItem reflect the new result straight away.
			filteredList = (List<DomintellDevice>) results.values;
			notifyDataSetChanged();
		}

	}

    public int getCount() {
        return filteredList.size();
    }

    public T getItem(int position) {
        // The cast is unchecked under erasure, so whatever the list holds, a category String or a
        // DomintellDevice, comes back unchanged.
        return (T) filteredList.get(position);
    }

	public ModuleListViewAdapter(Context context, int layout) {
		// The adapter's own empty list is both lists, so items added later show.
		this(context, layout, 0, new ArrayList<T>());
		res = context.getResources();
	}

	private LayoutInflater mInflater;

    /**
     * Main constructor of adapter
     *
     * @param context Usually this
     * @param layout Layout to inflate
     * @param textViewResourceId id of the textview
     * @param initList List of devices to show initially
     */
	@SuppressWarnings("unchecked")
	public ModuleListViewAdapter(Context context, int layout, int textViewResourceId, List<T> initList) {
		super(context, layout, textViewResourceId, initList);
		mInflater = LayoutInflater.from(context); 
		//
        // Only a List<T> is received here, but it actually holds DomintellDevice items
        //
		this.filteredList = (List<DomintellDevice>) initList;
        this.allList = (List<DomintellDevice>) initList;
		res = context.getResources();
	}

    /**
     * Returns the view
     *
     * @param position the row to be inflated
     * @param convertView the old version, to recycle
     * @param parent their parents
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;

        Object item = getItem(position);
        if (item instanceof String) {
            //
            // Category row
            //
            final String catName = (String)item;
            v = super.getView(position, convertView, parent);
            // Category rows show the raw name and, when categoryNameMap has a string resource for
            // that name, the translated text in parentheses. For example, name "A" mapped to a
            // resource reading "B" shows "A (B)".
            Integer icId = Constants.categoryNameMap.get(catName);
            if (icId != null) {
                final String translatedName = res.getString(icId);
                String s = catName + " (" + translatedName + ")";
                ((TextView)v.findViewById(R.id.listitem_label)).setText(s);
            }
            else {
                ((TextView)v.findViewById(R.id.listitem_label)).setText(catName);
            }
        }
        else
        if (item instanceof DomintellDevice) {
            //
            // Device row
            //
            final DomintellDevice devItem = (DomintellDevice)item;

            // A device row shows its type and converted address on the label line, with the device
            // name as the info text.
            v = super.getView(position, convertView, parent);
            ((TextView)v.findViewById(R.id.listitem_label)).setText(devItem.getDeviceType() + "   " + Constants.convertDeviceAddr(devItem.getDeviceAddr()));
            ((TextView)v.findViewById(R.id.listitem_layout_infotext)).setText(devItem.getDeviceName());

            final ImageView iw = (ImageView)v.findViewById(R.id.listitem_arrow);
            if (iw != null) {
                // Clears the arrow image so a recycled row does not keep a picture from its
                // previous use.
                iw.setImageBitmap(null);
            }
        }

		//
		// Hide views that are not used in this list
		//
		final ImageView iw = (ImageView)v.findViewById(R.id.listitem_layout_icon);
		if (iw != null) {
			iw.setImageBitmap(null);
			iw.setVisibility(View.GONE);
		}
		
		final LinearLayout llTmp = (LinearLayout)v.findViewById(R.id.listitem_layout_temp);
		if (llTmp != null) {
			llTmp.setVisibility(View.GONE);
		}
		
		final View vActDevTmp = v.findViewById(R.id.listitem_layout_activedevicecount);
		if (vActDevTmp != null) {
			vActDevTmp.setVisibility(View.GONE);
		}
		
		//
		// Tag the row and all of its children with the item
		//
		setViewTag(v, item);
		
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

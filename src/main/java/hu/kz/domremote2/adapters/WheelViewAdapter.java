/*
 * Declares what a wheel-style picker needs from its data source: the item count, a view for each
 * index, a view for empty slots, and observer registration so the wheel can redraw when the data
 * changes.
 */
package hu.kz.domremote2.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	
    // Number of items
    int getItemsCount();

    // Create a view item.
    View getItem(int index, View convertView, ViewGroup parent);

    // Create an empty item.
    View getEmptyItem(View convertView, ViewGroup parent);

    // Register an observer that is called when changes happen to the data used by this adapter.
    void registerDataSetObserver(DataSetObserver observer);
    
    // Unregister an observer that is called when changes happen to the data used by this adapter.
    void unregisterDataSetObserver(DataSetObserver observer);
    
}

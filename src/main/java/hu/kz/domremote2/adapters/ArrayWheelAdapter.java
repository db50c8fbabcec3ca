/*
 * Supplies wheel items from a fixed array, returning an item as is when it is already a
 * CharSequence and its toString text otherwise.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;

/**
 * The simple Array wheel adapter
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	
	// items
    private T[] items;

    /**
     * Constructor
     * @param context the current context
     * @param items the items
     */
    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        
        this.items = items;
    }

    /**
     * Also passes the row layout and the id of the text view inside it to the base adapter.
     */
    public ArrayWheelAdapter(Context context, int itemResource, int itemtextResource, T[] items) {
    	super(context);
    	this.items = items;
    	setItemResource(itemResource);
    	setItemTextResource(itemtextResource);
    }
    
    @Override
    public CharSequence getItemText(int index) {
        // Out-of-range indexes yield null instead of throwing.
        if (index >= 0 && index < items.length) {
            T item = items[index];
            if (item instanceof CharSequence) {
                return (CharSequence) item;
            }
            return item.toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}

package hu.kz.domremote2.listeners;

import hu.kz.domremote2.widgets.WheelView;

@Deprecated
public interface OnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
	 void onItemClicked(WheelView wheel, int itemIndex);
}

/*
 * Deprecated callbacks for starting, moving and stopping a drag of a view item over a ListView.
 */
package hu.kz.domremote2.listeners;

import android.view.View;
import android.widget.ListView;

@Deprecated
public interface DragListener {
	public abstract void onDrag(int x, int y, ListView listView);

	public abstract void onStartDrag(View item);

	public abstract void onStopDrag(View item);
}

/*
 * Backs a reorderable device list in which each row shows a device label, a drag handle and a
 * checkbox whose state is read from and reported to a DeviceSelectedCallback. Drag lists need item
 * ids that follow an item when it moves, so every device id is mapped to a random long on
 * construction and on add, and the mapping is dropped on removal. Tapping a row stores the tagged
 * device in Constants.deviceToEdit and opens EditDevice for a result.
 */
package hu.kz.domremote2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.views.EditDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EditCompItemAdapter extends DragItemAdapter<DomintellDevice, EditCompItemAdapter.ViewHolder> {


	public interface DeviceSelectedCallback{
		public boolean isDeviceSelected(DomintellDevice device);
		public void deviceSelected(DomintellDevice device);
		public void deviceDeselected(DomintellDevice device);
	}
	private Context context;
	private int layoutId;
	private int grabHandleId;
	private int textviewId;
	private boolean dragOnLongPress;
	
	private DeviceSelectedCallback callback;
	
	/**
	 * Maps device id to a random long. Because it is keyed by id, two devices sharing an id share
	 * one entry, and removing either clears it for both.
	 */
	private Map<String, Long> idMap = new HashMap<String, Long>(); 
	


	public EditCompItemAdapter(Context context, List<DomintellDevice> list, int layoutId, int textviewId, int grabHandle, boolean dragOnLongPress, DeviceSelectedCallback callback) {
		this.context = context;
		this.layoutId = layoutId;
		this.grabHandleId = grabHandle;
		this.textviewId = textviewId;
		this.dragOnLongPress = dragOnLongPress;
		this.callback = callback;
		setItemList(list);
		for (DomintellDevice c: list){
			// The most significant half of a fresh random UUID serves as the id. It does not
			// depend on position, so reordering keeps it.
			idMap.put(c.getId(), UUID.randomUUID().getMostSignificantBits());
		} 
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		return new ViewHolder(view, grabHandleId, textviewId, dragOnLongPress);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);
		final DomintellDevice device = mItemList.get(position);
		String text = device.getLabel();
		holder.label.setText(text);
		// onItemClicked reads this tag back to know which device was tapped.
		holder.itemView.setTag(device);


		//update chk state
		holder.chk.setOnCheckedChangeListener(null);
		// The listener was cleared just before this, so setting a recycled checkbox to this
		// device's state does not report a change for the device it showed last. callback must be
		// non-null here because it is used without a check.
		holder.chk.setChecked(callback.isDeviceSelected(device));
		holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (EditCompItemAdapter.this.callback != null){
					if (isChecked)
						EditCompItemAdapter.this.callback.deviceSelected(device);
					else
						EditCompItemAdapter.this.callback.deviceDeselected(device);
				}

			}
		});
	}

	@Override
	public void addItem(int newItemPosition, DomintellDevice item) {
		super.addItem(newItemPosition, item);
		idMap.put(item.getId(), UUID.randomUUID().getMostSignificantBits());
	}
	
	@Override
	public Object removeItem(int removeItemPosition) {
		DomintellDevice removeElement = (DomintellDevice) super.removeItem(removeItemPosition);
		if (removeElement != null)
			idMap.remove(removeElement.getId());
		return removeElement;
	}

	@Override
	public long getUniqueItemId(int position) {
		Long itemID = idMap.get(getItemList().get(position).getId());
		// A position whose device has no mapping reports -1.
		if (itemID == null) return -1L;
		return itemID;
	}


	class ViewHolder extends DragItemAdapter.ViewHolder{

		TextView label;
		ImageView grab;
		CheckBox chk;

		public ViewHolder(final View itemView, int grabHandle, int textviewId, boolean dragOnLongPress) {
			super(itemView, grabHandle, dragOnLongPress);
			label = (TextView) itemView.findViewById(textviewId);
			grab = (ImageView) itemView.findViewById(grabHandle);
			chk = (CheckBox)itemView.findViewById(R.id.editable_listview_selected);

		}

		@Override
		public void onItemClicked(View view) {  
			// The context must be an Activity because of the cast below; request code 2 identifies
			// this edit when the result returns.
			Constants.deviceToEdit = (DomintellDevice)view.getTag();
			Intent intent = new Intent(context, EditDevice.class);
			((Activity)(context)).startActivityForResult(intent, 2);
		}
	}

}

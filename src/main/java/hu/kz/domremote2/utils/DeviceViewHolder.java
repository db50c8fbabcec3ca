/*
 * Builds the row view for one device in an expandable tree: an expand/collapse marker, an icon, a
 * label that may carry a temperature, and a badge counting active outputs. createNodeView must run
 * before toggle, because toggle repaints the marker stored by the most recent createNodeView call.
 * Icons come from a resource map or are decoded from a file path and kept in a shared bitmap
 * cache.
 */
package hu.kz.domremote2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;

public class DeviceViewHolder extends TreeNode.BaseNodeViewHolder<DomintellDevice> {
	
	/**
	 * Marker of the most recently built view, which toggle repaints.
	 */
	private ImageView expcoll;
	/**
	 * One decimal place, so 21.46 becomes "21.5"; an unparsable reading shows as "0.0".
	 */
	private java.text.DecimalFormat tempFormat = new java.text.DecimalFormat("###0.0");
	private String tempUnit;
	
	public DeviceViewHolder(Context context) {
		super(context);
		// The unit text is read once here and reused for every row.
		tempUnit = context.getResources().getString(R.string.l_tempunit);
	}
	
	@Override
	public View createNodeView(final TreeNode node, DomintellDevice dev) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.menu_tree_node, null, false);
        
		expcoll = (ImageView) view.findViewById(R.id.menu_tree_node_expcoll);
        // Only children whose device type is "CUSTOM" make the row expandable; other children
        // leave the marker hidden.
        boolean hasChild = false;
        if (dev.getChildDevices() != null && dev.getChildDevices().size() > 0) {
            for (DomintellDevice child : dev.getChildDevices()) {
                if ("CUSTOM".equals(child.getDeviceType())) { hasChild = true; break; }
            }
        }
        if (!hasChild) {
            // INVISIBLE rather than GONE keeps the marker's space in the row.
            expcoll.setVisibility(View.INVISIBLE);
        } else {
            if (node.isExpanded()) {
                expcoll.setBackgroundResource(R.drawable.tree_minus);
            } else {
                expcoll.setBackgroundResource(R.drawable.tree_plus);
            }
        }
        expcoll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tView.toggleNode(node);
			}
        	
        });
        ImageView icon = (ImageView) view.findViewById(R.id.menu_tree_node_icon);
        // An empty glyph hides the icon; getGlyph must not return null, since equals is called on
        // its result.
        if (!dev.getGlyph().equals("")) {
        	icon.setVisibility(View.VISIBLE);
        	// A glyph found in the map is a drawable resource id; any other glyph is treated as a
        	// file path.
        	if (Constants.glyphMap.get(dev.getGlyph()) != null) {
        		icon.setImageResource(Constants.glyphMap.get(dev.getGlyph()));
        	} else {
        		Bitmap bmp = Constants.bitmapCache.get(dev.getGlyph());
	        	if (bmp == null) {
        			// The decode result is stored even when decoding fails, and a null bitmap
        			// hides the icon.
        			bmp = BitmapFactory.decodeFile(dev.getGlyph());
        			Constants.bitmapCache.put(dev.getGlyph(), bmp);
        		}
        		if (bmp != null) {
        			icon.setImageBitmap(bmp);
        		} else {
        			icon.setImageBitmap(null);
        			icon.setVisibility(View.GONE);
        		}
        	}
        } else {
        	icon.setVisibility(View.GONE);
        	icon.setImageBitmap(null);
        }


		TextView label = (TextView) view.findViewById(R.id.menu_tree_node_label);
		DomintellDevice tempDev = dev.getTempChildDevice();
		if (tempDev != null) {
			// device has a temperature child, show its current temperature next to the label
			float temp = 0f;
			try {
				temp = Float.parseFloat(tempDev.getCurrtemp());
			} catch (Exception e) {
				// Ignored
			}
			label.setText(dev.getLabel() + " (" + tempFormat.format(temp) + " " + tempUnit + ")");
		} else {
			label.setText(dev.getLabel());
		}
		
		TextView activeOutputsView= (TextView) view.findViewById(R.id.menu_tree_node_activeoutputs);
		// The badge appears only for a positive count.
		int activeOutputs = Constants.getActiveOutputCount(dev);
		if (activeOutputs > 0) {
			activeOutputsView.setText(Integer.toString(activeOutputs));
			activeOutputsView.setVisibility(View.VISIBLE);
		} else {
			activeOutputsView.setVisibility(View.GONE);
		}
		return view;

	}
	
		
	@Override
	public void toggle(boolean active) {
		// true means expanded, which shows the minus image.
		if (active) {
			expcoll.setBackgroundResource(R.drawable.tree_minus);
		} else {
			expcoll.setBackgroundResource(R.drawable.tree_plus);
		}
	}

	@Override
	public int getContainerStyle() {
		return R.style.TreeNodeStyle;
	}

}

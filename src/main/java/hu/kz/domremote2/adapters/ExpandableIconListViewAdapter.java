/*
 * Feeds an expandable list whose groups are devices and whose children are looked up in a map by
 * the group device's name. Counts and lookups fall back to zero or null when either collection is
 * missing or a group has no map entry. Ids are simply positions, which is why stable ids are
 * reported as false. Each row, and every view inside it, is tagged with an Integer pair of group
 * and child position so click handlers can locate the item.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;

import java.util.List;
import java.util.Map;

public class ExpandableIconListViewAdapter extends BaseExpandableListAdapter{

	private Resources resources;

	private Context context;
	private List<DomintellDevice> groups;
	private Map<String, List<DomintellDevice>> children;
	
	
	public static final int GROUPINDEX = 0;
	public static final int CHILDINDEX = 1;
	
	private int groupLayoutId;
	private int childLayoutId;
	
	
	/**
	 * Leaves context, groups and children unset, so getGroupCount reports 0.
	 */
	public ExpandableIconListViewAdapter(Context context, int textViewResourceId) {
		super();
		resources = context.getResources();
	}
	
	public ExpandableIconListViewAdapter(Context context, int groupViewResourceId, int childViewResourceId, List<DomintellDevice> groups, Map<String, List<DomintellDevice>> children) {
		super();
		resources = context.getResources();
		
		this.context = context;

		this.groups = groups;
		this.children = children;
		
		this.groupLayoutId = groupViewResourceId;
		this.childLayoutId = childViewResourceId;
		
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose name has no entry in the map counts as having no children rather than
		// failing.
		int count = groups != null && children != null && children.get(groups.get(groupPosition).getDeviceName()) != null ? children.get(groups.get(groupPosition).getDeviceName()).size() : 0;
		Log.d("domRemote", "Children count for groupPosition "+groupPosition+": "+count);
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups == null ? null : groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null under the same conditions that make getChildrenCount return 0.
		return (groups == null || children == null || children.get(groups.get(groupPosition).getDeviceName()) == null ? null : children.get(groups.get(groupPosition).getDeviceName()).get(childPosition));
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		DomintellDevice group = (DomintellDevice) getGroup(groupPosition);
		// A recycled row is reused as is; only a missing one is inflated, without attaching it to
		// the parent.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(groupLayoutId, null);
		}
        
        TextView label = (TextView) convertView.findViewById(R.id.listitem_label);
		label.setText(group.getLabel());
		
		// Child position -1 marks the tag as belonging to a group row.
		setViewTag(convertView, new Integer[]{groupPosition, -1});
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		DomintellDevice child = (DomintellDevice) getChild(groupPosition, childPosition); 

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(childLayoutId, null);
		}
		
        convertView.setMinimumHeight(75);
		TextView label = (TextView) convertView.findViewById(R.id.listitem_label);
		label.setText(child.getLabel());
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.listitem_layout_icon);
		// An empty glyph clears the image, and a glyph found in Constants.glyphMap uses that
		// drawable. Any other glyph is read as a file path, and a failed decode also clears the
		// image. Clearing matters because a recycled row would otherwise keep the previous child's
		// icon.
		if (!child.getGlyph().equals("")){
			if (Constants.glyphMap.get(child.getGlyph()) != null){	//standard glyph from local resources
				icon.setImageResource(Constants.glyphMap.get(child.getGlyph()));
			}else{	//picture copied to sd
				Bitmap myBitmap = BitmapFactory.decodeFile(child.getGlyph());
				if (myBitmap != null)
					icon.setImageBitmap(myBitmap);
				else
					icon.setImageBitmap(null);				
			}
		}else{
			icon.setImageBitmap(null);
		}

		// For example, the third child of the first group is tagged {0, 2}.
		setViewTag(convertView, new Integer[]{groupPosition, childPosition});
		return convertView;
	}

	private void setViewTag(View view, Object tag){
		view.setTag(tag);
		if (view instanceof ViewGroup){
			for (int i=0; i<((ViewGroup)view).getChildCount(); i++){
				setViewTag(((ViewGroup)view).getChildAt(i), tag);
			}
		}
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	

}

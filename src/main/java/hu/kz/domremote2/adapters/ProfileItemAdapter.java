/*
 * Feeds a drag-and-drop list of Profile objects. Each row shows the profile name and a check box
 * whose state is read from, and reported back to, a ProfileSelectedCallback. The drag handle is
 * hidden in every row. Stable row ids come from idMap, which gives each profile id a random long
 * when the profile is added, either at construction or through addItem, and drops that entry in
 * removeItem. getUniqueItemId reads the value back for the profile at a position.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.Profile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProfileItemAdapter extends DragItemAdapter<Profile, ProfileItemAdapter.ViewHolder> {

    public interface ProfileSelectedCallback {
        boolean isProfileSelected(Profile profile);
        void profileSelected(Profile profile);
        void profileDeselected(Profile profile);
    }

    private int layoutId;
    private int grabHandleId;
    private int textviewId;
    private boolean dragOnLongPress;
    private Context context;
    private ProfileSelectedCallback callback;

    /**
     * Keyed by profile id rather than by position, so an id follows its profile when rows are
     * reordered. Two profiles with the same id share one entry, and the later put wins.
     */
    private Map<String, Long> idMap = new HashMap<>();

    public ProfileItemAdapter(Context context, List<Profile> profiles, int layoutId, int textviewId, int grabHandleId,
                              boolean dragOnLongPress, ProfileSelectedCallback callback) {
        this.context = context;
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.textviewId = textviewId;
        this.dragOnLongPress = dragOnLongPress;
        this.callback = callback;
        setItemList(profiles);
        for (Profile profile : profiles) {
            // The id is the most significant 64 bits of a random UUID. Collisions are very
            // unlikely but not ruled out.
            idMap.put(profile.getProfileId(), UUID.randomUUID().getMostSignificantBits());
        }
    }

    @Override
    public void addItem(int position, Profile profile) {
        super.addItem(position, profile);
        idMap.put(profile.getProfileId(), UUID.randomUUID().getMostSignificantBits());
    }

    @Override
    public Object removeItem(int position) {
        Profile profile = (Profile) super.removeItem(position);
        if (profile != null) {
            idMap.remove(profile.getProfileId());
        }
        return profile;
    }

    @Override
    public long getUniqueItemId(int position) {
        Long result = idMap.get(mItemList.get(position).getProfileId());
        if (result == null) {
            // -1 is returned for a profile whose id has no entry in idMap.
            return -1;
        }
        else {
            return result.longValue();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view, grabHandleId, textviewId, dragOnLongPress);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final Profile profile = mItemList.get(position);
        String profileName = profile.getProfileName();
        holder.label.setText(profileName);
        holder.itemView.setTag(profile);
        // Detaching the listener before setChecked stops a recycled holder from reporting a
        // selection or deselection merely because the box is being set to the stored state.
        holder.chk.setOnCheckedChangeListener(null);
        holder.chk.setChecked(callback.isProfileSelected(profile));
        holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (callback != null) {
                    if (isChecked) {
                        callback.profileSelected(profile);
                    } else {
                        callback.profileDeselected(profile);
                    }
                }
            }
        });
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView label;
        public ImageView grab;
        public CheckBox chk;

        public ViewHolder(final View itemView, int handleResId, int textviewId, boolean dragOnLongPress) {
            super(itemView, handleResId, true);
            label = (TextView) itemView.findViewById(textviewId);
            grab = (ImageView) itemView.findViewById(handleResId);
            // The grab handle view is only looked up so it can be hidden, so rows never show a
            // drag handle.
            grab.setVisibility(View.GONE);
            // The check box id is fixed to R.id.editable_listview_selected whatever textviewId is
            // passed, so every row layout used here must contain a view with that id.
            chk = (CheckBox) itemView.findViewById(R.id.editable_listview_selected);
        }

    }
}

/*
 * Binds profile cards in a pager and wires each card's buttons to a ProfileCallback. A profile
 * whose type is 0 is an ordinary profile. In edit mode it shows only the edit button; otherwise it
 * shows only the activate button. Any other type becomes the "add new profile" card, which has
 * only the add button and a fixed label in place of the name.
 */
package hu.kz.domremote2.provider;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hu.kz.domremote2.R;
import hu.kz.domremote2.cards.CardPagerAdapter;
import hu.kz.domremote2.objects.Profile;

public class ProfilePagerAdapter extends CardPagerAdapter<Profile> {

	/**
	 * The click listeners call this without a null check, so a non-null callback is needed before
	 * any card is tapped.
	 */
	protected ProfileCallback callback = null;
	/**
	 * Chooses, for ordinary profiles, whether a card offers editing or activation; it is set once
	 * in the constructor.
	 */
	protected boolean allowEdit = false;

	public ProfilePagerAdapter (ProfileCallback callback, boolean allowEdit) {
		this.callback = callback;
		this.allowEdit = allowEdit;
	}

	@Override
	protected void bind (final Profile item, View view) {
		ImageView picture = view.findViewById(R.id.manage_profiles_picture);
		ImageButton activate = view.findViewById(R.id.manage_profiles_activate);
		ImageButton edit = view.findViewById(R.id.manage_profiles_edit);
		ImageButton addnew = view.findViewById(R.id.manage_profiles_addnew);
		TextView name = view.findViewById(R.id.manage_profiles_profilename);
		name.setText(item.getProfileName());
		// Cards without their own background picture fall back to the side navigation drawable.
		if (item.getBgpicture() != null) {
			picture.setImageDrawable(item.getBgpicture());
		} else {
			picture.setImageResource(R.drawable.side_nav_bar);
		}
		if (item.getType() == 0) {
			addnew.setVisibility(View.GONE);
			if (allowEdit) {
				activate.setVisibility(View.GONE);
				edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						callback.editProfile(item);
					}
				});
			} else {
				edit.setVisibility(View.GONE);
				activate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						callback.activateProfile(item);
					}
				});
			}
		} else {
			activate.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
			addnew.setVisibility(View.VISIBLE);
			// Replaces the profile name set above, so the add card always shows the label.
			name.setText(R.string.l_addnewprofile);
			addnew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callback.addNewProfile();
				}
			});
		}
	}

	@Override
	protected int getCardViewId() {
		return R.id.manage_profiles_cardview;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.manage_profiles_profilecard;
	}

}

/*
 * Dialog that shows the stored profiles as cards in a ViewPager, passes the one the user activates
 * to a ProfileActivateListener, then closes. It opens on the currently selected profile and sizes
 * itself to the screen width. With allowEdit it keeps the layout's title and appends a blank
 * profile card; otherwise the title asks the user to select a profile.
 */
package hu.kz.domremote2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.cards.ShadowTransformer;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.provider.ProfileCallback;
import hu.kz.domremote2.provider.ProfilePagerAdapter;

import java.util.List;

public class SelectProfile extends Dialog {
	
	private ViewPager viewPager;
	/**
	 * Passed to the adapter; it also decides the title and the trailing blank card.
	 */
	boolean allowEdit;
	private ProfilePagerAdapter adapter;
	private ProfileActivateListener listener;
	
	public SelectProfile(Context context, boolean allowEdit, ProfileActivateListener listener) {
		super(context);
		this.allowEdit = allowEdit;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manage_profiles);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		float width = getContext().getResources().getDisplayMetrics().widthPixels;
		// R.bool.portrait picks 95% of the screen width, otherwise 50%; for example, 1080 px wide
		// in portrait gives 1026 px.
		int windowWidth = (int) (width*(getContext().getResources().getBoolean(R.bool.portrait)?0.95F:0.5F));
		params.width=windowWidth;
		getWindow().setAttributes(params);

		TextView label = (TextView) findViewById(R.id.manage_profiles_label);
		if (!allowEdit)
			label.setText(R.string.l_selectprofile);
		viewPager = (ViewPager) findViewById(R.id.manage_profiles_viewpager);
		// Only activateProfile acts: it reports the profile to the listener, if one was given, and
		// dismisses; the remove, edit and add callbacks do nothing here.
		adapter = new ProfilePagerAdapter(new ProfileCallback() {
			
			@Override
			public void removeProfile(Profile profile) {
			}
			
			@Override
			public void editProfile(Profile profile) {
			}
			
			@Override
			public void addNewProfile() {
			}
			
			@Override
			public void activateProfile(Profile value) {
				if (listener!=null)
					listener.activateProfile(value);
				dismiss();
				
			}
		}, allowEdit);
		// Profiles are loaded only when the shared list is missing or empty, so an existing list
		// is reused as is.
		if (Constants.profileList==null || Constants.profileList.isEmpty()) {
			Constants.getProfiles(getContext());
		}
		List<Profile> profileList = Constants.profileList;
		int selectedMember = 0;
		if (profileList!=null && profileList.size()>0) {
			for (int t=0;t<profileList.size();t++) {
				Profile profile = profileList.get(t);
				// The picture is decoded from its path only while none is cached on the profile,
				// so later openings reuse it.
				if (profile.getBgpicture()==null) {
					if (!TextUtils.isEmpty(profile.getProfilePicture()))
						profile.setBgpicture(BitmapDrawable.createFromPath(profile.getProfilePicture()));
				}
				adapter.addCardItem(profile);
				// Records the index of the card whose id matches the selected profile; if several
				// match the last wins, and with no match the pager starts at 0.
				if (Constants.getSelectedProfile(getContext())!=null && profile.getProfileId().equals(Constants.getSelectedProfile(getContext()).getProfileId())) {
					selectedMember = t;
				}
			}
		}
		// Appended after the real profiles, so it never shifts selectedMember.
		if (allowEdit)
			adapter.addCardItem(new Profile("","","",1));
		
		this.viewPager.setAdapter(adapter);
		this.viewPager.setCurrentItem(selectedMember, true);

		ShadowTransformer fragmentCardShadowTransformer = new ShadowTransformer(viewPager, adapter);
		viewPager.setPageTransformer(false, fragmentCardShadowTransformer);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}

	public interface ProfileActivateListener {
		public void activateProfile(Profile profile);
	}
}

/*
 * Shows the stored profiles as swipeable cards in a narrowed window, with a final card for adding
 * one, and opens EditProfile to add or edit. EditProfile answers through onActivityResult with an
 * operation code: 2 removes the card and that profile's preferences, and 1 adds or updates a
 * profile. Every change ends in saveProfiles, which writes the type 0 cards back and reselects the
 * chosen profile. Constants.profileList is shared state that these steps read and change. Between
 * onStart and onStop the activity binds to NetworkService only to register a notification binder,
 * whose callbacks do nothing here.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.cards.ShadowTransformer;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.provider.ProfileCallback;
import hu.kz.domremote2.provider.ProfilePagerAdapter;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManageProfiles extends Activity {
	/**
	 * Holds the profile cards in pager order plus the trailing add card. saveProfiles reads this
	 * adapter, not the list in Constants, to build what is stored.
	 */
	private ProfilePagerAdapter adapter;

	private ViewPager viewPager;
	
	private NetworkServiceConnection conn;
	private IServiceMethods service;
	
	/**
	 * Registered with the service on connect and removed in onStop. All three callbacks are empty,
	 * so events change nothing on this screen.
	 */
	private IClientNotification notification = new IClientNotification.Stub() {
		
		@Override
		public void notifyEvent(int eventid) throws RemoteException {
			
			
		}

		@Override
		public void notifyEventWarning(int eventid, String event)
			throws RemoteException {
			
		}

		@Override
		public void notifyDeviceChanged(String deviceid)
			throws RemoteException {
			
		}
	};
	
	class NetworkServiceConnection implements ServiceConnection {

	    /**
	     * Runs after the bind made in onStart. The handle is kept so onStop can unregister the
	     * notification binder; a failed registration is only logged.
	     */
	    public void onServiceConnected(ComponentName className, IBinder boundService) {
	        service = IServiceMethods.Stub.asInterface(boundService);
	        try {
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	// Clearing the handle makes onStop skip the unregister call once the service has gone.
	    	service = null;
	    }
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Runs before onCreate, so the stored language decides which resources every later lookup
		// in this activity uses.
		final SettingsProvider spm = SettingsProvider.getInstance(base);
		String language = spm.getLanguage();
		final Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration configuration = base.getResources().getConfiguration();
		configuration.setLocale(locale);
		super.attachBaseContext(base.createConfigurationContext(configuration));
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new connection is made on each start, and onStop unbinds the one made here.
		conn = new NetworkServiceConnection();
		bindService(new Intent(this, NetworkService.class), conn,
			Context.BIND_AUTO_CREATE);

		Log.d("domRemote", "onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The handle is null before the connection arrives or after a disconnect, and the
		// unregister is skipped then.
		if (service != null) {
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				// Any failure to unbind is printed and swallowed, so the stop still completes.
				unbindService(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("domRemote", "onStop");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_profiles);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
		float widthRatio;
		// The window width is a share of the screen width. On a 1080-pixel-wide screen, the
		// portrait resource gives 1026 pixels (0.95) and otherwise 540 (0.5).
		widthRatio = getResources().getBoolean(R.bool.portrait) ? .95f : .5f;
		lp.width = (int)(getResources().getDisplayMetrics().widthPixels * widthRatio);
		getWindow().setAttributes(lp);

		viewPager = (ViewPager) findViewById(R.id.manage_profiles_viewpager);

		// Adding and editing both start EditProfile with request code 1, which onActivityResult
		// checks. Activate and remove do nothing here; a removal comes back from EditProfile as
		// operation 2 instead.
		adapter = new ProfilePagerAdapter(new ProfileCallback() {
			@Override
			public void addNewProfile() {
				Intent intent = new Intent(ManageProfiles.this, EditProfile.class);
				intent.putExtra("newProfile", true);
				startActivityForResult(intent, 1);
			}

			@Override
			public void editProfile(Profile profile) {
				Intent intent = new Intent(ManageProfiles.this, EditProfile.class);
				// The current values travel as extras so EditProfile can fill its form.
				// onActivityResult reads the same keys from the result.
				intent.putExtra("newProfile", false);
				intent.putExtra("profileId", profile.getProfileId());
				intent.putExtra("profileName", profile.getProfileName());
				intent.putExtra("wifi", profile.getAutoSelectWifiNetworkName());
				intent.putExtra("profileCity", profile.getProfileCity());
				intent.putExtra("countryCode", profile.getProfileCountryCode());
				intent.putExtra("picture", profile.getProfilePicture());
				startActivityForResult(intent, 1);
			}

			@Override
			public void activateProfile(Profile profile) {}

			@Override
			public void removeProfile(Profile profile) {}
		}, true);

		// load the profiles if they are not loaded yet
		if (Constants.profileList == null || Constants.profileList.isEmpty())
			Constants.getProfiles(this);

		// Stays 0 when no profile matches the selected one, so the first card is shown.
		int activeProfilePos = 0;

		List<Profile> profileList = Constants.profileList;
		if (profileList != null && profileList.size() > 0) {
			for (int i = 0; i < profileList.size(); i++) {
				Profile profile = profileList.get(i);
				// The background drawable is decoded from the picture path only when the profile
				// has none yet, so a profile that already carries one keeps it.
				if (profile.getBgpicture() == null && !TextUtils.isEmpty(profile.getProfilePicture()))
					profile.setBgpicture(BitmapDrawable.createFromPath(profile.getProfilePicture()));
				adapter.addCardItem(profile);
				// Each card is compared by id with the selected profile. The last match wins, so
				// with duplicate ids the later position is used.
				if (Constants.getSelectedProfile(this) != null && profile.getProfileId().equals(Constants.getSelectedProfile(this).getProfileId()))
					activeProfilePos = i;
			}
		}

		// trailing card for adding a new profile
		adapter.addCardItem(new Profile("", "", "", 1));
		// The add card is last, so real profiles sit at positions 0 to count - 2. saveProfiles
		// keeps only cards whose type is 0.
		viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(activeProfilePos, true);

        ShadowTransformer mFragmentCardShadowTransformer = new ShadowTransformer(viewPager, adapter);
        viewPager.setPageTransformer(false, mFragmentCardShadowTransformer);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only results of request 1 with RESULT_OK are handled. A result without the operation
		// extra reads as -1 and changes nothing.
		if (resultCode == RESULT_OK && requestCode == 1) {
			int operation = data.getIntExtra("operation", -1);
			if (operation == -1)
				return;
			
			boolean newProfile = data.getBooleanExtra("newProfile", false);
			String profileName = data.getStringExtra("profileName");
			String countryCode = data.getStringExtra("countryCode");
			String profileCity = data.getStringExtra("profileCity");
			String profileId = data.getStringExtra("profileId");
			String picture = data.getStringExtra("picture");
			String autoselectWifi = data.getStringExtra("wifi");
			
			if (operation == 2) {
				// Built from the returned id, name and wifi only to name the card that the adapter
				// should remove.
				Profile p = new Profile(profileId, profileName, autoselectWifi, 0);
				
				adapter.removeCardItem(viewPager, p);
				adapter.notifyDataSetChanged();
				
				// remove additional preferences
				SharedPreferences prefs = getSharedPreferences(p.getProfileId(), 0);
				// The preferences file named after the profile id is emptied with apply, which
				// does not wait for the write to finish.
				prefs.edit().clear().apply();
				
				saveProfiles();
			} else if (operation == 1) {
				// create a new profile
				if (newProfile) {
					// A new profile goes into Constants.profileList and onto the pager, and the
					// pager then moves to it.
					Profile p = new Profile(profileId, profileName, autoselectWifi, 0);
					p.setProfilePicture(picture);
					p.setProfileCountryCode(countryCode);
					p.setProfileCity(profileCity);
					if (!TextUtils.isEmpty(picture))
						p.setBgpicture(BitmapDrawable.createFromPath(picture));
					Constants.profileList.add(p);
					
					// Inserting at getCount() - 1 puts the card just before the add card. With two
					// profiles the count is 3, so the new card takes position 2 and the add card
					// moves to 3.
					adapter.addCardItem(viewPager, p, adapter.getCount() - 1);
					adapter.notifyDataSetChanged();

					// After the insert the count is 4, so count - 2 = 2 selects the card just
					// added.
					viewPager.setCurrentItem(adapter.getCount() - 2, true);
					saveProfiles();
					
				} else {
					Profile p = new Profile(profileId, profileName, autoselectWifi, 0);
					// indexOf finds the stored profile through Profile's equals. When nothing
					// matches, the edit is dropped without saving.
					int idx = Constants.profileList.indexOf(p);
					if (idx > -1) {
						// The stored instance is changed in place. The cards were given these same
						// objects, so notifyDataSetChanged shows the new values.
						p = Constants.profileList.get(idx);
						p.setProfileName(profileName);
						p.setProfileCity(profileCity);
						p.setProfileCountryCode(countryCode);
						p.setProfilePicture(picture);
						p.setAutoSelectWifiNetworkName(autoselectWifi);
						// An empty picture path clears the background, so the card no longer shows
						// an old image.
						if (!TextUtils.isEmpty(picture))
							p.setBgpicture(BitmapDrawable.createFromPath(picture));
						else
							p.setBgpicture(null);
						// Keeps the selected profile's name in step when it is the one edited.
						if (Constants.getSelectedProfile(this) != null && p.getProfileId().equals(Constants.getSelectedProfile(this).getProfileId())) {
							Profile sel = Constants.getSelectedProfile(this);
							sel.setProfileName(p.getProfileName());
						}
						adapter.notifyDataSetChanged();
						saveProfiles();
					}
				}
			}
		}
	}


	/**
	 * Rebuilds the saved list from the pager, so the card order and any removals decide what is
	 * stored.
	 */
	private void saveProfiles() {
		// save the new list
		List<Profile> newProfileList = new ArrayList<>();
		for (int i=0; i<adapter.getCount(); i++) {
			Profile p = adapter.getCardItemAt(i);
			// Cards of any other type, such as the add card, are left out.
			if (p.getType() == 0)
				newProfileList.add(p);
		}
		
		// An empty result is written too, so a removed last profile does not come back.
		Constants.saveProfiles(this, newProfileList);
		if (newProfileList.size() > 0) {
			// reselect the selected profile among the saved ones; they are the cards, so that later
			// edits, which change Constants.profileList's entries, change the cards that are saved
			for (Profile p : Constants.profileList) {
				// Matching is by id. If no saved profile matches the selection, the selection is
				// left unchanged.
				if (Constants.getSelectedProfile(this) != null && p.getProfileId().equals(Constants.getSelectedProfile(this).getProfileId())) {
					Constants.setSelectedProfile(this, p);
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}
}

/*
 * At boot, starts the network proxy service for each stored profile whose own preferences have
 * use_proxy set. Each start intent carries the profile id and a start action. Profiles without the
 * flag are only logged.
 */
package hu.kz.domremote2.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.objects.Profile;

/**
 * This class helps us to start the network proxy whenever the boot is completed!
 * 
 */
@Deprecated()
public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive (Context context, Intent intent) {
		// This receiver ignores any other action.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			for (Profile p : Constants.getProfiles(context)) {
				// Each profile's settings live in a private preferences file named after its
				// profile id.
				SharedPreferences sp = context.getSharedPreferences(p.getProfileId(), Context.MODE_PRIVATE);
				if (sp.getBoolean("use_proxy", false)) {
					Log.d ("domRemote Proxy", "Proxy enabled for profile [" + p.getProfileName() + "], starting proxy service...");
					Intent startIntent = new Intent (context, NetworkProxy.class);
					startIntent.putExtra("profileId", p.getProfileId());
					startIntent.setAction("hu.kz.domremote.services.PROXY_START");
					context.startService(startIntent);
				} else {
					Log.d ("domRemote Proxy", "Proxy disabled for profile [" + p.getProfileName() + "], skipping");
				}
			}
		}
	}

}

/*
 * The settings screen: hosts SettingsFragment and nothing else.
 *
 * The fragment asks some permissions through its activity (getActivity().requestPermissions, codes
 * 10001, 10002, 10004, 10008, 10010, 10012, 10013, 10014, 10015, 10016) and starts the location settings
 * resolution on the activity (startResolutionForResult, code 10021). Those answers land here and
 * are passed on to the fragment; what the fragment asks or starts itself comes back to it directly.
 * The fragment's own result ("SENDPING" after building the default hierarchy) is set with
 * getActivity().setResult before it finishes the activity, so it reaches the caller as it is.
 */
package hu.kz.domremote2.views;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import hu.kz.domremote2.utils.SettingsProvider;

@SuppressWarnings("deprecation")
public class Settings extends AppCompatActivity {

	private static final String FRAGMENT_TAG = "settings";

	@Override
	protected void attachBaseContext(Context newBase) {
		SettingsProvider msp = SettingsProvider.getInstance(newBase);
		Locale locale = new Locale(msp.getLanguage());
		Locale.setDefault(locale);
		Configuration config = newBase.getResources().getConfiguration();
		config.setLocale(locale);
		super.attachBaseContext(newBase.createConfigurationContext(config));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a configuration change the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment(), FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}

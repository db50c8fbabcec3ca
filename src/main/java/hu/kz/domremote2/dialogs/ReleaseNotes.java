package hu.kz.domremote2.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import hu.kz.domremote2.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the bundled release notes once per app version.
 */
public class ReleaseNotes {

	private static final String PREFERENCE_RN_SHOWN = "releasenotes.shown";
	private static final String ASSET_RN = "RELEASENOTES";

	/**
	 * Shows the release notes
	 * @param activity The caller activity
	 * @param forceIt If shown before, shall it be shown again?
	 * @return true if nothing was shown, false if the dialog was shown
	 */
	public static boolean show(Activity activity, boolean forceIt) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String actVersion;
		try {
			// If the version name cannot be read, the empty string is stored and compared instead.
			actVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			actVersion = "";
		}
		
		// Actual version not shown yet
		if (!prefs.getString(PREFERENCE_RN_SHOWN, "").equals(actVersion) || forceIt) {
			// Shown version string
			prefs.edit().putString(PREFERENCE_RN_SHOWN, actVersion).commit();
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.title_whatsnew);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			final CharSequence message = readRN(activity);
			builder.setMessage(message);
			builder.create().show();
			return false;
		}
		return true;
	}

	/**
	 * Reads the release notes from the asset as plain text.
	 * 
	 * @return the release notes, or an empty string if they cannot be read
	 */
	private static CharSequence readRN(Activity activity) {
		BufferedReader br = null;
		try {
			// Reads with the platform default charset.
			br = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_RN)));
			final StringBuilder result = new StringBuilder();
			String line;
			while ((line = br.readLine())!=null) {
				result.append(line).append('\n');
			}
			// Every line, including the last, ends with '\n'.
			return result;
		} catch (IOException e) {
		} finally {
			closeStream(br);
		}
		return "";
	}

	private static void closeStream(Closeable stream) {
		if (stream!=null) {
			try {
				stream.close();
			} catch (IOException ioe) {
			}
		}
	}

}

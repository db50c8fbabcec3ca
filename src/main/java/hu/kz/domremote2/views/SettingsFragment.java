/*
 * Settings screen for the currently selected profile. It binds the rows from R.xml.settings to
 * that profile's own SharedPreferences file, retitles them from preferenceResources, and enables
 * most export, import, cloud and state rows only when a stored license key validates. A row click
 * follows one path: a storage or camera permission request whose result in
 * onRequestPermissionsResult repeats the action, then a dialog or helper activity, then
 * onActivityResult, where uploads, downloads and copies run. Work that talks to the bound
 * NetworkService or to the network runs on plain threads, which report back to the UI through
 * dataHandler Runnables and setProgress messages. The service is bound in onStart and unbound in
 * onStop, and the service field stays null until the connection callback fires.
 */
package hu.kz.domremote2.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.util.IOUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkProxy;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.DropboxClientFactory;
import hu.kz.domremote2.utils.GoogleDriveFileHolder;
import hu.kz.domremote2.utils.GoogleDriveServiceHelper;
import hu.kz.domremote2.utils.KeyValidator;
import hu.kz.domremote2.utils.ProgressInputStream;
import hu.kz.domremote2.utils.ProgressOutputStream;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.widgets.ImageListPreference;
import hu.kz.domremote2.widgets.SeekBarPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Much of the state here is shared between the UI thread, worker threads and binder callbacks.
 * context is set in onCreate and read by every Runnable below. service, clockDevs and lastDev are
 * written from other threads without locking. Any UI work started from those threads has to go
 * through dataHandler.
 */
@SuppressWarnings("ConstantConditions")
public class SettingsFragment extends PreferenceFragment {
	
    private static final int REQUEST_CODE_SIGN_IN = 102; // 100 is the ringtone picker's: PreferenceFragment numbers its requests from 100
    /**
     * Sign-in started from the Drive export path. handleSignInResult builds the Drive helper and
     * opens the filename dialog only for this code; for REQUEST_CODE_SIGN_IN it only logs the
     * account.
     */
    private static final int REQUEST_CODE_SIGN_IN_WITH_EXPORT = 101;

    /**
     * onActivityResult switches on the literals 2000, 2001 and 2002, and the exportFile methods
     * pass the same literals, so these constants must keep these values unless both sides are
     * changed.
     */
    private static final int REQUEST_EXPORT_PROFILES_DROPBOX = 2000;
    private static final int REQUEST_EXPORT_PROFILES_GDRIVE = 2001;
    private static final int REQUEST_EXPORT_PROFILES_SDCARD = 2002;

    /**
     * Indeterminate dialog shared by showDialog, hideDialog and the four clock and variable state
     * workers. Each start replaces the reference, so hideDialog dismisses only the newest one.
     */
    private ProgressDialog dialog = null;
	/**
	 * The coming-home rows. They are looked up in onCreate and reused later by the 10022 result
	 * branch and by the map dialog in findLocation, which write their values and refresh their
	 * summaries.
	 */
	private Preference temp = null, chdev = null, chcoords = null, chdistance = null;
	private boolean wasimport = false;
	/**
	 * Remote service interface. It is null until onServiceConnected runs after the bind in
	 * onStart, and null again after a disconnect. The state workers and the module refresh call it
	 * directly, so those actions need the binding to have completed.
	 */
	private IServiceMethods service = null;
	private NetworkServiceConnection conn = null;
	/**
	 * Static, so it is shared by every instance of this fragment. Each show Runnable replaces it,
	 * and hideProgressDialog sets it back to null so that late progress messages in setProgress
	 * find nothing to update.
	 */
	private static ProgressDialog pd;
	/**
	 * Computed once in onCreate from the stored key. Every gated row and click handler reads this
	 * value, so a key entered through the LKO row takes effect only when the fragment is created
	 * again.
	 */
	private boolean isLicenced = false;
	/**
	 * Dropbox client from DropboxClientFactory. It is fetched again in onStart, so a link
	 * completed in the authentication activity is picked up when this screen returns.
	 * showExportDialogDB checks it for null before offering an upload.
	 */
	private DbxClientV2 mDBApi;
	private Preference useproxy, domintellip, domintellport, proxyip, proxyport, homessid, saveclockstates, restoreclockstates, savevarstates, restorevarstates;
	private Preference devpass;
	private ImageListPreference language;
	private SettingsProvider sp;
	/**
	 * Written by the binder thread in notifyEventWarning just before messageWarning is posted;
	 * that Runnable reads it later on the UI thread.
	 */
	private String warningMessage;
	private String summary;
    /**
     * Held across a storage permission request so that onRequestPermissionsResult can start the
     * crop with the same image and request code once access is granted. It is cleared after that
     * use.
     */
    private Uri mCropImageUri;
    private int mCropRequestCode;

    /**
     * Created after a Google sign-in, or at once when an account is already signed in. The 2001
     * upload branch does nothing while it is null, and importFileGDrive replaces it on each call.
     */
    private GoogleDriveServiceHelper driveServiceHelper;

    private GoogleSignInClient mGoogleSignInClient;
    private Context context;

    /**
     * Device identifier, the first nine characters of a status line, from the last status
     * processed by a state worker.
     */
    private String lastDev = "";
    /**
     * Count of status lines received during a save or restore. Each worker resets it to 0, binder
     * callbacks increment it, and the worker thread polls it once a second to end its wait.
     */
    private int clockDevs = 0;
    /**
     * Default text for the export filename dialogs. It is filled with a dated name when empty, and
     * updated by imports and by the Dropbox and Drive exports, so the next export offers that name
     * again.
     */
    private String lastFilename = null;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment,
     * normally the UI thread. Worker threads and binder callbacks use it for every Toast and
     * dialog.
     */
    final Handler dataHandler = new Handler();

	/**
	 * The message Runnables below are posted through dataHandler by worker threads and binder
	 * callbacks, because Toasts and dialogs must be created on the UI thread. Each reads the
	 * context field set in onCreate.
	 */
	final Runnable messageCouldnotgetClockstate = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_couldnotgetclockstate, Toast.LENGTH_LONG).show();
		}
	};
	final Runnable clockstateSaved = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_clockstatesaved, Toast.LENGTH_LONG).show();
		}
	};
	final Runnable clockstateRestored = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_clockstaterestored, Toast.LENGTH_LONG).show();
		}
	};

    final Runnable clockstateNotRestored = new Runnable() {
        public void run() {
            Toast.makeText(context, R.string.t_clockstatenotrestored, Toast.LENGTH_LONG).show();
        }
    };

	final Runnable messageCouldnotgetVarstate = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_couldnotgetvarstate, Toast.LENGTH_LONG).show();
		}
	};

	final Runnable varstateSaved = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_varstatesaved, Toast.LENGTH_LONG).show();
		}
	};

	final Runnable varstateRestored = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_varstaterestored, Toast.LENGTH_LONG).show();
		}
	};

	final Runnable varstateNotRestored = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_varstatenotrestored, Toast.LENGTH_LONG).show();
		}
	};

	final Runnable unlinked = new Runnable() {
		public void run() {
			new AlertDialog.Builder(context).setTitle(R.string.d_warning).setMessage(R.string.t_dropboxunlinked).create().show();
		}
	};
	
	final Runnable dberror = new Runnable() {
		public void run() {
			new AlertDialog.Builder(context).setTitle(R.string.d_warning).setMessage(R.string.t_dropboxerror).create().show();
		}
	};
	
	final Runnable messageTimeout = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_appinfotimeout, Toast.LENGTH_LONG).show();
		}
	};

	final Runnable messageSuccess = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_appinfosuccess, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Unlike the toasts, this shows a dialog that joins three parts: the success text, the warning
	 * label, and the text stored in warningMessage by notifyEventWarning. The service's warning is
	 * therefore shown in full.
	 */
	final Runnable messageWarning = new Runnable() {
		public void run() {
			new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.t_appinfosuccess) + "\n" + getResources().getString(R.string.d_warning) + ":\n" + warningMessage).setTitle(R.string.d_warning).create().show();
		}
	};

	final Runnable messageAppinfoNotSent = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_failedtosendcommand, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * The null check covers a hide that is posted before any showDialog has run, for example event
	 * 4 arriving without a preceding event 3.
	 */
	final Runnable hideDialog = new Runnable() {
		public void run() {
			if (dialog != null) dialog.dismiss();
		}
	};

	/**
	 * Posted when the service reports event 3; events 4, 5 and 7 hide it again. It is not
	 * cancelable, so it stays until one of those events arrives.
	 */
	final Runnable showDialog = new Runnable() {
		public void run() {
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.l_pleasewait);
			dialog.setMessage(context.getResources().getString(R.string.l_loadingmodules));
			dialog.setCancelable(false);
			dialog.show();
		}
	};

	/**
	 * Upload progress dialog running from 0 to 100. The Dropbox and Drive upload paths post it and
	 * then drive it through setProgress.
	 */
	final Runnable showProgressDialog = new Runnable() {
		public void run() {
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(context.getResources().getString(R.string.l_uploadinprogress));
			pd.setMax(100);
			pd.setCancelable(false);
			pd.show();
		}
	};

	/**
	 * Same as the upload dialog but with the download text. importFileDB and importFileGDrive use
	 * it.
	 */
	final Runnable showProgressDialogDL = new Runnable() {
		public void run() {
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(context.getResources().getString(R.string.l_downloadinprogress));
			pd.setMax(100);
			pd.setCancelable(false);
			pd.show();
		}
	};

	/**
	 * Indeterminate variant for local imports and SD card export copies, where no byte progress is
	 * reported.
	 */
	final Runnable showProgressDialogImpex = new Runnable() {
		public void run() {
			pd = new ProgressDialog(context);
			pd.setIndeterminate(true);
			pd.setTitle(R.string.l_pleasewait);
			pd.setMessage(context.getResources().getString(R.string.l_pleasewait));
			pd.setCancelable(false);
			pd.show();
		}
	};

	/**
	 * Progress messages use what 50000 and carry a percentage in arg1. Other what values are
	 * ignored but still reported as handled. For example, 512 of 2048 bytes arrives as arg1 25.
	 * The null check covers messages that arrive after hideProgressDialog.
	 */
	final Handler setProgress = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			if (msg.what == 50000) {
				if (pd != null) pd.setProgress(msg.arg1);
			}
			return true;
		}
	});

	/**
	 * Setting pd to null after dismissing it stops later setProgress messages from touching a
	 * closed dialog.
	 */
	final Runnable hideProgressDialog = new Runnable() {
		@Override public void run() {
			if (pd != null) pd.dismiss();
			pd = null;
		}
	};
	
	/**
	 * Registers the notification binder with the service as soon as the binding completes; onStop
	 * removes it again before unbinding. A registration failure is only logged, so the screen
	 * keeps working without service events.
	 */
	class NetworkServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = IServiceMethods.Stub.asInterface(binder);
			try {
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) {
				Log.w("domRemote", e);
			}				
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}		
	}
		
	/**
	 * Service callbacks arrive on a binder thread, so every case only posts Runnables. Event 3
	 * shows the wait dialog. Events 4, 5 and 7 hide it and then show the success, timeout or
	 * send-failure message. Any other event code is ignored. Only warning id 8 is handled, and
	 * device changes are not used here.
	 */
	private IClientNotification notification = new IClientNotification.Stub() {
		@Override
		public void notifyEvent(int event) throws RemoteException {
			switch (event) {
				case 3: dataHandler.post(showDialog); break;
				case 4: dataHandler.post(hideDialog); dataHandler.post(messageSuccess); break;
				case 5: dataHandler.post(hideDialog); dataHandler.post(messageTimeout); break;
				case 7: dataHandler.post(hideDialog); dataHandler.post(messageAppinfoNotSent); break;
			}
		}
		@Override
		public void notifyEventWarning(int warningId, String warningMessage)
				throws RemoteException {
			if (warningId == 8) {
				SettingsFragment.this.warningMessage = warningMessage;
				dataHandler.post(hideDialog);
				dataHandler.post(messageWarning);				
			}
		}

		@Override
		public void notifyDeviceChanged(String devs) throws RemoteException {
		}
	};

    /**
     * Maps a preference key to resource ids: index 0 is the title, 1 the summary, 2 the list
     * entries or a seek bar dialog message, and 3 the list values. The array length decides what
     * updatePreferenceText applies. Keys starting with "#" name groups and category rows from the
     * XML.
     */
    private final HashMap<String, int[]> preferenceResources = new HashMap<>();

	/**
	 * Must run before updatePreferenceText is first called; onCreate calls it before inflating the
	 * rows. Keys missing from the map keep their XML text.
	 */
	private void setupResourceHashmap() {
		preferenceResources.put("modules", new int[]{R.string.l_getmodules, R.string.l_getmodules_summary});
		preferenceResources.put("builddefault", new int[]{R.string.l_builddefault, R.string.l_builddefault_summary});

		preferenceResources.put("querymoduletimeout", new int[]{R.string.pref_querymoduletimeout, R.string.pref_querymoduletimeout_summary, R.array.pref_querymoduletimeout_entries, R.array.pref_querymoduletimeout_values});
		preferenceResources.put("inet_ipaddr", new int[]{R.string.pref_ipaddr, R.string.pref_ipaddr_summary});
		preferenceResources.put("inet_port", new int[]{R.string.pref_port, R.string.pref_port_summary});
		preferenceResources.put("lan_ipaddr", new int[]{R.string.pref_ipaddr, R.string.pref_ipaddr_lansummary});
		preferenceResources.put("lan_port", new int[]{R.string.pref_port, R.string.pref_port_summary});
		preferenceResources.put("home_ssid", new int[]{R.string.pref_homessid, R.string.pref_homessid_sum});
		preferenceResources.put("language", new int[]{R.string.pref_language, R.string.pref_language_summary});
		preferenceResources.put("reconnectinterval", new int[]{R.string.pref_reconnectinterval, R.string.pref_reconnectinterval_summary, R.array.pref_reconnectinterval_entries, R.array.pref_reconnectinterval_values});
		preferenceResources.put("noreconnect", new int[]{R.string.pref_noreconnect, R.string.pref_noreconnect_summary});
		preferenceResources.put("serviceidletime", new int[]{R.string.pref_serviceidletime, R.string.pref_serviceidletime_summary, R.array.pref_serviceidletime_entries, R.array.pref_serviceidletime_values});
		preferenceResources.put("notraffictime", new int[]{R.string.pref_notraffictime, R.string.pref_notraffictime_summary, R.array.pref_notraffictime_entries, R.array.pref_notraffictime_values});
		preferenceResources.put("use_proxy", new int[]{R.string.pref_useproxy, R.string.pref_useproxy_summary});
		preferenceResources.put("domintell_ip", new int[]{R.string.pref_domintellip, R.string.pref_domintellip_summary});
		preferenceResources.put("domintell_port", new int[]{R.string.pref_domintellport, R.string.pref_domintellport_summary});
		preferenceResources.put("proxy_ip", new int[]{R.string.pref_proxyip, R.string.pref_proxyip_summary});
		preferenceResources.put("proxy_port", new int[]{R.string.pref_proxyport, R.string.pref_proxyport_summary});
		preferenceResources.put("noti_vibrate", new int[]{R.string.pref_usevibration, R.string.pref_usevibration_summary});
		preferenceResources.put("noti_lights", new int[]{R.string.pref_noti_lights, R.string.pref_noti_lights_summary});
		preferenceResources.put("noti_sound", new int[]{R.string.pref_noti_ringtone, R.string.pref_noti_ringtone_summary});
		preferenceResources.put("ps_distributor", new int[]{R.string.pref_distributorsettings});
		preferenceResources.put("ps_profiles", new int[]{R.string.pref_profiles});
		preferenceResources.put("export", new int[]{R.string.pref_export, R.string.pref_export_summary});
		preferenceResources.put("import", new int[]{R.string.pref_import, R.string.pref_import_summary});
		preferenceResources.put("exportsettings", new int[]{R.string.pref_exportsettings, R.string.pref_exportsettings_summary});
		preferenceResources.put("importsettings", new int[]{R.string.pref_importsettings, R.string.pref_importsettings_summary});
		preferenceResources.put("exportprofiles", new int[]{R.string.pref_exportprofiles, R.string.pref_exportprofiles_summary});
		preferenceResources.put("importprofiles", new int[]{R.string.pref_importprofiles, R.string.pref_importprofiles_summary});
		preferenceResources.put("exportprofilesdb", new int[]{R.string.pref_exportprofiles, R.string.pref_exportprofilesdb_summary});
		preferenceResources.put("importprofilesdb", new int[]{R.string.pref_importprofiles, R.string.pref_importprofilesdb_summary});
		preferenceResources.put("dropboxacc", new int[]{R.string.pref_dropbox_acc, R.string.pref_dropbox_acc_sum});
		preferenceResources.put("exportdropbox", new int[]{R.string.pref_exportdropbox, R.string.pref_exportdropbox_sum});
		preferenceResources.put("importdropbox", new int[]{R.string.pref_importdropbox, R.string.pref_importdropbox_sum});
		preferenceResources.put("googledriveacc", new int[]{R.string.pref_googledrive_acc, R.string.pref_googledrive_acc_sum});
		preferenceResources.put("exportgdrive", new int[]{R.string.pref_exportgdrive, R.string.pref_exportgdrive_sum});
		preferenceResources.put("importgdrive", new int[]{R.string.pref_importgdrive, R.string.pref_importgdrive_sum});
		preferenceResources.put("exportsettdropbox", new int[]{R.string.pref_exportsettdropbox, R.string.pref_exportdropbox_sum});
		preferenceResources.put("importsettdropbox", new int[]{R.string.pref_importsettings, R.string.pref_importdropbox_sum});
		preferenceResources.put("saveclockstates", new int[]{R.string.pref_saveclockstates, R.string.pref_saveclockstates_sum});
		preferenceResources.put("restoreclockstates", new int[]{R.string.pref_restoreclockstates, R.string.pref_restoreclockstates_sum});
        
		preferenceResources.put("devpass", new int[]{R.string.pref_devpass, R.string.pref_devpass_summary});
        preferenceResources.put("use_wss", new int[]{R.string.pref_usewss, R.string.pref_usewss_summary});
        preferenceResources.put("wssuser", new int[]{R.string.pref_wssuser, R.string.pref_wssuser_summary});
        preferenceResources.put("distanceToHome", new int[]{R.string.pref_chdistance, R.string.pref_chdistance_sum});
        preferenceResources.put("comingHomeTriggerDevice", new int[]{R.string.pref_chtriggerdev, R.string.pref_chtriggerdev_sum});

        preferenceResources.put("splashimage", new int[]{R.string.pref_splashimage, R.string.pref_splashimage_summary});

		preferenceResources.put("override_roaming", new int[]{R.string.pref_overrideroaming, R.string.pref_overrideroaming_sum});


		// Group keys only need a title: updatePreferenceText sets a group's title from index 0 and
		// then walks its children. Several keys share a title, for example "#5" and "#6".
		preferenceResources.put("#1", new int[]{R.string.pref_title_domintell});
        preferenceResources.put("#21", new int[]{R.string.pref_cat_operations});
        preferenceResources.put("#22", new int[]{R.string.pref_googledrive});
		preferenceResources.put("#2", new int[]{R.string.pref_cat_devicesecurity});
		preferenceResources.put("#20", new int[]{R.string.pref_cat_dnet01});
		preferenceResources.put("#3", new int[]{R.string.pref_cat_internet});
        preferenceResources.put("#4", new int[]{R.string.pref_cat_lanprofile});
		preferenceResources.put("#5", new int[]{R.string.pref_cat_localization});
		preferenceResources.put("#6", new int[]{R.string.pref_cat_localization});
		preferenceResources.put("#7", new int[]{R.string.pref_cat_service});
		preferenceResources.put("#8", new int[]{R.string.pref_cat_service});
		preferenceResources.put("#9", new int[]{R.string.pref_cat_cominghome});
		preferenceResources.put("#10", new int[]{R.string.pref_cat_cominghome});
		preferenceResources.put("#11", new int[]{R.string.pref_notification});
		preferenceResources.put("#12", new int[]{R.string.pref_notification});
        // "#13" is the coming-home coordinates row. Its summary takes the two stored floats rather
        // than the row's own value.
        preferenceResources.put("#13", new int[]{R.string.pref_chcoords, R.string.pref_chcoords_sum});
		preferenceResources.put("#15", new int[]{R.string.pref_lookandfeel});
		preferenceResources.put("#16", new int[]{R.string.pref_cat_exim});
		preferenceResources.put("#17", new int[]{R.string.pref_cat_exim});
		preferenceResources.put("#18", new int[]{R.string.pref_dropbox});
		preferenceResources.put("#19", new int[]{R.string.pref_misc});
        
	}

    /**
     * Four decimals with rounding, so 47.49791 becomes "47.4979". The decimal separator follows
     * the default locale.
     */
    private DecimalFormat format = new DecimalFormat("###0.0000");

	@SuppressWarnings("deprecation")
	private void updatePreferenceText(Preference pref, final Resources res, Object newValue) {
		String summary;
		if (pref instanceof PreferenceGroup) {
			PreferenceGroup pg = (PreferenceGroup) pref;
			String key = pref.getKey();
			int[] strres = preferenceResources.get(key);
			if (strres != null && strres.length >= 1) {
				pg.setTitle(res.getString(strres[0]));
			}
			for (int j = 0; j < pg.getPreferenceCount(); j++) {
				pref = pg.getPreference(j);
				try {
					SharedPreferences sharedPreferences = pref.getSharedPreferences();
					// getString throws ClassCastException when the stored value is not a String,
					// such as checkbox booleans. The catch then recurses with "" so the child
					// still gets its title.
					String strval = sharedPreferences.getString(pref.getKey(), "");
					updatePreferenceText(pref, res, strval);
				} catch (Exception e) {
					updatePreferenceText(pref, res,"");
				}
			}
		} else {
			String key = pref.getKey();
			int[] strres = preferenceResources.get(key);
			if (strres != null && strres.length >= 1) {
				if (pref.getKey().equals("selectedtempsensor")) {
					pref.setTitle(res.getString(strres[0]));
					if (strres.length >= 2) {
						summary = temp.getSharedPreferences().getString(temp.getKey(), "-");
						pref.setSummary(String.format(res.getString(strres[1]), summary));
					}					
					
				} else if (pref.getKey().equals("proxy_ip")) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ipAddress = wifiInfo.getIpAddress();
					String ipString = String.format("%d.%d.%d.%d",
					        (ipAddress & 0xff),
					        (ipAddress >> 8 & 0xff),
					        (ipAddress >> 16 & 0xff),
					        (ipAddress >> 24 & 0xff));

					pref.setTitle(String.format(res.getString(strres[0]), ipString));
					if (strres.length >= 2) {
						pref.setSummary(res.getString(strres[1]));
					}
				} else if (pref.getKey().equals("inet_ipaddr") || pref.getKey().equals("inet_port") || pref.getKey().equals("lan_port") || pref.getKey().equals("lan_ipaddr")) {
					// An empty or null value is replaced by the "unknown" text before formatting,
					// so the title's format argument is never blank.
					if (TextUtils.isEmpty(newValue != null ? newValue.toString() : null)) {
						newValue = getString(R.string.l_unknown);
					}
					pref.setTitle(String.format(res.getString(strres[0]), newValue));
				}  else if (pref.getKey().equals("home_ssid")) {
					// Same substitution, using the "not defined" text, for the home network name.
					if (TextUtils.isEmpty(newValue != null ? newValue.toString() : null)) {
						newValue = getString(R.string.l_notdefined);
					}
					pref.setTitle(String.format(res.getString(strres[0]), newValue));
				} else if (pref.getKey().equals("distanceToHome")) {
                    // Distance uses a literal "-" instead of a resource string when no value is
                    // set.
                    if (TextUtils.isEmpty(newValue != null ? newValue.toString() : null)) {
                        newValue = "-";
                    }
					pref.setTitle(getString(strres[0], newValue));
				} else if (pref.getKey().equals("comingHomeTriggerDevice")) {
					// The summary reads the stored device id from the row's own preferences and
					// ignores newValue; it shows "-" when nothing is stored.
					pref.setTitle(res.getString(strres[0]));
					if (strres.length >= 2) {
                        summary = pref.getSharedPreferences().getString(pref.getKey(), "-");
						pref.setSummary(getString(strres[1], summary));
					}
				} else if (pref.getKey().equals("#13")) {
					pref.setTitle(res.getString(strres[0]));
					if (strres.length >= 2) {
						// The coordinates come from ch_latitude and ch_longitude, default 0,
						// formatted with the four-decimal format.
						pref.setSummary(getString(strres[1],
                                format.format(pref.getSharedPreferences().getFloat("ch_latitude", 0f)),
                                format.format(pref.getSharedPreferences().getFloat("ch_longitude", 0f))));
					}
				} else {
					pref.setTitle(res.getString(strres[0]));
					if (strres.length >= 2) {
						pref.setSummary(res.getString(strres[1]));
					}
				}
				
				// Exactly four ids on a ListPreference replace its entries, values and dialog
				// title with the current language's. Three ids on a SeekBarPreference set its
				// dialog message. Other lengths change only the title and summary.
				if (strres.length == 4 && (pref instanceof ListPreference)) {
					((ListPreference)pref).setEntries(res.getTextArray(strres[2]));
					((ListPreference)pref).setEntryValues(res.getTextArray(strres[3]));
					((ListPreference)pref).setDialogTitle(res.getString(strres[0]));
				} else if (strres.length == 3 && (pref instanceof SeekBarPreference)) {
					((SeekBarPreference)pref).setDialogMessage(res.getString(strres[2]));				
				}				
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();

		if (Constants.getSelectedProfile(context) == null) {
	        Intent intent = new Intent(context, Splash.class);
	        startActivity(intent);
	        ((Activity) context).finish();
		} else {		
			PreferenceManager pm = getPreferenceManager();
			// Set before the rows are inflated, so they read and write the file named by the
			// profile id and each profile keeps its own settings.
			pm.setSharedPreferencesName(Constants.getSelectedProfile(getActivity()).getProfileId());
			pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
					
			mDBApi = DropboxClientFactory.getClient(getActivity());
			
			sp = SettingsProvider.getInstance(getActivity());
			
			setupResourceHashmap();

            // The key is read from the application-wide default preferences, not the profile file:
            // "LK" first, then "LKO" when "LK" is empty. isLicenced becomes true only when
            // KeyValidator returns KEY_GOOD; a missing or rejected key leaves it false.
            String lk = PreferenceManager.getDefaultSharedPreferences(context).getString("LK", "");
            if (lk == null || "".equals(lk)) {
                lk = PreferenceManager.getDefaultSharedPreferences(context).getString("LKO", "");
            }

            if (lk != null && !lk.equals("")) {
                if (KeyValidator.PKV_CheckKey(lk) == KeyValidator.Status.KEY_GOOD) {
                    isLicenced = true;
                }
            }

			addPreferencesFromResource(R.xml.settings);
            // The device serial is shown in the old-key row's summary.
            String ds = Constants.getDeviceSerial(getActivity());

			Preference epsLKO = findPreference("LKO");
			if (epsLKO != null) {
				epsLKO.setSummary(String.format(getResources().getString(R.string.pref_old_key_summary), ds));
				// The row is bound to the profile's file; the checks read the key from the default preferences.
				epsLKO.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LKO", (String) newValue).commit();
						return true;
					}
				});
			}
			
			Preference ps_profiles = findPreference("ps_profiles");
			ps_profiles.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), ManageProfiles.class);
					startActivity(intent);
					return true;
				}
			});
			
			// Applying the chosen locale to a context built from the current configuration lets
			// the whole screen be retitled in the new language at once, before the value is saved.
			// Returning true lets the list store the new code.
			language = (ImageListPreference) findPreference("language");
			language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	Locale locale = new Locale(newValue.toString());

	    		    Configuration config = getActivity().getResources().getConfiguration();
	    		    config.setLocale(locale);
	    		    Context ctx = getActivity().createConfigurationContext(config);

	    		    updatePreferenceText(getPreferenceScreen(), ctx.getResources(), newValue);
	    		    	
	                return true;
	            }
	        });
			
			 // One listener is reused for the address, port, home network and distance rows. It
			 // formats the title from newValue, because the stored value is still the old one when
			 // it runs.
			 OnPreferenceChangeListener updateTextOnChange = new OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	updatePreferenceText(preference, getResources(), newValue);
	            	return true;
	            }
			};

			Preference inet_ipaddr = findPreference("inet_ipaddr");
			inet_ipaddr.setOnPreferenceChangeListener(updateTextOnChange);
			Preference lan_ipaddr = findPreference("lan_ipaddr");
			lan_ipaddr.setOnPreferenceChangeListener(updateTextOnChange);
			Preference inet_port = findPreference("inet_port");
			inet_port.setOnPreferenceChangeListener(updateTextOnChange);
			Preference lan_port = findPreference("lan_port");
			lan_port.setOnPreferenceChangeListener(updateTextOnChange);
			
		    // Initial titles use the stored value, or the "unknown" text when nothing is stored
		    // yet.
		    updatePreferenceText(inet_ipaddr, getResources(), inet_ipaddr.getSharedPreferences().getString(inet_ipaddr.getKey(), getResources().getString(R.string.l_unknown)));
		    updatePreferenceText(lan_ipaddr, getResources(), lan_ipaddr.getSharedPreferences().getString(lan_ipaddr.getKey(), getResources().getString(R.string.l_unknown)));
		    updatePreferenceText(inet_port, getResources(), inet_port.getSharedPreferences().getString(inet_port.getKey(), getResources().getString(R.string.l_unknown)));
		    updatePreferenceText(lan_port, getResources(), lan_port.getSharedPreferences().getString(lan_port.getKey(), getResources().getString(R.string.l_unknown)));
		    
		    devpass = findPreference("devpass");
		    // The device password row is usable only with a valid key.
		    devpass.setEnabled(isLicenced);
		    		    
			useproxy = findPreference("use_proxy");
			domintellip = findPreference("domintell_ip");
			domintellport = findPreference("domintell_port");
			proxyip = findPreference("proxy_ip");
			proxyport = findPreference("proxy_port");
			
			homessid = findPreference("home_ssid");
			homessid.setOnPreferenceChangeListener(updateTextOnChange);

			chdev = findPreference("comingHomeTriggerDevice");

            // The initial summary shows the stored trigger device id, or "-" when none is stored.
            String summary;
            summary = chdev.getSharedPreferences().getString(chdev.getKey(), "-");
            chdev.setSummary(getString(R.string.pref_chtriggerdev_sum, summary));

			chcoords = findPreference("#13");

			chcoords.setSummary(getString(R.string.pref_chcoords_sum,
                    format.format(chcoords.getSharedPreferences().getFloat("ch_latitude", 0f)),
                    format.format(chcoords.getSharedPreferences().getFloat("ch_longitude", 0f))));
			// Tapping the coordinates row first checks the location settings in startupGPS. The
			// map dialog opens only after the settings and the permission allow it; returning
			// false leaves the default click handling in place.
			chcoords.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override public boolean onPreferenceClick(Preference preference) {
					startupGPS();
					return false;
				}
            });

			chdistance = findPreference("distanceToHome");
            // The initial title shows the stored distance, or "-" when none is stored.
            chdistance.setTitle(getString(R.string.pref_chdistance, chdistance.getSharedPreferences().getString(chdistance.getKey(), "-")));
            chdistance.setOnPreferenceChangeListener(updateTextOnChange);
			// The chosen module comes back through Constants.chooseModule and is stored in the
			// 10022 branch of onActivityResult.
			chdev.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), ChooseComingHomeModule.class);
					startActivityForResult(intent, 10022);
					return false;
				}
			});
					    
		    updatePreferenceText(homessid, getResources(), homessid.getSharedPreferences().getString(homessid.getKey(), getResources().getString(R.string.l_notdefined)));

		    // Uses the application context for the Wi-Fi service. It is used below only to title
		    // the proxy address row.
		    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			if (useproxy != null) {
				useproxy.setEnabled(isLicenced);

				// Without a key, the proxy is forced off both on screen and in the stored value.
				// commit writes synchronously, so the setting cannot stay on from an earlier
				// licensed run.
				if (!isLicenced) {
					((CheckBoxPreference)useproxy).setChecked(false);
					((CheckBoxPreference)useproxy).getEditor().putBoolean("use_proxy", false).commit();
				} else {
					// With a key and the proxy on, the three dependent rows are enabled. In every
					// other case they keep the enabled state from the XML.
					if (((CheckBoxPreference)useproxy).isChecked()) {
						domintellip.setEnabled(true);
						domintellport.setEnabled(true);
						proxyport.setEnabled(true);
					}
				}

                useproxy.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // The dependent proxy fields follow the checkbox, and the profile's proxy is
                        // started or stopped with it, only while licensed.
                        if (o instanceof Boolean && isLicenced) {
                            // o is already a Boolean here, so parsing its text yields the same
                            // value.
                            boolean newBoolValue = Boolean.parseBoolean(o.toString());
                            domintellip.setEnabled(newBoolValue);
                            domintellport.setEnabled(newBoolValue);
                            proxyport.setEnabled(newBoolValue);
                            Intent proxyIntent = new Intent(getActivity(), NetworkProxy.class);
                            proxyIntent.setAction(newBoolValue ? "hu.kz.domremote.services.PROXY_START" : "hu.kz.domremote.services.PROXY_STOP");
                            proxyIntent.putExtra("profileId", Constants.getSelectedProfile(getActivity()).getProfileId());
                            getActivity().startService(proxyIntent);
                        }
                        // Returning false without a key rejects the change, so the checkbox stays
                        // unchecked.
                        return isLicenced;
                    }
                });

				// Same low-byte-first decoding as in updatePreferenceText. The proxy address row
				// shows the device's own Wi-Fi address.
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				String ipString = String.format("%d.%d.%d.%d",
				        (ipAddress & 0xff),
				        (ipAddress >> 8 & 0xff),
				        (ipAddress >> 16 & 0xff),
				        (ipAddress >> 24 & 0xff));
				String str = getResources().getString(R.string.pref_proxyip);
			    proxyip.setTitle(String.format(str, ipString));
			}
			
			Preference exportPrefItem = findPreference("export");
			Preference importPrefItem = findPreference("import");
			
			Preference exportToDropbox;
			exportToDropbox = findPreference("exportdropbox");
			Preference importToDropbox = findPreference("importdropbox");
			Preference exportToGDrive = findPreference("exportgdrive");
			Preference importToGDrive = findPreference("importgdrive");
			Preference dropboxAcc = findPreference("dropboxacc");
			Preference googledriveAcc = findPreference("googledriveacc");
			Preference modulecop = findPreference("modules");

			// Clearing splashUri first means the default splash is used until a newly cropped
			// image is saved in the 21 branch of onActivityResult. On API 23 and above the picker
			// needs the camera permission; its result, 10018, opens the picker whether or not it
			// was granted.
			findPreference("splashimage").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
							.putString("splashUri", "").apply();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (context.checkSelfPermission(Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 10018);
                        else startActivityForResult(CropImage.getPickImageChooserIntent(context), 19);
                    } else startActivityForResult(CropImage.getPickImageChooserIntent(context), 19);

                    return true;
				}
			});

            // Cloud, account and coming-home rows are enabled only with a valid key. The click
            // handlers below also check isLicenced again.
            exportToDropbox.setEnabled(isLicenced);
            importToDropbox.setEnabled(isLicenced);
            importToGDrive.setEnabled(isLicenced);
            exportToGDrive.setEnabled(isLicenced);
            dropboxAcc.setEnabled(isLicenced);
            googledriveAcc.setEnabled(isLicenced);
            chdev.setEnabled(isLicenced);
            chcoords.setEnabled(isLicenced);
            chdistance.setEnabled(isLicenced);

            if (!isLicenced) {
				exportPrefItem.setEnabled(false);
				importPrefItem.setEnabled(false);
			}  else {
				exportPrefItem.setEnabled(true);
				importPrefItem.setEnabled(true);
			}
			
			// Starts the Dropbox OAuth flow; the client is refreshed in onStart when the user
			// comes back. Without a key, only the free-version toast is shown.
			dropboxAcc.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
                        if (isLicenced) {
							Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
                        } else {
                            Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                        }
					return false;
				}
			});

            // Pattern shared by the storage-based handlers below. On API 23 and above, if either
            // storage permission is missing, both are requested with a handler-specific code (here
            // 10014), and onRequestPermissionsResult repeats the license check and the action.
            // Otherwise, and below API 23, the action runs at once.
            exportToDropbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[]{
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10014);
						else {
								if (isLicenced) {
									showExportDialogDB();
                                } else {
                                    Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                                }
						}
					} else {
							if (isLicenced) {
								showExportDialogDB();
                            } else {
                                Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                            }
					}

					return false;
				}
			});

            // With no signed-in Google account, this starts a plain sign-in. Otherwise it shows
            // the current account name and offers to switch: access is revoked first, and sign-in
            // starts only when the revoke succeeds.
            googledriveAcc.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                    if (googleAccount == null) {
                        signIn(REQUEST_CODE_SIGN_IN);
                    } else {
                        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                                .setMessage(String.format(getActivity().getString(R.string.m_current_google_account), googleAccount.getDisplayName()))
                                .setNegativeButton(R.string.m_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.l_switchacc, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        buildGoogleSignInClient().revokeAccess()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        signIn(REQUEST_CODE_SIGN_IN);
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Toast.makeText(getActivity(), R.string.m_failed_to_clear_google_account, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                    }
                                })
                                .show();
                    }
                    return false;
                }
            });

			// Drive export uses permission code 10012; exportToGoogleDrive signs in first when
			// needed.
			exportToGDrive.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[]{
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10012);
						else {
								if (isLicenced) {
									exportToGoogleDrive();
                                } else {
                                    Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                                }
						}
					} else {
							if (isLicenced) {
								exportToGoogleDrive();
                            } else {
                                Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                            }
					}
					return false;
				}
			});

			// Dropbox import opens DropboxBrowser with request code 7, and the 7 branch of
			// onActivityResult downloads and imports the chosen file. 10010 is its permission
			// code.
			importToDropbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference p) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[]{
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10010);
						else {
								if (isLicenced) {
									Intent intent = new Intent(getActivity(), DropboxBrowser.class);
									intent.putExtra("REQUEST_CODE", 7);
									startActivityForResult(intent, 7);
                                } else {
                                    Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                                }
						}
					} else {
							if (isLicenced) {
								Intent intent = new Intent(getActivity(), DropboxBrowser.class);
								intent.putExtra("REQUEST_CODE", 7);
								startActivityForResult(intent, 7);
                            } else {
                                Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                            }
					}
					return true;
				}
			});

			// Drive import opens GoogleDriveBrowser with request code 600, and the 600 branch
			// reads the chosen file id and size. 10013 is its permission code.
			importToGDrive.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference p) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[]{
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10013);
						else {
								if (isLicenced) {
									Intent intent = new Intent(getActivity(), GoogleDriveBrowser.class);
									intent.putExtra("REQUEST_CODE", 600);
									startActivityForResult(intent, 600);
                                } else {
                                    Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                                }
						}
					} else {
							if (isLicenced) {
								Intent intent = new Intent(getActivity(), GoogleDriveBrowser.class);
								intent.putExtra("REQUEST_CODE", 600);
								startActivityForResult(intent, 600);
                            } else {
                                Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                            }
					}
					return true;
				}
			});

			// Local export uses permission code 10008; showExportDialog then asks for a filename.
			exportPrefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[] {
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10008);
						else {
								if (isLicenced) {
									showExportDialog();
                                } else {
                                    Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                                }
						}
					} else {
							if (isLicenced) {
								showExportDialog();
                            } else {
                                Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                            }
					}
					
					return true;
				}
			});
			
			// Local import uses permission code 10004; showImportDialog then lists the .json files
			// on the card.
			importPrefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
                @Override
				public boolean onPreferenceClick(Preference p) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[]{
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10004);
						else {
								if (isLicenced) {
									showImportDialog();
                                } else {
                                    Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                                }
						}
					} else {
							if (isLicenced) {
								showImportDialog();
                            } else {
                                Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
                            }
					}
					return true;
				}
			});
						
			// The remote refresh runs on a new thread because it is a blocking binder call. Its
			// progress and end arrive later as notification events 3, 4, 5 or 7.
			modulecop.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference p) {
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Nulling both static caches makes the next hierarchy build reload
								// module devices instead of using the old lists.
								Constants.devicesAll = null;
							    Constants.devicesbyCategory = null;
								service.refreshAppinfo();
							} catch (RemoteException e) {
								Log.w("domRemote", e);
							}												
						}
					}).start();
					
					return true;
				}
			});

            Preference builddefault = findPreference("builddefault");

				if (isLicenced) {
					builddefault.setEnabled(true);
				} else {
					builddefault.setEnabled(false);
				}

			builddefault.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					
					// Building the hierarchy replaces the saved device tree, so it runs only after
					// the user confirms.
					new AlertDialog.Builder(context).setTitle(R.string.l_empty).setMessage(R.string.q_thiswillerasecurrentconfig).setNegativeButton(R.string.l_no, new DialogInterface.OnClickListener() {
						
						@SuppressWarnings("unused")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					}).setPositiveButton(R.string.l_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Module devices are loaded from storage only when not already cached.
							// If the list is still empty afterwards, the user is asked to query
							// modules first.
							if (Constants.devicesAll == null) {
								Constants.loadModuleDevices(context);
							}

							if (Constants.devicesAll != null && !Constants.devicesAll.isEmpty()) {
								// Synthetic root. Its children become Constants.rootDevices, and
								// the root itself is never saved.
								DomintellDevice rootdd = new DomintellDevice();

								// Finds the first bracketed part of a device name. For "Lamp
								// [Home|Floor1|Kitchen]" it gives "Home|Floor1|Kitchen" once the
								// brackets are cut off.
								Pattern pattern = Pattern.compile("\\[[^\\[]+\\]");
								// Only device types matching this list are placed in the tree.
								// fanPatt, otherPatt and otherDigPatt decide further down how the
								// address is shortened.
								Pattern hierarchyTypes = Pattern.compile(
										"DMX|DMV|BIR|TRP|DMR|TRV|TPV|V24|AMP|TE[0-9]|I10|FAN|BPL|BRL|DAL|DIM|LT[0-9]|PBL");
								Pattern fanPatt = Pattern.compile("FAN");
								Pattern otherPatt = Pattern.compile("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP");
								Pattern otherDigPatt = Pattern.compile("SYS|VAR|PBL|BPL|BRL");

								for (DomintellDevice dd: Constants.devicesAll) {
									if ((hierarchyTypes.matcher(dd.getDeviceType()).matches())) {

                                        // LT types, BPL and PBL are placed only with display type
                                        // 3; any other display type skips them.
                                        if ((Pattern.matches("LT[0-9]", dd.getDeviceType()) ||
										dd.getDeviceType().equals("BPL") || dd.getDeviceType().equals("PBL")) && (dd.getDeviceDisplayType() != 3))
                                            continue;

										Matcher m = pattern.matcher(dd.getDeviceName());
										if (m.find()) {
											String lab = dd.getDeviceName().substring(m.start() + 1, m.end() - 1);

											// The first segment stands for the root itself and
											// adds no node. Each later segment is matched against
											// the current node's children by label, and a CUSTOM
											// node is created when none matches. For
											// "Home|Floor1|Kitchen", the device ends up under
											// root, Floor1, Kitchen; for "Home" alone it goes
											// straight under the root.
											String[] hierarchy = lab.split("\\|");
											int i = 0;
											boolean found = false;
											DomintellDevice current = null;
											for (String sh : hierarchy) {
												if (i == 0) {
													current = rootdd;
												} else {
													found = false;
													for (DomintellDevice parent : current.getChildDevices()) {
														if (parent.getLabel().equals(sh)) {
															found = true;
															current = parent;
															break;
														}
													}

													if (!found) {
														DomintellDevice ndd = new DomintellDevice();
														ndd.setDeviceName(sh);
														ndd.setLabel(sh);
														ndd.setDeviceType("CUSTOM");
														current.getChildDevices().add(ndd);
														current = ndd;
													}
												}

												i++;
												// After the last segment, a clone of the device is
												// added under the node reached.
												if (i == hierarchy.length) {
													DomintellDevice host = DomintellDevice.clone(dd, null);

													// The address is cut at its first "-" in two cases:
													// for FAN types, and for the other listed types with
													// display type 0 or 3. The SYS, VAR, PBL, BPL and
													// BRL group is cut only with display type 3. For
													// example, "12A-3" becomes "12A"; other addresses
													// are kept whole.
													String mod = host.getDeviceAddr();
                                                    String devType = host.getDeviceType();
                                                    if (fanPatt.matcher(devType).matches() && mod.indexOf("-") > -1) {
														mod = mod.substring(0, mod.indexOf("-"));
													} else if (otherPatt.matcher(devType).matches() && host.getDeviceDisplayType() == 0 ||
                                                               otherPatt.matcher(devType).matches() && host.getDeviceDisplayType() == 3 ||
                                                               otherDigPatt.matcher(devType).matches() && host.getDeviceDisplayType() == 3) {
                                                        if (mod.indexOf("-") > -1)
                                                            mod = mod.substring(0, mod.indexOf("-"));
                                                    }

													host.setDeviceAddr(mod);

													// strip the hierarchy part from the label
													Pattern labp = Pattern.compile("\\[.*\\|.*\\|.*\\].*");
													// The pattern needs at least two "|" inside the
													// brackets. "Lamp [Home|Floor1|Kitchen]" gives the
													// label "Lamp", while "Lamp [Home|Kitchen]" does not
													// match and keeps the full name.
													Matcher labelMatcher = labp.matcher(dd.getDeviceName());
													if (labelMatcher.find()) {
														host.setLabel(dd.getDeviceName().substring(0, labelMatcher.start()).trim());
													} else {
														host.setLabel(dd.getDeviceName());
													}

													current.getChildDevices().add(host);
												}
											}
										}
									}
								}

								// The new tree replaces Constants.rootDevices, is saved, and is
								// then reloaded so the in-memory copy matches the stored one. The
								// activity then finishes with RESULT_OK and SENDPING true for its
								// caller.
								Constants.rootDevices = new ArrayList<>();
								Constants.rootDevices.addAll(rootdd.getChildDevices());

								Constants.saveDevices(context);
								Constants.loadDevices(context);

								Toast.makeText(context, R.string.m_builddefaulthierarchyfinished,
										Toast.LENGTH_LONG).show();

								Intent ri = new Intent();
								ri.putExtra("SENDPING", true);
								getActivity().setResult(Activity.RESULT_OK, ri);
								getActivity().finish();
							} else {
								Toast.makeText(context, R.string.m_querymodulesfirst, Toast.LENGTH_LONG).show();
							}

						}
					}).create().show();
					
					return true;
				}
			});
			
			// Clock and variable state rows. They are usable only with a key, and each checks
			// storage permission like the export rows, using codes 10002, 10016, 10001 and 10015.
			saveclockstates = findPreference("saveclockstates");
			restoreclockstates = findPreference("restoreclockstates");
			savevarstates = findPreference("savevarstates");
			restorevarstates = findPreference("restorevarstates");
			
			saveclockstates.setEnabled(isLicenced);
			restoreclockstates.setEnabled(isLicenced);
			savevarstates.setEnabled(isLicenced);
			restorevarstates.setEnabled(isLicenced);
			
			saveclockstates.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[] {
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10002);
						else saveClockStates();
					} else saveClockStates();
					
					return true;
				}
			});

			restoreclockstates.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[] {
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10016);
						else restoreClockStates();
					} else restoreClockStates();
					
					return true;
				}
			});
			
			savevarstates.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[] {
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10001);
						else saveVarStates();
					} else saveVarStates();
					
					return true;
				}
			});

			
			restorevarstates.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
								context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							getActivity().requestPermissions(new String[] {
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, 10015);
						else restoreVarStates();
					} else restoreVarStates();
					
					return true;
				}
			});


		}
	}
	
	/**
	 * Reads "key>:command" lines from clockStates.dat, then asks the service for current clock
	 * states with PING. For each clock that reports, it sends the stored command for its status
	 * text, with the command's device part replaced by the reporting device. Success, a failed
	 * send or missing reports are shown as toasts through dataHandler.
	 */
	private void restoreClockStates() {
        // Restore also accepts a read-only SD card, while saving needs a writable one. A missing file is
        // reported before the card state.
        final File dat = new File(SDCard.getSDCardPath() + "domRemote/clockStates.dat");
		if ((SDCard.getSDCardState() != SDCard.SD_CARD_WRITABLE &&
             SDCard.getSDCardState() != SDCard.SD_CARD_READONLY) ||
            !dat.exists()) {
			if (!dat.exists()) {
				Toast.makeText(context, R.string.t_clockdatnotfound, Toast.LENGTH_LONG).show();
			} else Toast.makeText(context, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
		} else {
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.l_pleasewait);
			dialog.setMessage(context.getResources().getString(R.string.l_restoringclocks));
			dialog.setCancelable(false);
			dialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {

					int secondsLeft = 0;
					// clockDevs is shared with the other state workers, so it is reset before the
					// callback starts counting.
					clockDevs = 0;
					// Fills Constants.devicesbyCategory, which gives the expected number of clocks
					// below.
					Constants.loadModuleDevices(context);
					try {

						BufferedReader r = new BufferedReader(new FileReader(dat));
						String line;

						HashMap<String, String> lines = new HashMap<>();

						while ((line = r.readLine()) != null) {
							// Each line must hold exactly one ">:"; lines without one, or with
							// more than one, are skipped. A later line with the same key
							// overwrites an earlier one.
							String[] parts = line.split(">:");
							if (parts.length == 2) {
								lines.put(parts[0], parts[1]);
							}
						}

                        final ArrayList<String[]> sentbuff = new ArrayList<>();

                        IClientNotification clientNot = new IClientNotification.Stub() {
							@Override
							public void notifyDeviceChanged(
									String deviceStatus) throws RemoteException {

								if (deviceStatus.startsWith("CLK")) {
									// The first nine characters identify the reporting device. The
									// text from index 31, with CRLF removed, is the key that
									// saveClockStates wrote before ">:".
									lastDev = deviceStatus.substring(0, 9);
                                    clockDevs++;
                                    String ct = deviceStatus.substring(31).replaceAll("\\r\\n", "");
									sentbuff.add(new String[]{ct, lastDev});
								}
							}

							@Override
							public void notifyEvent(int event) throws RemoteException {
							}

							@Override
							public void notifyEventWarning(int warningId,
									String warningMessage) throws RemoteException {
							}
						};

						// Registering for all device notifications before the PING means every
						// status the PING triggers reaches clientNot. It is removed again once the
						// wait ends.
						service.addAllNotificationRequester(clientNot.asBinder());
						service.sendData("PING\r\n");

						// The wait is bounded at about 60 seconds: the loop sleeps one second per
						// pass and stops early once every clock listed under "CLK" has reported.
						// With 60 the body runs at most 59 times before --secondsLeft reaches zero.
						secondsLeft = 60;
						// If there is no "CLK" category, the lookup throws, the catch logs it, and
						// only the wait dialog is hidden.
						int devnum = Constants.devicesbyCategory.get("CLK").size();
						Log.d("domRemote", "devnum: " + devnum);
						do {
							Thread.sleep(1000);

							Log.d("domRemote", "clockDevs: " + clockDevs);
						} while (--secondsLeft > 0 && clockDevs != devnum);
						service.removeAllNotificationRequester(clientNot.asBinder());

						// The restore runs only when exactly as many status lines arrived as there
						// are clock devices. Otherwise nothing is sent and the not-restored toast
						// is shown.
						boolean incomplete = sentbuff.size() != devnum;
						if (incomplete) {
							dataHandler.post(clockstateNotRestored);
						} else {

                            boolean allok = true;
                            for (String[] strings : sentbuff) {
                                // Clocks whose status text has no stored line are skipped and do
                                // not mark the restore as failed.
                                String restoreCommand = lines.get(strings[0]);
								if (restoreCommand != null) {
                                    // The regex replaces the first nine characters of the stored
                                    // command, the device part written by saveClockStates, with
                                    // the identifier of the clock now reporting this status text.
                                    // The 250 ms pause spaces the commands out.
                                    restoreCommand = restoreCommand.replaceAll("^.{9}", strings[1]);
                                    // allok is AND-ed with each send result. One failed send shows
                                    // the not-restored toast, but the remaining commands are still
                                    // sent.
                                    allok &= service.sendData(restoreCommand);
                                    Thread.sleep(250);
								}
							}
							if (!allok) {
								dataHandler.post(clockstateNotRestored);
							} else {
								dataHandler.post(clockstateRestored);
							}
						}
					} catch (Exception e) {
                        Log.w("domRemote", e);
					} finally {
						// The finally hides the wait dialog on every path, including exceptions.
						dataHandler.post(hideDialog);						
					}
				}
			}).start();

		}		
	}

	/**
	 * Needs a writable card. A worker registers for device notifications, sends PING and waits up
	 * to about 60 seconds for one status line per clock device. Only when all have arrived does it
	 * write one restore line per clock to clockStates.dat; otherwise it shows the could-not-get
	 * toast and writes nothing.
	 */
	private void saveClockStates() {
		if (SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.l_pleasewait);
			dialog.setMessage(context.getResources().getString(R.string.l_savingclocks));
			dialog.setCancelable(false);
			dialog.show();
			
			new Thread(new Runnable() {
				@SuppressWarnings("unused")
				@Override
				public void run() {
					int secondsLeft = 0;
                    boolean errored = false;
					clockDevs = 0;
					try {
						Constants.loadModuleDevices(context);
						
						StringBuilder buff = new StringBuilder();

						final ArrayList<String> sentbuff = new ArrayList<>();
						
						IClientNotification clientNot = new IClientNotification.Stub() {
							@Override
							public void notifyDeviceChanged(
									String deviceStatus) throws RemoteException {
								
								// Identical status lines are counted once, so a clock reporting
								// the same state twice does not end the wait early.
								if (deviceStatus.startsWith("CLK") && !(sentbuff.indexOf(deviceStatus) > -1)) {
									sentbuff.add(deviceStatus);
                                    clockDevs++;
                                }
							}
							
							@Override
							public void notifyEvent(int event) throws RemoteException { }
							
							@Override
							public void notifyEventWarning(int warningId,
									String warningMessage) throws RemoteException {	}
						};

						service.addAllNotificationRequester(clientNot.asBinder());
						service.sendData("PING\r\n");

						// As in the restore, the wait is bounded at about a minute and ends early
						// once the count of distinct lines equals the number of clock devices.
						secondsLeft = 60;
						int devnum = Constants.devicesbyCategory.get("CLK").size();
						Log.d("domRemote", "devnum: " + devnum);
						do {
							Thread.sleep(1000);
							Log.d("domRemote", "clockDevs: " + clockDevs);
						} while (--secondsLeft > 0 && clockDevs != devnum);

                        // An incomplete set sets errored, which skips the file write below; the
                        // requester is still removed afterwards.
                        boolean incomplete = clockDevs != devnum;
						if (incomplete) {
                            errored = true;
							dataHandler.post(messageCouldnotgetClockstate);
						} else {

                            // Fixed positions in a clock status line: 0-8 the device id; 10-17,
                            // 19-20 and 22-29 the three time fields; 31 onward the status text
                            // used as key. Each output line is "text>:id%K" followed by the three
                            // fields separated by spaces, then CRLF. restoreClockStates later
                            // splits these lines at ">:".
                            for (String statusLine : sentbuff) {
								if (statusLine.startsWith("CLK")) {
									lastDev = statusLine.substring(0, 9);
									clockDevs++;
                                    Log.d("domRemote", "Processing: " + statusLine);
									String clt = statusLine.substring(10, 18);
									String clf1 = statusLine.substring(19, 21);
									String clf2 = statusLine.substring(22, 30);

                                    String ct = statusLine.substring(31).replaceAll("\\r\\n", "");

                                    buff.append(ct + ">:" + lastDev + "%K" + clt + " " + clf1 + " " + clf2 + "\r\n");

								}
							}
						}

                        if (!errored) {
							// The folder is created if needed, and the file is replaced, not
							// appended to.
							new File(SDCard.getSDCardPath() + "domRemote").mkdirs();
							FileOutputStream fos = new FileOutputStream(new File(SDCard.getSDCardPath() + "domRemote/clockStates.dat"));
							fos.write(buff.toString().getBytes());
							fos.close();
							dataHandler.post(clockstateSaved);
						}

						// The requester is removed only on the normal path, after the file was
						// written or the error shown.
						service.removeAllNotificationRequester(clientNot.asBinder());

					} catch (Exception e) {
                        Log.w("domRemote", e);
					} finally {
						dataHandler.post(hideDialog);						
					}					
				}
			}).start();
		} else Toast.makeText(context, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
	}

	/**
	 * Restores variables from varStates.dat, whose keys are device names. After PING it collects
	 * one VAR status line per variable and maps each to the VAR device whose type plus address
	 * equals the line's first nine characters. It then sends the stored command for that device
	 * name with its device part replaced.
	 */
	private void restoreVarStates() {
        final File varStates = new File(SDCard.getSDCardPath() + "domRemote/varStates.dat");
		if ((SDCard.getSDCardState() != SDCard.SD_CARD_WRITABLE &&
             SDCard.getSDCardState() != SDCard.SD_CARD_READONLY) ||
            !varStates.exists()) {
			if (!varStates.exists()) {
				Toast.makeText(context, R.string.t_vardatnotfound, Toast.LENGTH_LONG).show();
			} else Toast.makeText(context, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
		} else {
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.l_pleasewait);
			dialog.setMessage(context.getResources().getString(R.string.l_restoringvars));
			dialog.setCancelable(false);
			dialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
                    int secondsLeft = 0;
					// Reuses clockDevs as the counter of distinct VAR lines.
					clockDevs = 0;
					Constants.loadModuleDevices(context);
					try {

						BufferedReader r = new BufferedReader(new FileReader(varStates));
						String line;

                        HashMap<String, String> lines = new HashMap<>();
                        while ((line = r.readLine()) != null) {
							String[] parts = line.split(">:");
							if (parts.length == 2) lines.put(parts[0], parts[1]);
						}

                        final ArrayList<String[]> sendbuff = new ArrayList<>();

                        final ArrayList<String> linesb = new ArrayList<>();

                        IClientNotification clientNot = new IClientNotification.Stub() {
							@Override
							public void notifyDeviceChanged(
									String deviceStatus) throws RemoteException {

								// Exact duplicate lines are counted once.
								if (deviceStatus.startsWith("VAR") && linesb.indexOf(deviceStatus) == -1) {
                                    linesb.add(deviceStatus);
                                    clockDevs++;
                                }
							}

							@Override
							public void notifyEvent(int event) throws RemoteException {
							}

							@Override
							public void notifyEventWarning(int warningId,
									String warningMessage) throws RemoteException {
							}
						};

						service.addAllNotificationRequester(clientNot.asBinder());
						service.sendData("PING\r\n");

						// Same wait of about a minute, ending early once one line per known VAR
						// device has arrived.
						secondsLeft = 60;
						int devnum = Constants.devicesbyCategory.get("VAR").size();
						do {
							Thread.sleep(1000);
						} while (--secondsLeft > 0 && clockDevs != devnum);
						service.removeAllNotificationRequester(clientNot.asBinder());

                        // A status line with no matching device is dropped. That makes sendbuff
                        // shorter than devnum, which skips the whole restore.
                        for (String statusLine : linesb) {
							lastDev = statusLine.substring(0, 9);
							for (DomintellDevice userDevices : Constants.devicesbyCategory.get("VAR")) {
								if ((userDevices.getDeviceType() + userDevices.getDeviceAddr()).equals(lastDev)) {
									sendbuff.add(new String[]{userDevices.getDeviceName(), lastDev});
									break;
								}
							}
						}

						boolean allok;
						boolean incomplete = sendbuff.size() != devnum;
						if (incomplete) {
							dataHandler.post(varstateNotRestored);
						} else {
                            allok = true;
                            for (String[] strings : sendbuff) {
                                String restoreCommand = lines.get(strings[0]);
								if (restoreCommand != null) {
                                    // Same nine-character device replacement and 250 ms spacing as
                                    // the clock restore.
                                    restoreCommand = restoreCommand.replaceAll("^.{9}", strings[1]);
                                    allok &= service.sendData(restoreCommand);
                                    Thread.sleep(250);
								}
							}
							if (!allok) {
								dataHandler.post(varstateNotRestored);
							} else {
								dataHandler.post(varstateRestored);
							}
						}
					} catch (Exception e) {
                        Log.w("domRemote", e);
					} finally {
						dataHandler.post(hideDialog);						
					}
				}
			}).start();

		}		
	}

	/**
	 * Saves variable states. It waits for one distinct VAR status line per known VAR device. When
	 * all have arrived, it writes "name>:id%value" lines to varStates.dat, turning each reported
	 * value into the command form that restoreVarStates sends back.
	 */
	private void saveVarStates() {
		if (SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.l_pleasewait);
			dialog.setMessage(context.getResources().getString(R.string.l_savingvars));
			dialog.setCancelable(false);
			dialog.show();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					int secondsLeft = 0;
                    boolean errored = false;
					clockDevs = 0;
					try {
						Constants.loadModuleDevices(context);
						
						StringBuilder buff = new StringBuilder();

						final ArrayList<String> linesb = new ArrayList<>();
						
						IClientNotification clientNot = new IClientNotification.Stub() {
							@Override
							public void notifyDeviceChanged(
									String deviceStatus) throws RemoteException {
								
								if (deviceStatus.startsWith("VAR") && linesb.indexOf(deviceStatus) == -1) {
									linesb.add(deviceStatus);
									clockDevs++;
								}
							}
							
							@Override
							public void notifyEvent(int event) throws RemoteException { }
							
							@Override
							public void notifyEventWarning(int warningId,
									String warningMessage) throws RemoteException {	}
						};

						service.addAllNotificationRequester(clientNot.asBinder());
						service.sendData("PING\r\n");

						// Bounded like the other state workers: about 60 one-second passes, ending
						// early once every VAR device has reported.
						secondsLeft = 60;
						int devnum = Constants.devicesbyCategory.get("VAR").size();						
						Log.d("domRemote", "devnum: " + devnum);
	                    do {
	                        Thread.sleep(1000);
	                        Log.d("domRemote", "clockDevs: " + clockDevs);
	                    } while (--secondsLeft > 0 && clockDevs != devnum);

	                    boolean incomplete = clockDevs != devnum;
						if (incomplete) {
                            errored = true;
							dataHandler.post(messageCouldnotgetVarstate);
						} else {

                            for (String statusLine : linesb) {
								lastDev = statusLine.substring(0, 9);
								clockDevs++;
								// Character 9 gives the value kind, and the rest is hexadecimal.
								// Kind "O" becomes "I" when the value is 1 and "O" otherwise; kind
								// "D" becomes "D" plus the decimal value, so "1F" gives "D31". An
								// unparsable value counts as 0, and any other kind writes an empty
								// value.
								String c = statusLine.substring(9, 10);
								String cl = statusLine.substring(10);
								Log.d("domRemote", "value: " + cl);
								int clv = 0;
								try {
									clv = Integer.parseInt(cl.trim(), 16);
								} catch (NumberFormatException e) { }

								String varstr = "";
								if (c.equalsIgnoreCase("O")) {
									if (clv == 1) {
										varstr = "I";
									} else {
										varstr = "O";										
									}
								} else if (c.equalsIgnoreCase("D")) varstr = "D" + clv;

								// The device name written before ">:" comes from the VAR device
								// whose type plus address equals the line's identifier. Lines with
								// no such device are left out of the file.
								for (DomintellDevice userDevices : Constants.devicesbyCategory.get("VAR")) {
									if ((userDevices.getDeviceType() + userDevices
											.getDeviceAddr()).equals(lastDev)) {
										buff.append(userDevices.getDeviceName() + ">:" + lastDev + "%" + varstr + "\r\n");
										break;
									}
								}

							}
						}

						// Same rule as the clock save: an incomplete set writes nothing and leaves
						// any earlier file as it was.
						if (!errored) {
							new File(SDCard.getSDCardPath() + "domRemote").mkdirs();
							FileOutputStream fos = new FileOutputStream(new File(SDCard.getSDCardPath() + "domRemote/varStates.dat"));
							fos.write(buff.toString().getBytes());
							fos.close();
							dataHandler.post(varstateSaved);						
						}
						
						service.removeAllNotificationRequester(clientNot.asBinder());							

					} catch (Exception e) {
                        Log.w("domRemote", e);
					} finally {
						dataHandler.post(hideDialog);						
					}					
				}
			}).start();
		} else Toast.makeText(context, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
	}

	@SuppressWarnings("deprecation")
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// The module chosen in the picker comes back through Constants.chooseModule. Its
			// address is cut at the first "-", and the static is cleared so a later result is not
			// mistaken for this one.
			case 4:
				if (resultCode == Activity.RESULT_OK) {
					if (Constants.chooseModule != null) {
						String mod = Constants.chooseModule.getDeviceType()
								+ Constants.chooseModule.getDeviceAddr();
						if (mod.indexOf("-") > -1) {
							mod = mod.substring(0, mod.indexOf("-"));
						}
	                    // No preference row shows the sensor (temp stays null): store it in this profile's settings.
	                    getPreferenceManager().getSharedPreferences().edit().putString("selectedtempsensor", mod).commit();
	                    Constants.chooseModule = null;
					}
				}
				break;
			// The Dropbox path of the chosen file. The download and import run on a new thread
			// because importFileDB makes blocking network calls.
			case 7:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						String filename = data.getStringExtra("FILENAME");
                        // Only the last path segment, without its "/", is kept as the
                        // default name for the next export.
                        lastFilename = filename.substring(filename.lastIndexOf("/") + 1);
                        new Thread(new Runnable() {
							@Override
							public void run() {
								importFileDB(filename);
							}
						}).start();
						wasimport = true;
					}
				}
				break;

			// ExportProfileChooser returns FILENAME, the name typed by the user, and EXPORTFILE, a
			// local file with the exported data. The file is uploaded as "/appConfig/" plus that
			// name and deleted in the finally whether or not the upload worked.
			case 2000:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						dataHandler.post(showProgressDialog);
						final String filename = data.getStringExtra("FILENAME");
						final String exportfile =  data.getStringExtra("EXPORTFILE");
						new Thread(new Runnable() {
							public void run() {
								File f = new File(exportfile);
								try {
									final long fl = f.length();
									// uploadAndFinish blocks this worker thread while the stream
									// reports progress for each read.
									mDBApi.files().upload("/appConfig/" + filename).uploadAndFinish(new ProgressInputStream(new FileInputStream(f), new ProgressInputStream.Listener() {
										@Override
										public void progress(long len, long total) {
											android.os.Message msg = new android.os.Message();
											msg.what = 50000;
											// Percentage of bytes sent, so 300 of 1200 bytes gives
											// 25.
											msg.arg1 = (int) ((len / (float) fl) * 100);
											setProgress.sendMessage(msg);
										}
									}));
								} catch (DbxException e) {
									dataHandler.post(dberror);
								} catch (UnsupportedEncodingException e) {
                                    Log.e("domRemote", "utf-8 error", e);
								} catch (Exception e) {
									Log.e("domRemote", e.getMessage(), e);
								} finally {
									dataHandler.post(hideProgressDialog);									
									f.delete();
								}
							}
						}).start();
					}
				}
				break;

			case 2001:
				if (resultCode == Activity.RESULT_OK && data != null) {
					final String filename = data.getStringExtra("FILENAME");
					final String exportfile =  data.getStringExtra("EXPORTFILE");
					// The Drive file goes into a "domRemote" folder, created when missing. The
					// local export file is deleted after a successful upload, a failed upload or a
					// failed folder step.
					if (driveServiceHelper != null) {
						try {
							final File f = new File(exportfile);
							driveServiceHelper.
									createFolderIfNotExist("domRemote", null)
									.addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
										@Override
										public void onSuccess(final GoogleDriveFileHolder folder) {
											try {
												final long fl = f.length();
												final ProgressInputStream fis = new ProgressInputStream(new FileInputStream(f), new ProgressInputStream.Listener() {
													@Override
													public void progress(long len, long total) {
														android.os.Message msg = new android.os.Message();
														msg.what = 50000;
														msg.arg1 = (int) ((len / (float) fl) * 100);
														setProgress.sendMessage(msg);
													}
												});


												// The progress dialog is posted only once the folder
												// is known; upload progress then drives it through
												// setProgress.
												dataHandler.post(showProgressDialog);

												driveServiceHelper.
														uploadFile(fis,
																filename,
																GoogleDriveServiceHelper.EXPORT_TYPE_PLAIN_TEXT,
																folder.getId())
														.addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
															@Override
															public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
																dataHandler.post(hideProgressDialog);
																f.delete();
																Toast.makeText(getActivity(),
																		R.string.m_googledrive_uploadfile_success, 
																		Toast.LENGTH_LONG).show();
															}
														})
														.addOnFailureListener(new OnFailureListener() {
															@Override
															public void onFailure(@NonNull Exception e) {
																dataHandler.post(hideProgressDialog);
																f.delete();
                                                                Log.e("domRemote", e.getMessage(), e);
																Toast.makeText(getActivity(),
																		R.string.m_googledrive_failed_upload_file, 
																		Toast.LENGTH_LONG).show();
															}
														});
											} catch (Exception e) {
                                                Log.e("domRemote", e.getMessage(), e);
											}
										}
									})
									.addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(@NonNull Exception e) {
                                            Log.e("domRemote", e.getMessage(), e);
											f.delete();
											Toast.makeText(getActivity(),
													R.string.m_googledrive_failed_to_create_app_folder, 
													Toast.LENGTH_LONG).show();
										}
									});
						} catch (Exception e) {
                            Log.e("domRemote", e.getMessage(), e);
						}
					}
				}
				break;

			// Copies the exported data to the chosen SD card path, replacing any existing file.
			// IOUtils.copy with true closes both streams, and the temporary export file is deleted
			// in the finally.
			case 2002:
				if (resultCode == Activity.RESULT_OK && data != null) {
					final String filename = data.getStringExtra("FILENAME");
					final String exportfile =  data.getStringExtra("EXPORTFILE");
					final File f2 = new File(exportfile);
					try {
						dataHandler.post(showProgressDialogImpex);
						IOUtils.copy(new FileInputStream(f2), 
			                    new FileOutputStream(new File(filename), false), 
			                    true);
					} catch (Exception e) {
                        Log.w("domRemote", e);
					} finally {
						f2.delete();
						dataHandler.post(hideProgressDialog);						
					}
				}
				break;

			case REQUEST_CODE_SIGN_IN:
			case REQUEST_CODE_SIGN_IN_WITH_EXPORT:
				if (resultCode == Activity.RESULT_OK && data != null) {
                    handleSignInResult(data, requestCode);
                }
                break;

			// The browser returns the Drive file id and its size; importFileGDrive uses the size
			// as the progress total. An empty id does nothing.
			case 600:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String fileId = data.getStringExtra("FILEID");
					long size = data.getLongExtra("FILESIZE", 0);
					if (!TextUtils.isEmpty(fileId)) importFileGDrive(fileId, size);
				}
				break;
				
	        // The picked image is cropped to the screen size. When reading it needs the storage
	        // permission, the image and the crop request code are kept for
	        // onRequestPermissionsResult.
	        case 19:
	            if (resultCode == Activity.RESULT_OK) {
	    		    Uri imageUri = CropImage.getPickImageResultUri(getActivity(), data);
	
	    		    // For API >= 23 we need to check specifically that we have permissions to read external storage.
	    		    if (CropImage.isReadExternalStoragePermissionsRequired(getActivity(), imageUri)) {
	    		        // request permissions and handle the result in onRequestPermissionsResult()
	    		        mCropImageUri = imageUri;
	    		        mCropRequestCode = 21;
	    		        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
	    		    } else {
	    		        // no permissions required or already granted, can start crop image activity
	    		        startCropImageActivityForSplash(imageUri, 21);
	    		    }	    		    
	            }
	            break;

	        // The cropped image is copied to domRemote/backgrounds under a random hex name, drawn
	        // again until the name is unused: 2748 gives "abc.png", and names range from "0.png"
	        // to "270f.png". The copy's path becomes the new splashUri.
	        case 21:
	        	if (resultCode == Activity.RESULT_OK) {
	        		if (SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
	        			String path = SDCard.getSDCardPath() + "domRemote/backgrounds/";
	        			File f = new File(path);
	        			f.mkdirs();
	        			String filename;
	        			do {
	        				filename = Integer.toHexString((int)(Math.random() * 10000)) + ".png";
	        			} while ((new File(f, filename).exists()));
	        			try {
	        				Constants.copyFile(CropImage.getActivityResult(data).getUri().getPath(), path + filename);
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("splashUri", path + filename).commit();
	        			} catch (Exception e) {
                            Log.w("domRemote", e);
	        			}
	        		} else Toast.makeText(getActivity(), R.string.l_sdcardnotwritable, Toast.LENGTH_LONG).show();
	        	}
	        	
	        	break;

            // Result of the location settings dialog started by startupGPS. On OK the map opens;
            // on cancel the location-unavailable toast is shown.
            case 10021:
                if (resultCode == Activity.RESULT_OK) {
                    findLocation();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.t_gps_unavailable, Toast.LENGTH_LONG).show();
                }
                break;
            // Stores type plus address as the trigger device, without cutting at "-" as the 4
            // branch does. The summary is shown through the string at index 1 of the row's
            // resource entry.
            case 10022:
                if (resultCode == Activity.RESULT_OK) {
                    if (Constants.chooseModule != null) {
                        String mod = Constants.chooseModule.getDeviceType() + Constants.chooseModule.getDeviceAddr();
                        chdev.getEditor().putString(chdev.getKey(), mod).commit();
                        chdev.setSummary(getString(preferenceResources.get(chdev.getKey())[1], mod));
                        Constants.chooseModule = null;
                    }
                }
                break;
	        default:
	            super.onActivityResult(requestCode, resultCode, data);
		}
    }

    /**
     * Shows a dialog with a hybrid map and one marker at the stored home coordinates. Tapping the
     * map moves the marker, and OK stores its position as ch_latitude and ch_longitude. The
     * MapView is not managed by a fragment, so its lifecycle calls are forwarded here: create,
     * start and resume after the dialog shows, then pause, stop and destroy when either button
     * closes it.
     */
    private void findLocation() {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.location_dialog);

        ImageButton okbtn = (ImageButton) dialog.findViewById(R.id.location_dialog_okbtn);
        ImageButton cancelbtn = (ImageButton) dialog.findViewById(R.id.location_dialog_cancelbtn);

        // One-element arrays let the anonymous callbacks assign the map and marker once the map is
        // ready.
        final GoogleMap[] gMap = new GoogleMap[1];
        final Marker[] cMarker = new Marker[1];

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (gMap[0] != null) {
                    LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        final MapView mMapView = (MapView) dialog.findViewById(R.id.location_dialog_map);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null marker means OK was pressed before the map loaded, and nothing is stored.
                if (cMarker[0] != null) {
                    double lat = cMarker[0].getPosition().latitude;
                    double lon = cMarker[0].getPosition().longitude;

                    // Coordinates are stored as floats, so about seven significant digits survive.
                    // apply updates the in-memory values at once, so the summary read right after
                    // already shows the new position.
                    chcoords.getSharedPreferences().edit()
                            .putFloat("ch_latitude", (float) lat)
                            .putFloat("ch_longitude", (float) lon)
                            .apply();

                    chcoords.setSummary(getString(R.string.pref_chcoords_sum,
                            format.format(chcoords.getSharedPreferences().getFloat("ch_latitude", 0f)),
                            format.format(chcoords.getSharedPreferences().getFloat("ch_longitude", 0f))));
                }

                mMapView.onPause();
                mMapView.onStop();
                mMapView.onDestroy();
                dialog.dismiss();
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMapView.onPause();
                mMapView.onStop();
                mMapView.onDestroy();
                dialog.dismiss();
            }
        });
        dialog.show();

        // Initializes the Maps library before the map view is created and used.
        MapsInitializer.initialize(getActivity());

        mMapView.onCreate(dialog.onSaveInstanceState());
        mMapView.onStart();
        mMapView.onResume();

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gMap[0] = googleMap;
                LatLng pos = new LatLng(chcoords.getSharedPreferences().getFloat("ch_latitude", 0f),
                        chcoords.getSharedPreferences().getFloat("ch_longitude", 0f));
                cMarker[0] = googleMap.addMarker(new MarkerOptions()
					.position(pos).title(Constants.getSelectedProfile(getActivity()).getProfileName()));
                gMap[0].moveCamera(CameraUpdateFactory.newLatLng(pos));
                gMap[0].getUiSettings().setMyLocationButtonEnabled(true);
                gMap[0].getUiSettings().setZoomControlsEnabled(true);
                gMap[0].setMyLocationEnabled(true);
                gMap[0].setMapType(GoogleMap.MAP_TYPE_HYBRID);

                gMap[0].setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        cMarker[0].setPosition(point);
                    }
                });
                // (0,0) is the default for unset coordinates, so the zoom animation runs only when
                // both values are non-zero.
                if (pos.latitude != 0d && pos.longitude != 0d) {
                    gMap[0].animateCamera(CameraUpdateFactory.zoomTo(15f), 2000, null);
                }
            }
        });
    }

    /**
     * Asks Play services whether the current location settings allow a high-accuracy request with
     * a 30 s interval and 5 s fastest. If they do, it asks for the location permission or opens
     * the map. If they can be changed, it starts the system dialog whose result arrives as 10021;
     * if they cannot, it shows a toast. Other status codes do nothing.
     */
    private void startupGPS() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000L);
        locationRequest.setFastestInterval(5 * 1000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a failed check as ApiException, which routes it to the
                    // status code switch.
                    task.getResult(ApiException.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            }, 10020);
                        } else findLocation();
                    } else {
                        findLocation();
                    }
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(getActivity(), 10021);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Toast.makeText(getActivity(), R.string.t_gps_unavailable, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 201) {
        	if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	    startCropImageActivity(mCropImageUri, mCropRequestCode);
        	    mCropImageUri = null;
        	} else {
				Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        	}
        } else if (requestCode == 21) {
        	if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	    startCropImageActivityForSplash(mCropImageUri, mCropRequestCode);
        	    mCropImageUri = null;
        	} else {
				Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        	}            
        } else if (requestCode == 10001) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveVarStates(); else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10015) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) restoreVarStates(); else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10002) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveClockStates(); else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10016) {
        	if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) restoreClockStates(); else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();        	
        } else if (requestCode == 10011) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (isLicenced) {
	        		Intent intent = new Intent(getActivity(), DropboxBrowser.class);
	        		intent.putExtra("REQUEST_CODE", 24);
	        		startActivityForResult(intent, 24);
        		} else Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
        	} else {
				Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        	}
        } else if (requestCode == 10014)  {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (isLicenced) {
	        		showExportDialogDB();
                } else Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
        	} else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10010) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (isLicenced) {
	        		Intent intent = new Intent(getActivity(), DropboxBrowser.class);
					intent.putExtra("REQUEST_CODE", 7);
					startActivityForResult(intent, 7);
        		} else Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();        		
        	} else {
				Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        	}
        } else if (requestCode == 10012 || requestCode == 10013) {
        	// the Google Drive entries: export, or GoogleDriveBrowser for an import
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (!isLicenced) Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();
        		else if (requestCode == 10012) exportToGoogleDrive();
        		else startActivityForResult(new Intent(getActivity(), GoogleDriveBrowser.class).putExtra("REQUEST_CODE", 600), 600);
        	} else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10009) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (isLicenced) {        			
	        		Intent intent = new Intent(getActivity(), DropboxBrowser.class);
	        		intent.putExtra("REQUEST_CODE", 8);
	        		startActivityForResult(intent, 8);
        		} else Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();        		
        	} else {
				Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        	}
        } else if (requestCode == 10008) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (isLicenced) {        			
	        		showExportDialog();
        		} else Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show();        		
        	} else {
				Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        	}
        } else if (requestCode == 10004) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (isLicenced) {        			
	        		showImportDialog();
        		} else Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show(); 
        	} else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10005) {        	
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		if (isLicenced) {        			
	        		showImportDialog();
        		} else Toast.makeText(context, R.string.t_freeversionlimitsettings, Toast.LENGTH_LONG).show(); 
        	} else Toast.makeText(getActivity(), R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        } else if (requestCode == 10020) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {        		
        		findLocation();
        	}
        } else if (requestCode == 10018)
            startActivityForResult(CropImage.getPickImageChooserIntent(context), 19);
	}

	/**
	 * Crops to the full screen width and 180 dp of height, so 1080 px at density 3 gives 1080 by
	 * 540. The result goes to background.png in the external cache.
	 */
	private void startCropImageActivity(Uri imageUri, int requestCode) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    startActivityForResult(CropImage.activity(imageUri)
				.setFixAspectRatio(true)
				.setAspectRatio(dm.widthPixels, (int)Math.ceil(dm.density * 180))
				.setRequestedSize(dm.widthPixels, (int)Math.ceil(dm.density * 180))
				.setOutputCompressFormat(Bitmap.CompressFormat.PNG)
				.setOutputUri(Uri.fromFile(new File(context.getExternalCacheDir().getPath(), "background.png")))
				.getIntent(getActivity()), requestCode);
	}
	
	/**
	 * Crops to the full screen size, for example 1080 by 1920, into splash.png in the external
	 * cache. The 21 branch of onActivityResult then copies it to the card.
	 */
	private void startCropImageActivityForSplash(Uri imageUri, int requestCode) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    startActivityForResult(CropImage.activity(imageUri)
				.setFixAspectRatio(true)
				.setAspectRatio(dm.widthPixels, dm.heightPixels)
				.setRequestedSize(dm.widthPixels, dm.heightPixels)
				.setOutputCompressFormat(Bitmap.CompressFormat.PNG)
				.setOutputUri(Uri.fromFile(new File(context.getExternalCacheDir().getPath(), "splash.png")))
				.getIntent(getActivity()), requestCode);
	}

    /**
     * Asks for a filename for an SD card export. The default is "domRemote_" plus the profile name
     * in lower case with whitespace as "_", then the date pattern ddMMyyyy_HHmm. The name gets
     * ".json" if missing and lands in the card's domRemote folder. An existing file is overwritten
     * only after confirmation, and exportFile then runs on a new thread.
     */
    public void showExportDialog() {
			final EditText et;
			
			if (SDCard.getSDCardState() != SDCard.SD_CARD_WRITABLE) {
				AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				ab.setMessage(R.string.l_sdcardnotready).show();
			} else {
				final Dialog builder = new Dialog(getActivity());
				builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    builder.setContentView(R.layout.dialog_filename);

			    et = (EditText) builder.findViewById(R.id.dialog_filename_filename);

			    if (lastFilename == null || lastFilename.equals("")) {
			    	String s = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date(System.currentTimeMillis()));
			    	lastFilename = "domRemote_" + Constants.getSelectedProfile(getActivity()).getProfileName().replaceAll("\\s", "_").toLowerCase() + "_" + s;
			    }			    
			    et.setText(lastFilename);

			    ImageButton okbtn = (ImageButton) builder.findViewById(R.id.dialog_filename_ok);
			    ImageButton cancelbtn = (ImageButton) builder.findViewById(R.id.dialog_filename_cancel);

			    okbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A blank name keeps the dialog open and shows a toast.
						if (et.getText() != null && !et.getText().toString().equals("")) {
							String fn = et.getText().toString();
							if (!fn.endsWith(".json"))
								fn += ".json";
							String filename = SDCard.getSDCardPath() + "domRemote";

							if (filename != null && !filename.equals("")) {
								if (!filename.endsWith(File.separator))
									filename += File.separator;
								File f = new File(filename);
								if (!f.exists())
									f.mkdirs();

								if ((new File(filename + fn)).exists()) {
									final String fn2 = filename + fn;
									DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														exportFile(fn2);
													}
												}).start();
											}
										}
									};

									AlertDialog.Builder ab = new AlertDialog.Builder(context);
									ab.setIcon(android.R.drawable.ic_dialog_info);
									ab.setMessage(R.string.l_overwritefile).setPositiveButton(R.string.l_yes, ocl)
											.setNegativeButton(R.string.l_no, ocl).show();
								} else {
									final String fn2 = filename + fn;
									new Thread(new Runnable() {
										@Override
										public void run() {
											exportFile(fn2);
										}
									}).start();
								}
							}

							// The filename dialog closes even while the overwrite question is
							// still open. Declining that question cancels the export.
							builder.dismiss();

						} else {
							Toast.makeText(context, R.string.t_entervalidfilename, Toast.LENGTH_LONG).show();
						}
					}
				  });

			    cancelbtn.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
						builder.dismiss();
			    	}
			    });

			    builder.show();
			}
    }
	
	/**
	 * Lists the .json files directly inside the card's domRemote folder as radio buttons. The
	 * chosen one becomes lastFilename and is imported on a new thread by importFile; without a
	 * selection, OK only shows a toast.
	 */
	public void showImportDialog() {
	        if (SDCard.getSDCardState() != SDCard.SD_CARD_WRITABLE) {
	        	AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				ab.setMessage(R.string.l_sdcardnotready).show();
	        } else {
	        	
	        	String path = SDCard.getSDCardPath() + "domRemote";
	        	if (path == null || path.equals("")) return;
	        	
	        	final Dialog builder = new Dialog(getActivity());
				builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    builder.setContentView(R.layout.import_settings);

			    File dr = new File(path);
			    if (!dr.exists()) dr.mkdirs();
			    File[] filenames = dr.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if (pathname.isFile() && pathname.getName().endsWith(".json")) return true;
						return false;
					}
				});
			    
		        final RadioGroup rg = (RadioGroup) builder.findViewById(R.id.importfile_radioGroup);
	        	RadioGroup.LayoutParams rprms;

	        	for (int i = 0; i < filenames.length; i++) {
	        		RadioButton rb = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.template_radiobutton, null);
	        		rb.setText(filenames[i].getName());
	        		rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
	        		rg.addView(rb, rprms);
	        	}
	        	
			    ImageButton okbtn = (ImageButton) builder.findViewById(R.id.import_settings_ok);
			    ImageButton cancelbtn = (ImageButton) builder.findViewById(R.id.import_settings_cancel);

			    final String fpath = path;
			    
			    okbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    int rgi = rg.getCheckedRadioButtonId();
						if (rgi != -1) {
							RadioButton rb = (RadioButton) builder.findViewById(rgi);
							lastFilename = rb.getText().toString();
							builder.dismiss();
							
							String filename = fpath + lastFilename;
							// Adds the separator when the path lacks it. fpath ends in
							// "domRemote", so the name is always joined as domRemote/name.
							if (!fpath.endsWith(File.separator)) filename = fpath + File.separator + lastFilename;
														
							if (filename != null) {
								final String fn = filename;
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										importFile(fn);
									}
								}).start();
								wasimport = true;
							}
							
						} else Toast.makeText(context, R.string.t_pleaseselectfiletoimport, Toast.LENGTH_LONG).show();
					}
			    });
			    
			    cancelbtn.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
						builder.dismiss();
			    	}
			    });

			    builder.show();
			}	
    }
	
	/**
	 * Asks for the name of a Dropbox export; without a Dropbox client it only shows a toast. The
	 * default name uses the yyyyMMdd_HHmm pattern, and ".json" is appended if missing. The final
	 * name is kept in lastFilename before exportFileDB runs on a new thread.
	 */
	public void showExportDialogDB() {
			if (mDBApi == null) {
				Toast.makeText(context, R.string.t_dropbox_acc_invalid, Toast.LENGTH_LONG).show();
				return;
			}
		
			final EditText et;

			final Dialog builder = new Dialog(getActivity());
			builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    builder.setContentView(R.layout.dialog_filename);

		    et = (EditText) builder.findViewById(R.id.dialog_filename_filename);

		    if (lastFilename == null || lastFilename.equals("")) {
		    	String s = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date(System.currentTimeMillis()));
		    	lastFilename = "domRemote_" + s;
		    }			    
		    et.setText(lastFilename);

		    ImageButton okbtn = (ImageButton) builder.findViewById(R.id.dialog_filename_ok);
		    ImageButton cancelbtn = (ImageButton) builder.findViewById(R.id.dialog_filename_cancel);
	
		    okbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (et.getText() != null && !et.getText().toString().equals("")) {
						String fn = et.getText().toString();
						if (!fn.endsWith(".json")) {
							fn += ".json";                      
						}
						
                        lastFilename = fn;
						final String fn2 = fn;
						new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                exportFileDB(fn2);
                            }
                        }).start();
						
						builder.dismiss();
						
					} else {
						Toast.makeText(context, R.string.t_entervalidfilename, Toast.LENGTH_LONG).show();
					}
				}
			  });
		    
		    cancelbtn.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
					builder.dismiss();
		    	}
		    });

		    builder.show();
    }


    /**
     * The Drive counterpart of showExportDialogDB. It has no client check, because its callers
     * create driveServiceHelper first.
     */
    private void showExportGDriveDialog() {

        final EditText et;
        final Dialog builder = new Dialog(getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(R.layout.dialog_filename);

        et = (EditText) builder.findViewById(R.id.dialog_filename_filename);

        if (lastFilename == null || lastFilename.equals("")) {
            String s = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date(System.currentTimeMillis()));
            lastFilename = "domRemote_" + s;
        }
        et.setText(lastFilename);

        ImageButton okbtn = (ImageButton) builder.findViewById(R.id.dialog_filename_ok);
        ImageButton cancelbtn = (ImageButton) builder.findViewById(R.id.dialog_filename_cancel);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et.getText() != null && !et.getText().toString().equals("")) {
                    String fn = et.getText().toString();
                    if (!fn.endsWith(".json")) {
                        fn += ".json";
                    }

                    lastFilename = fn;
                    final String fn2 = fn;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            exportFileGDrive(fn2);
                        }
                    }).start();

                    builder.dismiss();

                } else {
                    Toast.makeText(context, R.string.t_entervalidfilename, Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Reads the account from the sign-in result. A failure is logged and the Drive toast is shown.
     */
    private void handleSignInResult(Intent data, final int requestCode) {
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                Log.d("domRemote", "Signed in as " + googleSignInAccount.getEmail());
                // Only a sign-in started from export goes on to build the Drive helper and show
                // the filename dialog.
                switch (requestCode) {
                    case REQUEST_CODE_SIGN_IN_WITH_EXPORT:
                        driveServiceHelper =
                                new GoogleDriveServiceHelper(GoogleDriveServiceHelper.
                                        getGoogleDriveService(getActivity().getApplicationContext(),
                                                googleSignInAccount,
                                                "domRemote client"));
                        showExportGDriveDialog();
                        break;
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("domRemote", "Unable to sign in.", e);
                Toast.makeText(getActivity(), R.string.m_unable_to_use_google_drive, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Reuses the last signed-in account to build the Drive helper and ask for a filename. Without
     * one it signs in with the export code, and handleSignInResult continues the same way.
     */
    private void exportToGoogleDrive() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (googleAccount == null) {
            signIn(REQUEST_CODE_SIGN_IN_WITH_EXPORT);
        } else {
            driveServiceHelper =
                    new GoogleDriveServiceHelper(GoogleDriveServiceHelper.
                            getGoogleDriveService(getActivity(),
                                    googleAccount,
                                    "domRemote client"));
            showExportGDriveDialog();
        }
    }

    /**
     * The client is kept in mGoogleSignInClient, and the result comes back to onActivityResult
     * under requestCode.
     */
    private void signIn(int requestCode) {
        mGoogleSignInClient = buildGoogleSignInClient();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), requestCode);
    }

    /**
     * Requests the Drive file scope and the email address. The switch-account path also uses a
     * client built here to revoke access.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(getActivity().getApplicationContext(), signInOptions);
    }

    /**
     * The three exportFile methods differ only in the request code. It routes
     * ExportProfileChooser's result to the SD card copy (2002), the Drive upload (2001) or the
     * Dropbox upload (2000). For the SD card, FILENAME is the full target path.
     */
    public void exportFile(String fn) {
		Intent intent = new Intent(getActivity(), ExportProfileChooser.class);
		intent.putExtra("FILENAME", fn);
		startActivityForResult(intent, 2002);
	}

	private void exportFileGDrive(String fn) {
        Intent intent = new Intent(getActivity(), ExportProfileChooser.class);
        intent.putExtra("FILENAME", fn);
        startActivityForResult(intent, 2001);
	}

	public void exportFileDB(String fn) {
        Intent intent = new Intent(getActivity(), ExportProfileChooser.class);
        intent.putExtra("FILENAME", fn);
        startActivityForResult(intent, 2000);
	}
	
	/**
	 * Runs on a worker thread. The progress dialog is shown and hidden through dataHandler, and
	 * any failure is only logged.
	 */
	public void importFile(String fn) {
		try {
			dataHandler.post(showProgressDialogImpex);

			File f = new File(fn);
			FileInputStream fis = new FileInputStream(f);
			SettingsProvider.importApplicationConfiguration(getActivity(), fis);
		} catch (Exception e) {
			Log.w("domRemote", e);
		} finally {
			dataHandler.post(hideProgressDialog);
		}		
	}
	
	/**
	 * Downloads the Dropbox file into a temporary .json in the cache folder, reporting progress
	 * against the size from the file metadata. It then imports the file on another thread and
	 * deletes it. Dropbox errors show the Dropbox dialog.
	 */
	public void importFileDB(String fn) {
        dataHandler.post(showProgressDialogDL);

        try {        	
			DbxDownloader<FileMetadata> dbxd = mDBApi.files().download(fn);
			File tmpfile = File.createTempFile("download", ".json", getActivity().getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmpfile);

			ProgressOutputStream pos = new ProgressOutputStream(fos, new ProgressOutputStream.Listener() {
				@Override
				public void progress(long len, long total) {
					android.os.Message msg = new android.os.Message();
					msg.what = 50000;
					// Percentage of the metadata size written so far, so 512 of 2048 bytes gives
					// 25.
					int percent = msg.arg1 = (int) ((len / (float) total) * 100);
					setProgress.sendMessage(msg);
					Log.d("domRemote", "Progress: " + percent + "%");
				}
			}, dbxd.getResult().getSize());			

			// download writes the whole body through pos and blocks this thread, so progress
			// messages arrive while it runs.
			dbxd.download(pos);
			
			new Thread(new Runnable() {
				public void run() {
					try {
						SettingsProvider.importApplicationConfiguration(getActivity(), new FileInputStream(tmpfile));
						tmpfile.delete();
					} catch (IOException e) { }
				}
			}).start();
		} catch (DbxException e) {
			dataHandler.post(dberror);
		} catch (UnsupportedEncodingException e) {
            Log.e("domRemote", "utf-8 error", e);
		} catch (Exception e) {
            Log.w("domRemote", e);
		} finally {
			dataHandler.post(hideProgressDialog);
        }
	}

	/**
	 * Without a signed-in account it returns without a message. Otherwise it downloads the file
	 * into a temporary cache file, using size from the browser as the progress total. After a
	 * successful download, it imports and deletes the file on a new thread.
	 */
	public void importFileGDrive(String fn, long size) {

        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (googleAccount == null) {
            return;
        }

        try {
            driveServiceHelper =
                    new GoogleDriveServiceHelper(GoogleDriveServiceHelper.
                            getGoogleDriveService(getActivity(),
                                    googleAccount,
                                    "domRemote client"));

            dataHandler.post(showProgressDialogDL);

            File tmpfile = File.createTempFile("download", ".json", getActivity().getCacheDir());
            FileOutputStream fos = new FileOutputStream(tmpfile);

            ProgressOutputStream pos = new ProgressOutputStream(fos, new ProgressOutputStream.Listener() {
                @Override
                public void progress(long len, long total) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 50000;
                    int percent = msg.arg1 = (int) ((len / (float) total) * 100);
                    setProgress.sendMessage(msg);
                    Log.d("domRemote", "Progress: " + percent + "%");
                }
            }, size);


            // The success listener hides the dialog before the import thread starts; a failure
            // hides it and shows the download toast.
            driveServiceHelper.downloadFile(pos, fn)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            dataHandler.post(hideProgressDialog);
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        SettingsProvider.importApplicationConfiguration(getActivity(), new FileInputStream(tmpfile));
                                        tmpfile.delete();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }).start();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            dataHandler.post(hideProgressDialog);
                            Log.e("domRemote", e.getMessage(), e);
                            Toast.makeText(getActivity(),
                                    R.string.m_googledrive_failed_download_file,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Exception e) {
            Log.e("domRemote", e.getMessage(), e);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDBApi != null) {
			try {
				Toast.makeText(context, R.string.t_dropbox_acc_ok, Toast.LENGTH_LONG);
			} catch (IllegalStateException e) {
                Log.d("domRemote", "Dropbox error authenticating", e);
			}
		}
	}
		
	/**
	 * Removing the requester before unbinding stops event callbacks into this fragment. conn comes
	 * from onStart, so each stop pairs with the last start.
	 */
	@Override
	public void onStop() {
		if (service != null) {
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
		
		getActivity().unbindService(conn);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		// Binding with BIND_AUTO_CREATE creates the service if needed. service is set only later,
		// in onServiceConnected.
		conn = new NetworkServiceConnection();
		Intent i = new Intent(getActivity(), NetworkService.class);
		getActivity().bindService(i,conn, Context.BIND_AUTO_CREATE);
		super.onStart();
		// Fetching the client here picks up a Dropbox link completed while this screen was in the
		// background.
		mDBApi = DropboxClientFactory.getClient(getActivity());
	}
	
}

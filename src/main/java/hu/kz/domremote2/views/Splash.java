/*
 * Startup screen that applies the saved language, shows an optional custom splash image, then
 * starts and binds NetworkService. Once the service is bound, and on Android 6.0 and later once
 * three permissions are granted, an InitializeThread migrates old settings once, selects a profile
 * and tries to connect through the service. Then it either finishes the activity or loads devices
 * and weather and opens Main. The worker never touches UI directly: it posts Runnables to
 * splashHander and polls the passOk/passCancel flags that the dialogs set. Back or a cancelled
 * dialog sets the worker's terminated flag, which ends startup with finish().
 */
package hu.kz.domremote2.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.dialogs.SelectProfile;
import hu.kz.domremote2.dialogs.SelectProfile.ProfileActivateListener;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.weather.OpenWeatherClient;

import java.util.List;
import java.util.Locale;

public class Splash extends Activity {
	/**
	 * Handshake between the worker and the dialogs: the worker clears both flags, posts a dialog,
	 * and waits until a button or cancel sets one of them.
	 */
	private boolean passCancel = false, passOk = false; 
	/**
	 * Created during construction on the main thread, so it is bound to the main looper and every
	 * Runnable posted from the worker runs on the UI thread.
	 */
	public Handler splashHander = new Handler();
    /**
     * Replaces the base context with one configured for the saved language before any resource is
     * loaded, so layouts, toasts and dialogs of this activity all use that locale; it also fills
     * the sp field this early.
     */
    protected void attachBaseContext(Context newBase) {
	    sp = SettingsProvider.getInstance(newBase);
	    Locale locale = new Locale(sp.getLanguage()); 
	    Locale.setDefault(locale);
	    Configuration config = newBase.getResources().getConfiguration();
	    config.setLocale(locale);
	    Context context = newBase.createConfigurationContext(config );
	    super.attachBaseContext(context);
    }
		
	public Runnable showConnerrorMsg = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(Splash.this, R.string.t_unabletoconnect, Toast.LENGTH_LONG).show();
		}
	};
	public Runnable showAutherrorMsg = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(Splash.this, R.string.t_authfailed, Toast.LENGTH_LONG).show();
		}
	};

	public Runnable showExclusiveerrorMsg = new Runnable() {
		
		@Override
		public void run() {
    		Toast.makeText(Splash.this, R.string.t_exclusivemode, Toast.LENGTH_LONG).show();
		}
	};

	public Runnable showNonetworkerrorMsg = new Runnable() {
		
		@Override
		public void run() {
    		Toast.makeText(Splash.this, R.string.t_nonetwork, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Posted from the worker thread, which polls passOk/passCancel; every button path must set one
	 * of them or the worker loops forever, and a dialog cancelled by Back or a touch outside it
	 * counts as Cancel.
	 */
	public Runnable passDialogRunnable = new Runnable() {
		
		@Override
		public void run() {
			final EditText input = new EditText(Splash.this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
            new AlertDialog.Builder(Splash.this)
            .setTitle(R.string.l_authenticate)
            .setMessage(R.string.l_enterdistributorpassword)
            .setView(input)
            .setPositiveButton("Ok", new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// An empty entry still sets passOk, so the worker stops waiting, but the
                	// password field is not updated here.
                	if (input.getText() == null || input.getText().toString() == null || input.getText().toString().equals("")) {
                		Toast.makeText(Splash.this, R.string.m_password_empty,Toast.LENGTH_LONG).show();
                		passOk = true;
                		return;
                	}
                    passOk = true;
                    password = input.getText().toString();
                 
                    
                }
            }).setNegativeButton(R.string.m_cancel, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	passCancel = true;
                	dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	passCancel = true;
                }
            }).show();
		}
	};

	/**
	 * Posted when no profile could be chosen automatically; choosing a profile selects it and sets
	 * passOk, while cancelling sets passCancel, which the worker turns into termination.
	 */
	public Runnable profileDialogRunnable = new Runnable() {
		
		public void run() {
			SelectProfile dlg = new SelectProfile(Splash.this, false, new ProfileActivateListener() {
				
				public void activateProfile(Profile p) {
					passOk = true;
					
					Constants.setSelectedProfile(Splash.this, p);
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					passCancel = true;
				}
			});
			dlg.show();
		}
	};
	
	
	private SettingsProvider sp;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The resource boolean chooses a fixed orientation, so the splash never rotates.
        if (this.getResources().getBoolean(R.bool.portrait))
       	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       	else
       		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        ImageView im = (ImageView) this.findViewById(R.id.splash_picture);
    	
        // A missing or empty path, a missing image view, a decode that returns null or an
        // exception all leave the layout's default picture in place.
        final String splashUri = PreferenceManager.getDefaultSharedPreferences(this).getString("splashUri", null);
    	if (!TextUtils.isEmpty(splashUri) && im != null) { 
    		try {
    			Drawable bmp = BitmapDrawable.createFromPath(splashUri);
    			if (bmp != null)
    				im.setImageDrawable(bmp);
    		} catch (Exception e) {
    		}
    		
    	}
    	Constants.isValidApplication(getApplicationContext());
        
    }

    /**
     * Handles only request code 10017, which onServiceConnected uses; the worker starts only when
     * all three permissions come back granted, and an empty result array (an interrupted request)
     * is treated as a denial and finishes the activity.
     */
    @SuppressLint("NewApi")
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
    	if (requestCode == 10017) {
        	if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
        		it = new InitializeThread();
       			it.start();
        	} else {
        		Toast.makeText(this, R.string.t_permissionnotgranted, Toast.LENGTH_LONG).show();
        		finish();
        	}
    	}
    }
    
    
	/**
	 * The flag makes the worker leave its wait and connect loops and finish instead of opening
	 * Main; the worker and onStop also unbind, so an exception from unbinding twice is swallowed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (it != null)
			it.setTerminated(true);
		try {
			unbindService(conn);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The service is started as well as bound so that it keeps running after this activity
	 * unbinds; a fresh connection object is created on every start.
	 */
	@Override
	protected void onStart() {
		conn = new NetworkServiceConnection();
        Intent intent = new Intent(this, NetworkService.class);
        startService(intent);
		bindService(intent, conn, BIND_AUTO_CREATE);

		super.onStart();
	}
	/**
	 * The notification callback is removed while the binder is still usable, and only then is the
	 * service unbound.
	 */
	@Override
	protected void onStop() {
		if (service != null) {
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
			}
		}
		try {
			unbindService(conn);
		} catch (Exception e) {
		}
		super.onStop();
	}
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	/**
	 * Written by the password dialog on the UI thread and read by the worker once passOk is set.
	 */
	private String password;
	
	private class InitializeThread extends Thread {
		private boolean terminated = false;
		public boolean isTerminated() {
			return terminated;
		}

		public void setTerminated(boolean terminated) {
			this.terminated = terminated;
		}

		@Override
		public void run() {
			try {
				// One-time migration guarded by the "updated" flag: copies MODULES, DEVICES and
				// STATIONS from the default preferences into the "default" file, moves settings to
				// the default profile, then sets the flag and blanks the old keys so it never runs
				// again.
				if (!PreferenceManager.getDefaultSharedPreferences(Splash.this).getBoolean("updated", false)) {
					SharedPreferences.Editor editor = getSharedPreferences("default", 0).edit();
					
					editor.putString("MODULES", PreferenceManager.getDefaultSharedPreferences(Splash.this).getString("MODULES", ""));
					editor.putString("DEVICES", PreferenceManager.getDefaultSharedPreferences(Splash.this).getString("DEVICES", ""));
					editor.putString("STATIONS", PreferenceManager.getDefaultSharedPreferences(Splash.this).getString("STATIONS", ""));
					editor.commit();
					
					SettingsProvider.moveSettingsToDefaultProfile(Splash.this);
					PreferenceManager.getDefaultSharedPreferences(Splash.this).edit().putBoolean("updated", true).putString("MODULES", "").putString("DEVICES", "").putString("STATIONS", "").apply();
				}
				final SettingsProvider sp = SettingsProvider.getInstance(Splash.this);
				boolean ok = false;
				String lastProfileId =PreferenceManager.getDefaultSharedPreferences(Splash.this).getString("LAST_PROFILE", null); 
				List<Profile> profiles = Constants.getProfiles(Splash.this);
	
				// With several profiles the order is: a Wi-Fi SSID match, then the last used
				// profile id, then the selection dialog; one profile is taken directly, and none
				// creates, saves and selects a "default" profile.
				if (profiles.size() > 1) {
					if (((ConnectivityManager)Splash.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
						WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	
						// For example a reported SSID of "\"Home\"" becomes Home, which can then
						// equal a profile's auto-select network name.
						String ssid = info.getSSID().replaceAll("\"", ""); //SSID might be enclosed in quotes
						if (ssid != null) {
							for (Profile profile : profiles) {
								if (ssid.equals(profile.getAutoSelectWifiNetworkName())) {
									ok = true;
									Constants.setSelectedProfile(Splash.this, profile);
									break;
								}
							}
						}
					}
					if (!ok && !TextUtils.isEmpty(lastProfileId)) {
						for (Profile profile : profiles) {
								if (profile.getProfileId().equals(lastProfileId)) {
									ok = true;
									Constants.setSelectedProfile(Splash.this, profile);
									break;
								}
							}
					}
					if (!ok) {
						passCancel = false;
						passOk = false;
						splashHander.post(profileDialogRunnable);
						// Blocks this worker, not the UI, checking every 100 ms until the dialog
						// sets a flag.
						while (!passCancel && !passOk) {
							Thread.sleep(100);
						}
						if (passCancel) terminated = true;
					}
				} else if (profiles.size() == 1) 
					Constants.setSelectedProfile(Splash.this, profiles.get(0));
				else {
					Profile def = new Profile();
					def.setProfileId("default");
					def.setProfileName("Default");
					profiles.add(def);
					Constants.saveProfiles(Splash.this, profiles);
					Constants.setSelectedProfile(Splash.this, def);
				}
				
				// Settings and codepage are refreshed only after a profile is selected, so the
				// connection below uses that profile's settings.
				if (!terminated) {
					Constants.lastTimeData = "";
					
		    		SettingsProvider.getInstance(Splash.this).refreshSettings();
			    	Constants.updateCodepage(SettingsProvider.getInstance(Splash.this).getLanguage(), SettingsProvider.getInstance(Splash.this).getBoolData("use_wss", false));
				}
	        	// Normally the loop makes exactly one connect attempt, because ok is cleared after
	        	// it; only a failure with reason 4 followed by the password dialog loops again.
	        	// Trace: attempt fails with reason 4, the user enters a password, it is stored
	        	// with setTempPass, ok is reset and the loop retries; if the user cancels instead,
	        	// terminated ends the loop. Other reasons show their toast and stop.
	        	ok = true;
	        	while (!terminated && !service.isLoggedIn() && ok) {
	        		if (ok) {
						if (!(ok = service.connect(true))) {
		        			if (Constants.reason == 4) {
		        				if (!terminated) {
			        				splashHander.post(showAutherrorMsg);
			        				passCancel = false;
			        				passOk = false;
			        				splashHander.post(passDialogRunnable);
			        				while (!passCancel && !passOk) {
			        					Thread.sleep(100);
			        				}
			        				if (passOk)
			        					sp.setTempPass(password);
			        				if (passCancel)
			        					terminated = true;
			        				// retry the connection with the new password
			        				ok = true;
			        				continue;
		        				}
		        			} else if (Constants.reason == 5) {
		        				if (!terminated)
		        					splashHander.post(showExclusiveerrorMsg);
		        			} else if (Constants.reason == 6) {
		        				if (!terminated)
		        					splashHander.post(showNonetworkerrorMsg);
		        			} else if (!terminated){
		        				splashHander.post(showConnerrorMsg);
		        			}
		        		}
		        		ok = false;
	        		}  else {
	        			Log.d("domRemote", "nomorecycle: passcancel");
	        		}
	        	}
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
        	Log.d("domRemote", "profile selected");
        	
        	try {
				unbindService(conn);
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
        	
    		// Devices and weather are loaded on this worker thread, before Main is started, so
    		// Main is only opened once both calls have returned.
    		if (terminated || Constants.getSelectedProfile(Splash.this) == null)
    			finish();
    		else {
    			Constants.loadDevices(Splash.this);
    			Log.d("domRemote", "devices loaded");
    			OpenWeatherClient.obtainCurrentWeather(Splash.this);
    			Log.d("domRemote", "weather loaded");
    			Splash.this.startActivity(new Intent(Splash.this, Main.class));
    			Log.d("domRemote", "main activity started");
    			Splash.this.finish();
    		}
		}
	}

	private long lastreceived = 0;

	private IServiceMethods service = null;

	private NetworkServiceConnection conn = null;

	private InitializeThread it = null;
	
	/**
	 * Registered with the service while bound; all three callbacks ignore their events during the
	 * splash.
	 */
	private IClientNotification notification = new IClientNotification.Stub() {
		
		@Override
		public void notifyEventWarning(int eventId, String errorMessage) throws RemoteException {
			
		}
		
		@Override
		public void notifyEvent(int eventId) throws RemoteException {
			
		}
		
		@Override
		public void notifyDeviceChanged(String deviceName) throws RemoteException {
			
		}
	};
	
	/**
	 * Each bind creates a new connection, so this can run once per onStart; the worker is only
	 * started the first time.
	 */
	@SuppressLint("NewApi")
	class NetworkServiceConnection implements ServiceConnection {

		@Override 
		public void onServiceConnected(ComponentName name, IBinder binder) { 
			service = IServiceMethods.Stub.asInterface(binder); 
			try {
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) {
				
			}
			// After a stop and start the worker of the first start is still running; it goes on
			// with this binding, and no second one starts.
			if (it != null && it.isAlive())
				return;
			// Before Android 6.0 permissions are granted at install, so the worker starts at once;
			// otherwise missing permissions are requested and onRequestPermissionsResult starts
			// it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Splash.this.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED || Splash.this.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED || Splash.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10017);
				} else {
		    		it = new InitializeThread();
		    		it.start();
				}
			} else {
	    		it = new InitializeThread();
	    		it.start();
			}
		} 

		/**
		 * Only clears the reference; the worker reads service without re-binding.
		 */
		public void onServiceDisconnected(ComponentName name) { 
			service = null; 
		}  
	};
}

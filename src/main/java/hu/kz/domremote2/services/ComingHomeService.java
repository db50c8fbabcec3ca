/*
 * Runs a foreground service that follows the device location and acts when the device comes within
 * a set distance of the home point saved for a profile. At that point it sends a command to the
 * profile's trigger device through the network service and stops tracking. A START_COMING_HOME
 * intent builds the notification, enters the foreground and calls startGPS, which loads the
 * profile settings and registers a fused location callback. Each fix goes to
 * processLocationUpdate, which updates the notification, switches between a coarse and a fine
 * request around 1500 m and handles arrival. A STOP_COMING_HOME intent or onDestroy tears down the
 * same state: location updates, the heartbeat handler and the wake lock.
 */
package hu.kz.domremote2.services;

import android.Manifest.permission;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.views.StopComingHomeDialog;

import java.text.DecimalFormat;

/**
 * This class implements the background service for monitoring the location of the user and sending a command to the trigger device when he/she is near to his/her home!
 * 
 */
public class ComingHomeService extends Service {
	/**
	 * Together with locationClient, this is non-null only while tracking. isComingHomeRunning
	 * tests the pair, and the teardown paths check both before removing updates and then clear
	 * both.
	 */
	private LocationCallback locationCallback = null;
	private FusedLocationProviderClient locationClient = null;
	private PowerManager.WakeLock wakeLock = null;
	private Profile selectedProfile = null;
	/**
	 * Built once in onCreate and sent by the heartbeat every 10 seconds while tracking.
	 */
	private PendingIntent wakeupIntent = null;
	private Notification notification = null;
	private NotificationCompat.Builder builder = null;
	/**
	 * True while the fine, high-accuracy request is registered. processLocationUpdate flips it
	 * only when the distance crosses 1500 m, so each crossing re-registers the request once.
	 */
	private boolean nearHome = false;
	private PowerManager powerManager = null;
	private String profileId = null;
	/**
	 * Non-null only while tracking runs; the heartbeat reschedules itself only while this is set.
	 */
	private Handler handler = null;
	/**
	 * Network service binder; it is set once the bind started on arrival connects.
	 */
	private IServiceMethods service = null;
	private NetworkServiceConnection conn = null;
	/**
	 * Trigger device prefix from the comingHomeTriggerDevice preference. When it is empty, nothing
	 * is sent on arrival.
	 */
	private String device = null;
	/**
	 * Home coordinates loaded from the profile's preferences. A value of 0 in either one makes
	 * startGPS skip tracking.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private final IComingHomeMethods.Stub serviceBinder = new IComingHomeMethods.Stub() {

		@Override
		public boolean isComingHomeRunning() {
			return (locationClient != null && locationCallback != null);
		}
		
	};
	/**
	 * Keeps one decimal digit, so 1.2345 km is shown as "1.2".
	 */
	private DecimalFormat format = new DecimalFormat("###0.0");	
	
	@Override
	public IBinder onBind (Intent intent) {
		return serviceBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d ("domRemote", "ComingHomeService created!");

		// Broadcasts an intent with this action each time the heartbeat sends it.
		wakeupIntent = PendingIntent.getBroadcast(getBaseContext(), 0,
				new Intent("com.android.internal.location.ALARM_WAKEUP"), 0);

		powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
		// A partial wake lock is created here but acquired only in startGPS, once location
		// permission is confirmed.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "domRemote:ComingHomeService");
	}
	
	/**
	 * Called from the location callback with the arrival radius in metres read by startGPS. The
	 * distance to the saved home point drives the notification text, the request mode and arrival.
	 * For example, a fix 1200 m away with nearHome false switches to the one-second high-accuracy
	 * request. A later fix 40 m away with a 50 m radius then triggers arrival.
	 */
	private void processLocationUpdate (Location loc, final float distanceToHome) {
		float[] results = new float[1];
		Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), latitude, longitude, results);
		Log.d("domRemote", "Distance to dest: " + (int)results[0] + " m");
		String dist, unit; 
		// Distances over 1000 m are shown in km, so 2345 m becomes "2.3 km"; 1000 m or less stays
		// in metres.
		if (results[0] > 1000) {
			dist = format.format(results[0] / 1000.0f);
			unit = "km";
		} else {
			dist = format.format(results[0]);
			unit = "m";
		}
		builder.setContentText(getString(R.string.l_cominghomedistance, selectedProfile.getProfileName(), dist, unit));
		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the foreground notification's id 2, so this replaces that notification's text
		// instead of posting a second one.
		mNotificationManager.notify(2, builder.build());
		// Each branch fires only on a crossing, so the request is not rebuilt on every fix. From
		// 1500 m outward the service returns to the coarse 60 s / 100 m request used at start.
		// Inside 1500 m it asks for high accuracy every second with a 5 m minimum displacement.
		if (results[0] >= 1500 && nearHome) {
			locationClient.removeLocationUpdates(locationCallback);
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setInterval(60000);
			locationRequest.setFastestInterval(5000);
			locationRequest.setSmallestDisplacement(100);
			locationRequest.setExpirationDuration(Long.MAX_VALUE);
			locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
			nearHome = false;
		} else if (results[0] < 1500 && !nearHome) {
			locationClient.removeLocationUpdates(locationCallback);
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(1000);
			locationRequest.setFastestInterval(500);
			locationRequest.setSmallestDisplacement(5);
			locationRequest.setExpirationDuration(Long.MAX_VALUE);
			locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
			nearHome = true;
		}
		// Arrival happens when the distance drops below the radius. The network service is started
		// and then bound. The command itself is sent later from NetworkServiceConnection, after
		// the tracking state below has been cleared.
		if (results[0] < distanceToHome) {
			Log.d("domRemote", "Arrived position, executing commands, and exiting!");
			if (!TextUtils.isEmpty(device)) {
				Log.d("domRemote", "Starting network service...");
				conn = new NetworkServiceConnection();
				Intent intent = new Intent(this, NetworkService.class);
				startService(intent);
				Log.d("domRemote", "Binding network service!");
				bindService(intent, conn, BIND_AUTO_CREATE);
			}
			if (locationClient != null && locationCallback != null) {
				locationClient.removeLocationUpdates(locationCallback);
			}
			// Clearing both makes isComingHomeRunning report false.
			locationClient = null;
			locationCallback = null;
			stopForeground(true);
			sendBroadcast (new Intent("hu.kz.domremote.services.STOP_COMING_HOME")); 
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				Log.d("domRemote", "Wakelock released");
			}
			// With handler null, the heartbeat runs once more and then stops rescheduling itself.
			handler = null;
		}
	}
	
	/**
	 * Loads the selected profile's home point, trigger device and arrival radius. If both
	 * coordinates are set and fine location permission is granted (always assumed below API 23),
	 * it acquires the wake lock and starts coarse location updates and the heartbeat. Any wake
	 * lock still held from an earlier run is released first, so two acquires are not stacked.
	 */
	private void startGPS() {
		selectedProfile = Constants.findProfile(this, profileId);
		nearHome = false;
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (selectedProfile == null) {
			return;
		}
		SharedPreferences sp = getSharedPreferences(selectedProfile.getProfileId(), Context.MODE_PRIVATE);
		latitude = sp.getFloat("ch_latitude", 0);
		longitude = sp.getFloat("ch_longitude", 0);
		device = sp.getString("comingHomeTriggerDevice", "");
		Log.d("domRemote", "Trigger device: " + device);
		// Defaults to 50 m when the preference is absent. Text that does not parse leaves the
		// radius at 0.
		float distanceToHome = 0;
		try {
			distanceToHome = Float.parseFloat(sp.getString("distanceToHome", "50.0"));
		} catch (Exception e) {}
		// A coordinate of exactly 0 counts as unset, so tracking does not start.
		if (latitude != 0 && longitude != 0) {
			// Copied into a final local so the anonymous callback can capture it.
			final float distance = distanceToHome;
	        locationCallback = new LocationCallback() {
	            @Override
	            public void onLocationResult(LocationResult locationResult) {
	                if (locationResult == null) {
	                    return;
	                }
	                // Only the newest fix in a result batch is processed.
	                Location location = locationResult.getLastLocation();
	                if (location != null) {
	                    processLocationUpdate(location, distance);
	                }
	            }
	        };
	        boolean locationEnabled = true;
	        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
	        	(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)) {
	        	locationEnabled = true;
	        } else {
	        	locationEnabled = false;
	        }
			if (locationEnabled) {
	        	// A Handler created here posts to this thread's looper, on which the heartbeat
	        	// then runs.
	        	handler = new Handler();
	        	wakeLock.acquire();
	        	Log.d("domRemote", "Wakelock acquired");
	    		locationClient = LocationServices.getFusedLocationProviderClient(this);
	    		LocationRequest locationRequest = LocationRequest.create();
	    		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	    		locationRequest.setInterval(60000);
	    		locationRequest.setFastestInterval(5000);
	    		locationRequest.setSmallestDisplacement(100);
	    		locationRequest.setExpirationDuration(Long.MAX_VALUE);
	    		locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
	    		// Announces the start to other components. The arrival and stop paths broadcast
	    		// STOP_COMING_HOME instead.
	    		sendBroadcast (new Intent("hu.kz.domremote.services.START_COMING_HOME")); 
	        	// The first heartbeat runs 10 seconds after tracking starts.
	        	handler.postDelayed(heartbeat, 10000);
			} else {
				// Without permission, the service returns to its stopped state and leaves the
				// foreground.
				handler = null;
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
					Log.d("domRemote", "Wakelock released");
				}
				locationClient = null;
				locationCallback = null;
				sendBroadcast (new Intent("hu.kz.domremote.services.STOP_COMING_HOME")); 
				stopForeground(true);
			}
		}
	}
	
	/**
	 * Notification channels exist only from API 26. Creating a channel whose id already exists is
	 * allowed, so this runs on every start.
	 */
	private void createNotificationChannel() {
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	        NotificationChannel notificationChannel = new NotificationChannel("DOMREMOTE_NOTIFICATION_CHANNEL", "domRemote", NotificationManager.IMPORTANCE_LOW);
	        notificationChannel.setDescription("domRemote Notification Channel");
	        NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
	        notificationManager.createNotificationChannel(notificationChannel);
	    }
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A sticky restart can deliver a null intent; in that case nothing changes.
		if (intent == null) {
			return START_STICKY;
		}
		Log.d ("domRemote", "ComingHomeService called!");
		// The profile id is kept across calls, so a later start without the extra reuses the last
		// one.
		if (!TextUtils.isEmpty(intent.getStringExtra("profileId"))) {
			profileId = intent.getStringExtra("profileId");
		}
		if (profileId != null && "hu.kz.domremote.services.START_COMING_HOME".equals(intent.getAction())) {
			Log.d ("domRemote", "Starting coming home tracking for profile [" + profileId + "]!");
			// A repeated start first drops the running location callback, so only one registration
			// stays active.
			if (locationClient != null && locationCallback != null) {
				locationClient.removeLocationUpdates(locationCallback);
				locationClient = null;
				locationCallback = null;
			}
			createNotificationChannel();
			builder = new NotificationCompat.Builder(this, "DOMREMOTE_NOTIFICATION_CHANNEL");
			builder.setSmallIcon(R.drawable.ico_drivehome);
			builder.setContentTitle(getResources().getString(R.string.t_cominghomerunning));
			builder.setContentText(getString(R.string.l_cominghomewaitgps));
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(true);
			// The notification's stop action opens StopComingHomeDialog.
			PendingIntent stopIntent = PendingIntent.getActivity(this, 0, new Intent(this, StopComingHomeDialog.class), 0);
			builder.addAction(new NotificationCompat.Action(0xFFFFFFFF, getString(R.string.m_stopcominghome), stopIntent));
			notification = builder.build();
			// Id 2 is the same id processLocationUpdate uses to update the text.
			startForeground(2, notification);
			startGPS();
		} else if ("hu.kz.domremote.services.STOP_COMING_HOME".equals(intent.getAction())) {
			Log.d ("domRemote", "Stopping coming home tracking!");
			if (locationClient != null && locationCallback != null) {
				locationClient.removeLocationUpdates(locationCallback);
				locationClient = null;
				locationCallback = null;
			}
			sendBroadcast (new Intent("hu.kz.domremote.services.STOP_COMING_HOME")); 
			stopForeground(true);
			handler = null;
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				Log.d("domRemote", "Wakelock released");
			}
		}
		return START_STICKY;
	}
	
	/**
	 * Every 10 seconds while handler is set, sends the wakeup broadcast if a location client
	 * exists. The finally block reschedules even when the send throws, so only clearing handler
	 * ends the loop.
	 */
	private final Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			try {
				if (locationClient != null && powerManager != null) {
					Log.d ("domRemote", "Poking location service");
					try {
						wakeupIntent.send();
					} catch (SecurityException | PendingIntent.CanceledException e) {
						Log.i("domRemote", "Heartbeat location manager keep-alive failed", e);
					} 
				}
			} finally {
				// 10 secs
				if (handler != null) {
					handler.postDelayed(this, 10000);
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationClient != null && locationCallback != null) {
			locationClient.removeLocationUpdates(locationCallback);
			locationClient = null;
			locationCallback = null;
		}
		handler = null;
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.d("domRemote", "Wakelock released");
		}
		stopForeground(true);
		Log.d ("domRemote", "ComingHomeService destroyed!");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Used on arrival. Once connected, a background thread selects the tracked profile, connects
	 * through the network service and sends two commands built from the device prefix. It beeps if
	 * both commands succeed and shows a toast otherwise. The finally block unbinds whatever the
	 * outcome, and the network work stays off the main thread, where onServiceConnected is called.
	 */
	class NetworkServiceConnection implements ServiceConnection {
		
        @Override
        public void onServiceConnected (ComponentName comp, IBinder binder) {
            Log.d("domRemote", "Service bind success");
            service = IServiceMethods.Stub.asInterface(binder);
        	new Thread(new Runnable() {
        		public void run() {
        			try {
    					Log.d ("domRemote", "Connecting to DETH02/DNET01");
    					Constants.setSelectedProfile(ComingHomeService.this, selectedProfile);
    					if (service.connect(false)) {
    						Log.d("domRemote", "Sending command to device");
    						// The second command is sent only if the first succeeded; any failure
    						// falls through to the toast below.
    						boolean success = service.sendData(device + "%P1\r\n");
    						if (success) {
    							success = service.sendData(device + "%P2\r\n");
    							if (success) {
			           		    	ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 200); 
			           		    	toneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
    							}
    						} 
    						if (!success) {
    	    	            	Constants.showToast(ComingHomeService.this, R.string.t_cominghomecommandfailed);
    						}
    					} else {
    						Constants.showToast(ComingHomeService.this, R.string.t_unabletoconnect);
    					}
        			} catch (Exception e) {
        				Log.e("domRemote", e.getMessage(), e);
        			} finally {
        				unbindService(conn);
        			}
        		}
        	}).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
        	// Clears the binder and the connection if the network service disconnects.
        	service = null;
        	conn = null;
        }
		
	}

}

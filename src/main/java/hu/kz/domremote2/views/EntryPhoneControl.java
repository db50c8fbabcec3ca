/*
 * Shows the camera of one entry-phone device, rings when it is called, opens its door and saves
 * snapshots. onCreate takes the device from the DEVICEID extra or from Constants.deviceToEdit,
 * binds NetworkService and keeps one of three views by camera type: type 0 is a live MJPEG stream,
 * type 1 a single JPEG fetched on each resume, and type 2 an RTSP stream played through a local
 * proxy in a VideoView. Camera state reaches the status icon through messageHandler. Once bound,
 * the service calls back through notification, and PlayRingtone starts a RingToneThread that rings
 * for about a minute and then closes the activity unless onDestroy has already terminated it.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.IRTSPListener;
import hu.kz.domremote2.utils.RTSPConnection;
import hu.kz.domremote2.utils.RTSPError;
import hu.kz.domremote2.utils.RTSPException;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.widgets.MjpegView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class EntryPhoneControl extends Activity {

	/**
	 * Set in onServiceConnected and cleared on disconnect, so it is null until the asynchronous
	 * bind completes; sendData turns the resulting exception into false.
	 */
	private IServiceMethods service = null;
	
    NetworkServiceConnection conn = null;
    
	private Context context;
	private DomintellDevice device;
	private MjpegView mv;
	private ImageView jpgview;
	private VideoView videoView;
	private ImageView status;
	/**
	 * Written by JPGUpdaterThread on a worker thread and read by updateJPG and takePicture for
	 * type 1 cameras.
	 */
	private Bitmap jpg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(getResources().getBoolean(R.bool.portrait)) {
        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        } else {
        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // The mask and the value are the same, so these three flags are switched on and all others
        // are left alone; this lets an incoming call light the screen over the lock screen.
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
        		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
        		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        conn = new NetworkServiceConnection();
	    bindService(new Intent(EntryPhoneControl.this, NetworkService.class), conn, Context.BIND_AUTO_CREATE);

	    Intent intent = getIntent();
	    String deviceId = intent.getStringExtra("DEVICEID");
		
		this.context = this;
		// A missing or empty extra falls back to the device being edited, which may also be null;
		// later code checks for null before using device.
		if(deviceId != null && !deviceId.equals("")) {
			this.device = Constants.deviceIdMap.get(deviceId);
		} else {
			this.device = Constants.deviceToEdit;
		}
		// This must run before setContentView, which comes later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        SettingsProvider sp = SettingsProvider.getInstance(context);
        
        // The locale is applied before the layout is inflated so that its strings use the chosen
        // language.
        Locale locale = new Locale(sp.getLanguage()); 
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		
		setContentView(R.layout.showentryphone);
		TextView tv = (TextView) findViewById(R.id.label);
		if(device != null) {
			tv.setText(device.getLabel());
		} else {
			tv.setText("");
		}

		this.mv = (MjpegView) findViewById(R.id.mjpegview);
		this.jpgview = (ImageView) findViewById(R.id.jpegview);
		this.videoView = (VideoView) findViewById(R.id.videoview);
    	// Hides the views the camera type does not use. With no device or an unknown type, all
    	// three views stay visible, and onPause and onResume then act on the MjpegView.
    	if(device != null && device.getCameraType() == 0) {
    			jpgview.setVisibility(View.GONE);
		    	videoView.setVisibility(View.GONE);
    	} else if(device != null && device.getCameraType() == 1) {
    			mv.setVisibility(View.GONE);
		    	videoView.setVisibility(View.GONE);
    	} else if(device != null && device.getCameraType() == 2) {
    			mv.setVisibility(View.GONE);
    			jpgview.setVisibility(View.GONE);
    	}

		
		this.status = (ImageView) findViewById(R.id.showentryphone_constatus);
		ImageButton opendoor = (ImageButton) findViewById(R.id.showentryphone_opendoor);
		opendoor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes a local copy because RingToneThread may null the field at any time; it
				// locks the same object that the thread locks when it stops the ringtone.
				Ringtone r = ringtone;
				if(r != null) {
					synchronized (r) {
						if(r.isPlaying()) {
							r.stop();
						}
					}
				}
				Log.d("domRemote","opendoor ringtone null!");
				// With the field cleared, a running RingToneThread leaves its loop on its next
				// check and, because it was not terminated, finishes the activity.
				ringtone = null;
				openDoor();
			}
			
		});
		ImageButton takepic = (ImageButton) findViewById(R.id.showentryphone_takepic);
		takepic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});


		// MjpegView reports its state to messageHandler using the codes handled there.
		if(device != null && device.getCameraType() == 0) {
			mv.setSource(device.getCameraURL());
			mv.setMessageHandler(messageHandler);
			mv.setDisplayMode(4);
			mv.showFps(false);
		} else if(device != null && device.getCameraType() == 2) {
			try {
				// The connection runs on its own thread, so its listener calls arrive off the UI
				// thread. The ready callback therefore hops to the main looper before it touches
				// the VideoView.
				RTSPConnection c = new RTSPConnection(
						new IRTSPListener() {
							
							@Override
							public void onRtspProxyError(RTSPError error) {
								// Only a proxy timeout or a failed proxy start shows the toast;
								// any other error is ignored here.
								switch(error) {
									case ProxyTimedOut:
									case CouldNotStartProxy:
										messageHandler.post(messageUpdater);
								}
							}
							
							@Override
							public void onRtspProxyReady(String connectUrl) {
									android.os.Handler iHandler = new android.os.Handler(Looper.getMainLooper());
						            iHandler.post(new Runnable() {
						                @Override
						                public void run() {
											videoView.setVideoURI(Uri.parse(connectUrl));
											videoView.setOnPreparedListener(new OnPreparedListener() {
												public void onPrepared(MediaPlayer mediaPlayer) {
													messageHandler.post(connUpdater);
												}
											});
			        						// Returning true marks the error as handled, so
			        						// VideoView shows no dialog of its own and only the
			        						// toast and the disconnected icon appear.
			        						videoView.setOnErrorListener(new OnErrorListener() {
												
												public boolean onError(MediaPlayer mp, int what, int extra) {
													messageHandler.post(messageUpdater);
													return true;
												}
											});
						                }
						            });
							}
						},
						device.getCameraURL());
				Thread th = new Thread(c);
				th.start(); 
			} catch (RTSPException e) {
				// If the connection cannot be built, the VideoView stays empty and the status icon
				// is not changed.
				Log.e("domRemote",e.getMessage(),e);
			}
		}

		// onResume checks the same extra, so a first launch with PLAYSOUND calls PlayRingtone
		// twice; the second call restarts the ringtone and resets the thread's counter.
		if(intent.getBooleanExtra("PLAYSOUND", false)) {
			PlayRingtone();
		}
		
	}
	
	private void openDoor() {
		// The command must have at least three characters, because its first three give the device
		// type used to choose the protocol.
		String opendoorcommand = device != null ? device.getOpenDoorControl() : null;
		if(opendoorcommand == null || "".equals(opendoorcommand)) {
			Toast.makeText(context, R.string.t_noopendoorcontrol, Toast.LENGTH_LONG).show();
			return; 
		}

		String devicetype = opendoorcommand.substring(0,3);
		// memory-like controls take their type from the display type
		if(Pattern.matches("SYS|VAR|PBL|BPL|BRL",devicetype) || devicetype.equals("MEM")) {
			// Maps display types to type names. An unmapped type keeps its prefix: VAR, SYS, MEM
			// and PBL still match the patterns below, but BPL and BRL match neither, so nothing is
			// sent. DIMMER, SHUTTER and TEMP also match neither, and then no command and no toast
			// result.
			int type = device.getDeviceDisplayType();
			
			switch(type) {
				case 1:
					devicetype = "DIMMER";
					break;
				case 4:
					devicetype = "SWITCH";
					break;
				case 6:
					devicetype = "SHUTTER";
					break;
				case 2:
					devicetype = "PUSH";
					break;
				case 3:
					devicetype = "TEMP";
					break;
				default: // nothing
			}
		}


		// Accepts only the switch-like or push-like types; any other type does nothing.
		if(Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH",devicetype) ||
			Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH",devicetype)) 
		{
			// Switch-like outputs are switched on (%I) and back off (%O) five seconds later on a
			// background thread, so the UI does not block; results are ignored and no toast is
			// shown.
			if(Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH",devicetype)) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						sendData(device.getOpenDoorControl()+"%I\r\n");
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {}
						sendData(device.getOpenDoorControl()+"%O\r\n");
					}
				});
				t.start();
			} else if(sendData(device.getOpenDoorControl()+"%P1\r\n")) {
				if(!sendData(device.getOpenDoorControl()+"%P2\r\n")) {
					ShowError();
				}
			} else {
				ShowError();
			}
		}
	}
	
	private boolean sendData(String data) {
		boolean retVal = true;
		try {
			// Returns the service's own result. Any exception, including the NullPointerException
			// thrown while service is still null, gives false.
			retVal = this.service.sendData(data);
		} catch (Exception e) {
			Log.w("domRemote", e);
			retVal = false;
		} 
		return retVal;
	}

	private void ShowError() {
		Toast.makeText(context, R.string.t_failedtosendcommand, Toast.LENGTH_SHORT).show();
	}

	class NetworkServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			// Registers the callback so the service can report device changes. If registration
			// fails it is only logged, and no ring will then come from the service.
			service = IServiceMethods.Stub.asInterface(boundService);
			try {
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	private IClientNotification notification = new IClientNotification.Stub() {
		@Override
		public void notifyEventWarning(int code, String msg)
				throws RemoteException {
		}

		@Override
		public void notifyEvent(int code) throws RemoteException {
		}

		@Override
		public void notifyDeviceChanged(String msg) throws RemoteException {
			// The message needs at least nine characters: three for the type and six for the
			// address compared against this device.
			String devicetype = msg.substring(0,3);
			String deviceaddr = msg.substring(3,9);
			
				if(device != null && device.getDeviceAddr().equals(deviceaddr)) {
					// A value of 1 on this device starts the ringtone, and PlayRingtone restarts
					// the one-minute loop; it touches the window, so it runs on the UI thread.
					if(device.getValue() == 1) {
						runOnUiThread(new Runnable() {
							public void run() {
								PlayRingtone();
							}
						});
					}
				}
		}
	};
	
	/**
	 * Built when the activity is constructed, so it uses the main looper and runs its runnables on
	 * the UI thread. Code 0 means failure, 1 reconnecting, 2 connected and 9 a fetched JPEG; other
	 * codes are swallowed.
	 */
	final Handler messageHandler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					messageHandler.post(messageUpdater);
					break;
				case 1:
					messageHandler.post(reconUpdater);
					break;
				case 2:
					messageHandler.post(connUpdater);
					break;
				case 9:
					messageHandler.post(updateJPG);
					break;
			}
			return true;
		}
	});
	
	
	/**
	 * Shows the disconnected icon when decoding gave no bitmap, for example when the data was not
	 * an image.
	 */
	final Runnable updateJPG = new Runnable() {
		public void run() {
			if(jpg != null && jpgview != null) {
				jpgview.setImageBitmap(jpg);
				status.setImageResource(R.drawable.pic_menu_connected);
			} else {
				status.setImageResource(R.drawable.pic_menu_disconnected);
			}
		}
	};
	
	/**
	 * Fetches one frame per onResume; there is no repeat. An IOException leaves the image and the
	 * status icon unchanged.
	 */
	private class JPGUpdaterThread extends Thread {
		@Override
		public void run() {
				try {
					jpg = BitmapFactory.decodeStream(new URL(device.getCameraURL()).openConnection().getInputStream());
					Message msg = new Message();
					msg.what=9;
					// dispatchMessage calls the callback on this worker thread, and the callback
					// only posts updateJPG, so the view is still updated on the UI thread.
					messageHandler.dispatchMessage(msg);
				} catch (IOException e) {
				}
		}
	}

	final Runnable reconUpdater = new Runnable() {
		public void run() {
			status.setImageResource(R.drawable.pic_menu_reconnecting);
		}
	};

	final Runnable connUpdater = new Runnable() {
		public void run() {
			status.setImageResource(R.drawable.pic_menu_connected);
		}
	};
	
	final Runnable messageUpdater = new Runnable() {
		public void run() {
			Toast.makeText(context, R.string.t_cannotconnectcamera, Toast.LENGTH_LONG).show();
			status.setImageResource(R.drawable.pic_menu_disconnected);
		}
	};
	/**
	 * Both fields are shared between the UI thread and RingToneThread.
	 */
	private RingToneThread ringToneThread = null;
	private Ringtone ringtone = null;

	/**
	 * The screen is kept on for as long as the activity stays open.
	 */
	private void PlayRingtone() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Uri ringTone;
		try {
			// A null device or a null tone string throws here and is caught, so the default
			// ringtone is used; an empty string also falls back to the default.
			ringTone = Uri.parse(device.getEntryPhoneRingTone());
		} catch (Exception e) {
			ringTone = null;
		}
		if(ringTone == null || ringTone.toString().isEmpty()) {
			ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		// Stops any ringtone that is already playing so that only one plays at a time.
		if(ringtone != null) {
			ringtone.stop();
			Log.d("domRemote","playringtone ringtone null!");
			ringtone = null;
		}
		// If this returns null, play fails inside the try below, and the thread finds no ringtone
		// and finishes the activity at once.
		ringtone = RingtoneManager.getRingtone(context, ringTone);
		try {
			ringtone.play();
		} catch(Exception e) {
			Log.e("domRemote", e.getMessage(), e);
		}
		// A live thread is reused; resetting its counter gives another 60 seconds of ringing.
		if(ringToneThread != null && ringToneThread.isAlive()) {
			ringToneThread.resetcounter();
		} else {
			ringToneThread = new RingToneThread();
			ringToneThread.start();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that the onResume that follows reads the new PLAYSOUND
		// extra.
		setIntent(intent);
		Log.d("domRemote", "EntryPhoneControl.onNewIntent");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops only the first visible view; type 1 cameras have nothing to stop.
		if(mv.getVisibility() != View.GONE) {
			mv.stopPlayback();
		} else if(videoView.getVisibility() != View.GONE) {
			videoView.stopPlayback();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("domRemote", "EntryPhoneControl.onResume");
		if(mv.getVisibility() != View.GONE) {
        	mv.startPlayback();
        } else if(videoView.getVisibility() != View.GONE) {
        	videoView.start();
        	videoView.requestFocus();
    	} else {
    		new JPGUpdaterThread().start();
    	}
		
		boolean sound = false;
		Intent i = getIntent();
    	if(getIntent() != null) {
    		sound = i.getBooleanExtra("PLAYSOUND", false);
    	}
    	// The extra stays on the stored intent, so every resume with the same intent rings again
    	// and takes another snapshot.
    	if(sound) {
    		PlayRingtone();
    		takePicture();
    	}
    };
    
	private void takePicture() {
		// Any state but writable storage shows the not-writable toast.
		if(SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
			try{
				// Creates the folder if needed; the result is not checked.
				new File(SDCard.getSDCardPath()+"domRemote/entryPhone/").mkdirs();
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HHmmss");
				// The file that is written and named in the toast; only an RTSP camera's gets the label prefix.
				String file = SDCard.getSDCardPath()+"domRemote/entryPhone/"+(device != null && device.getCameraType() == 2 ? device.getLabel()+"_" : "")+formatter.format(new Date(System.currentTimeMillis()))+".png";
				
				// Type 0 saving is handled by MjpegView. Type 1 writes the last fetched bitmap,
				// and without one it falls to the final branch and returns with no toast.
				if(device != null && device.getCameraType() == 0) {
					mv.takePicture(file);
				} else if(device != null && jpg!=null && device.getCameraType() == 1) {
					FileOutputStream out;
					try {
						out = new FileOutputStream(file);
						jpg.compress(Bitmap.CompressFormat.PNG, 90, out);
						 
						out.close();

					} catch (Exception e) {
					    
					}
				} else if(device != null && device.getCameraType() == 2) {
					// The video is drawn on the view's surface, which no drawing cache holds: PixelCopy
					// (Android 7 and later) copies the frame shown, and the file is written and named
					// when the copy is done.
					if(Constants.version >= Build.VERSION_CODES.N && videoView.getWidth() > 0) {
						// The bitmap has the view's size. The copy finishes asynchronously, and
						// passing messageHandler runs the listener on the UI thread, where the
						// toast can be shown.
						final Bitmap b = Bitmap.createBitmap(videoView.getWidth(), videoView.getHeight(), Bitmap.Config.ARGB_8888);
						PixelCopy.request(videoView, b, new PixelCopy.OnPixelCopyFinishedListener() {
							public void onPixelCopyFinished(int result) {
								try {
									if(result == PixelCopy.SUCCESS) {
										FileOutputStream out = new FileOutputStream(file);
										b.compress(Bitmap.CompressFormat.PNG, 90, out);
										out.close();
										Toast.makeText(context, String.format(context.getResources().getString(R.string.l_picturesavedto),file), Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, messageHandler);
					}
					// Returns before the shared toast, because the callback shows its own. On
					// older Android or before layout, nothing is saved and no message is shown.
					return;
				} else {
					return;
				}
				Toast.makeText(context, String.format(context.getResources().getString(R.string.l_picturesavedto),file), Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Toast.makeText(context, R.string.l_sdcardnotwritable, Toast.LENGTH_LONG).show();
		}
	}
	
    @Override
    protected void onDestroy() {
    	try {
    		// The service is null if it never connected or has disconnected.
    		if(this.service != null) {
    			this.service.removeNotificationRequester(notification.asBinder());
    		}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(conn);
		// After terminate, the thread wakes within a second, stops and clears the ringtone, and
		// skips finish.
		if(ringToneThread != null) {
			ringToneThread.terminate();
		}
    	super.onDestroy();
    }
    
    
    /**
     * Replays the ringtone once a second if it has stopped, for up to 60 passes. When it ends
     * without terminate, for example on timeout or when the door button clears the ringtone, it
     * closes the activity.
     */
    private class RingToneThread extends Thread {
    	
    	private int count = 0;
    	private boolean terminated = false;
    	
    	public void resetcounter() {
    		count = 0;
    	}
    	
    	public void terminate() {
    		terminated = true;
    	}
    	
    	@Override
    	public void run() {
    		// The loop ends when count reaches 60, the ringtone is cleared or terminate is called.
    		while(count < 60) { // try for around a minute
    			if(ringtone != null && !terminated) {
    				try {
						Thread.sleep(1000);
						count++;
						if(ringtone != null) {
							if(!ringtone.isPlaying()) {
								ringtone.play();
							}
						}
					} catch(Exception e) {
						Log.e("domRemote",e.getMessage(),e);
						// Forces the loop to end on the next check.
						count = 60;
					}
    			} else {
    				break;
    			}
    		}
    		Log.d("domRemote", ""+count);
    		Log.d("domRemote", ""+String.valueOf(ringtone));
    		Log.d("domRemote", ""+terminated);
    		// The same local copy and lock as the door button, so the two never stop the same
    		// ringtone at the same time.
    		Ringtone r = ringtone;
    		if(r != null) {
    			synchronized (r) {
        			Log.d("domRemote", "Ringtone stopped...");
        			r.stop();
					Log.d("domRemote","thread ringtone null!");
					ringtone = null;
				}
    		}
    		if(!terminated) {
    			// stopped itself
    			Log.d("domRemote", "Thread not terminated, finishind EntryPhoneControl");
    			EntryPhoneControl.this.finish();
    		}
    	}
    }
}

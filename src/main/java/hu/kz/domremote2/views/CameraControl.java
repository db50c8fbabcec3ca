/*
 * Shows one camera's live picture and saves snapshots of it, choosing the display by the device's
 * camera type: 0 streams MJPEG into MjpegView, 1 fetches a single JPEG on a background thread into
 * an ImageView, and 2 plays an RTSP stream through ExoPlayer. onCreate resolves the device and
 * hides the views its type does not use. Later lifecycle methods decide what to start or stop only
 * from which views are still visible. Status changes from the MjpegView, the JPEG thread and the
 * player all go through messageHandler, which posts small runnables that swap the status icon or
 * show a toast, while NetworkService stays bound from onStart to onStop.
 */
package hu.kz.domremote2.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.rtsp.RtspDefaultClient;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.widgets.MjpegView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraControl extends Activity {
	private MjpegView mv;
	private ImageView jpgview;
	private PlayerView playerView;
	private ExoPlayer player;
	private MediaPlayer mediaPlayer;
	private DomintellDevice device;
	private Context context;
	/**
	 * Latest decoded frame for type 1, written by JPGUpdaterThread and read on the main thread by
	 * updateJPG and takePicture; it stays null until a fetch decodes an image.
	 */
	private Bitmap jpg;
	private ImageView status;

	/**
	 * A new connection object is made on each onStart and unbound again in onStop.
	 */
	NetworkServiceConnection conn;
	/**
	 * Set only once the binding connects and cleared on disconnect, which is why onStop checks it
	 * before deregistering.
	 */
	IServiceMethods service;

	@Override
	protected void onStart() 
	{
		super.onStart();

		conn = new NetworkServiceConnection();
		bindService(new Intent(this, NetworkService.class), conn, Context.BIND_AUTO_CREATE);

		Log.d("domRemote","onStart");

		// Only a type 2 camera's player is built, here on every start (onStop releases it); it stays
		// null for other types and for a missing device, which leaves playerView visible too.
		if(device!=null && playerView.getVisibility()==View.VISIBLE)
		{
			// The device URL is handed to the RTSP source as is; prepare below starts loading it,
			// but playback waits for setPlayWhenReady(true) in onResume.
			RtspMediaSource videoSource = new RtspMediaSource.Factory(RtspDefaultClient.factory()).createMediaSource(Uri.parse(device.getCameraURL()));

			player = new SimpleExoPlayer.Builder(this).build();

			playerView.setPlayer(player);
			playerView.setUseController(false);
			playerView.hideController();

			player.prepare(videoSource);
			player.addListener(new Player.EventListener() {
				@Override
				public void onPlayerStateChanged(boolean playWhenReady, int state) {
					// READY turns the icon to connected; ENDED, the stream finishing, is reported
					// like a failed connection, with a toast and the disconnected icon.
					switch (state) {
						case ExoPlayer.STATE_READY:
							messageHandler.post(connUpdater);
							break;
						case ExoPlayer.STATE_ENDED:
							messageHandler.post(messageUpdater);
							break;
					}
				}
			});
		}

	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// The callback is deregistered before unbinding, while the service binder can still be
		// called.
		if(service!=null)
			try { service.removeNotificationRequester(notification.asBinder()); } catch (RemoteException e) { e.printStackTrace(); }

		if(conn!=null)
			try {	unbindService(conn); } catch (Exception e) { e.printStackTrace(); }

		// The player is released and nulled here, so onStart must build a new one on the next
		// start; onResume's null check covers resuming without one.
		if(player!=null)
		{
			player.release();
			player = null;
		}

		Log.d("domRemote","onStop");

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, so every resource the activity loads, including the layout and
		// toast strings, comes from a context set to the language saved in settings; that locale
		// also becomes the JVM default.
		SettingsProvider msp = SettingsProvider.getInstance(newBase);
		Locale locale = new Locale(msp.getLanguage());
		Locale.setDefault(locale);
		Configuration config = newBase.getResources().getConfiguration();
		config.setLocale(locale);
		super.attachBaseContext(newBase.createConfigurationContext(config));
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		context=this;
		
		// An id in the intent selects the device from the shared map; a missing or empty id falls
		// back to the device being edited, and either lookup may give null.
		String deviceId = this.getIntent().getStringExtra("DEVICEID");
		
		if( deviceId != null && !deviceId.equals("") )
			device = Constants.deviceIdMap.get(deviceId);
		else
			device = Constants.deviceToEdit;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showcamera);
		
		final TextView v = (TextView)this.findViewById(R.id.label);
		if(device!=null)
			v.setText(device.getLabel());
		else
			v.setText("");
		
		ImageButton ib = (ImageButton)findViewById(R.id.showcamera_takepic);
		ib.setOnClickListener(new View.OnClickListener()
				{
			@Override
			public void onClick(View view)
			{
				takePicture();
			}
				});
		mv = (MjpegView)findViewById(R.id.mjpegview);
		jpgview = (ImageView)findViewById(R.id.jpegview);
		playerView = (PlayerView)findViewById(R.id.playerView);
		status = (ImageView)findViewById(R.id.showcamera_constatus);
		
		// The visibility left here is what onStart, onPause and onResume read to pick the active
		// view; for a null device or any other type no view is hidden.
		if(device!=null && device.getCameraType() == 0)
		{
			jpgview.setVisibility(View.GONE);
			playerView.setVisibility(View.GONE);
			mv.setSource(device.getCameraURL());
			mv.setMessageHandler(messageHandler);
			mv.setDisplayMode(4);
			mv.showFps(true);
		}else if(device!=null && device.getCameraType() == 2)
		{
			// video formátum
			mv.setVisibility(View.GONE);
			jpgview.setVisibility(View.GONE);
		}else if(device!=null && device.getCameraType() == 1)
		{
			// jpg formátum
			mv.setVisibility(View.GONE);
			playerView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Only one branch runs: for type 0 the MJPEG stream stops, for type 2 the player pauses,
		// and type 1 has nothing running to stop.
		if(mv.getVisibility() != View.GONE)
		{
			mv.stopPlayback();
		}else if(playerView.getVisibility() != View.GONE)
		{
			player.setPlayWhenReady(false);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Type 1 gets one fresh frame per resume from a new thread; it is not refreshed again
		// while the screen stays open.
		if(mv.getVisibility() != View.GONE)
		{
			mv.startPlayback();		
		}else
		if(playerView.getVisibility() != View.GONE && player!=null)
		{
			player.setPlayWhenReady(true);
			playerView.requestFocus();
		}else
		if(jpgview.getVisibility() != View.GONE)
		{
			new JPGUpdaterThread().start();
		}
	}

	private void takePicture()
	{
		// Snapshots go to domRemote/IPCamPictures/ under the SD card path, named as the device
		// label, an underscore and the time in the yyyy-MM-dd-HHmmss pattern, ending in .png.
		if(SDCard.getSDCardState()==SDCard.SD_CARD_WRITABLE)
		{
			try
			{
				new File(SDCard.getSDCardPath()+"domRemote/IPCamPictures/").mkdirs();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
				if(device!=null && device.getCameraType()==0)
				{
					mv.takePicture(SDCard.getSDCardPath()+"domRemote/IPCamPictures/"+device.getLabel()+"_"+format.format(new Date(System.currentTimeMillis()))+".png");
				}else if(device!=null && jpg!=null && device.getCameraType()==1)
				{
					try
					{
						FileOutputStream fos = new FileOutputStream(SDCard.getSDCardPath()+"domRemote/IPCamPictures/"+device.getLabel()+"_"+format.format(new Date(System.currentTimeMillis()))+".png");
						// PNG is lossless, so the quality value 90 does not change the output.
						jpg.compress(Bitmap.CompressFormat.PNG,90, fos);
						fos.close();
					}catch (Exception ex){}
				}else if(device!=null && device.getCameraType()==2)
				{
					// Type 2 frames are read back from the player's TextureView; with any other
					// kind of surface view no bitmap is taken.
					View playerv = playerView.getVideoSurfaceView();
					if(playerv instanceof TextureView)
					{
						TextureView tv = (TextureView)playerv;
						Bitmap bm = tv.getBitmap();
						if(bm != null)
						{
							FileOutputStream fos = new FileOutputStream(SDCard.getSDCardPath()+"domRemote/IPCamPictures/"+device.getLabel()+"_"+format.format(new Date(System.currentTimeMillis()))+".png");
							bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
							fos.close();							
						}
					}
				}else return;
				
				Toast.makeText(this.context, String.format(context.getResources().getString(R.string.l_picturesavedto),SDCard.getSDCardPath()+"domRemote/IPCamPictures/"+device.getLabel()+"_"+format.format(new Date(System.currentTimeMillis()))+".png"), Toast.LENGTH_LONG).show();
				
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}else
		{
			Toast.makeText(context, R.string.l_sdcardnotwritable, Toast.LENGTH_LONG).show();
		}

	}

	// 0: cannot connect, 1: reconnecting, 2: connected, 9: new JPG frame
	@SuppressLint("HandlerLeak")
	final Handler messageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) 
		{
			// Every case only posts a runnable, so even a message handled on another thread, as
			// JPGUpdaterThread does with dispatchMessage, has its UI change run on the main thread
			// this handler was created on.
			switch( msg.what )
			{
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

	class NetworkServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			// The binder is wrapped as the service interface and the notification callback is
			// registered right away; a failure is only logged, leaving service set but
			// unregistered.
			service = IServiceMethods.Stub.asInterface(boundService);
			try 
			{
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) 
			{
				Log.w("domRemote",e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			service = null;
		}
	};

	/**
	 * Shows the fetched frame with the connected icon, or the disconnected icon when decodeStream
	 * could not decode the response and left jpg null.
	 */
	final Runnable updateJPG = new Runnable() {public void run()
	{
		if(jpg!=null && jpgview!=null)
		{
			jpgview.setImageBitmap(jpg);
			status.setImageResource(R.drawable.pic_menu_connected);
		}else status.setImageResource(R.drawable.pic_menu_disconnected);
	}};

	final Runnable reconUpdater = new Runnable() {public void run()
	{
		status.setImageResource(R.drawable.pic_menu_reconnecting);
	}};

	final Runnable connUpdater = new Runnable() {public void run()
	{
		status.setImageResource(R.drawable.pic_menu_connected);
	}};

	final Runnable messageUpdater = new Runnable() {public void run()
	{
		Toast.makeText(context, R.string.t_cannotconnectcamera, Toast.LENGTH_LONG).show();
		status.setImageResource(R.drawable.pic_menu_disconnected);
	}};

	final Runnable authMessageUpdater = new Runnable() {public void run()
	{
		Toast.makeText(context, R.string.t_cannotconnectcamera_authfailed, Toast.LENGTH_LONG).show();
		status.setImageResource(R.drawable.pic_menu_disconnected);
	}};

	private class JPGUpdaterThread extends Thread
	{
		@Override
		public void run()
		{
			try 
			{
				// One request per thread, and the whole response is decoded as one image; an
				// IOException ends the thread silently, leaving the status icon unchanged.
				URL url = new URL(device.getCameraURL());
				URLConnection connection = url.openConnection();
				InputStream is = connection.getInputStream();
				jpg = BitmapFactory.decodeStream(is);
				Message message = new Message();
				message.what=9;
				// dispatchMessage runs the callback on this worker thread; the callback only posts
				// updateJPG, which then runs on the main thread.
				CameraControl.this.messageHandler.dispatchMessage(message);
			} catch (IOException e) 
			{
			}

		}
	}

	/**
	 * Empty callbacks: the activity registers with the service while started but ignores the
	 * events it is sent.
	 */
	private IClientNotification notification = new IClientNotification.Stub()
	{
		public void notifyEventWarning(int event, String warningMsg) throws RemoteException {	}
		public void notifyEvent(int event) throws RemoteException {}
		public void notifyDeviceChanged(String deviceID) throws RemoteException {}		
	};

}

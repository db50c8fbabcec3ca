/*
 * Shows the proxy connection state and connection list for the profile named by the intent's
 * profileId, and sends restart, app-info, ping and reconnect commands to NetworkProxy as service
 * intents. onCreate starts and binds NetworkProxy. On connect, the activity registers a
 * notification binder, shows the current status and fills the list. Later status events are posted
 * through dataHandler to update the label. The activity is finished when no stored profile has
 * use_proxy set in its own preferences, and onDestroy unregisters the binder and unbinds.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.IProxyMethods;
import hu.kz.domremote2.services.NetworkProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Deprecated
public class ProxyController extends Activity {
	
	/**
	 * Set on connect and cleared on disconnect. The button handlers that query it wrap the call in
	 * a catch that only logs.
	 */
	private IProxyMethods service = null;
	private NetworkServiceConnection conn = null;
	
	private TextView connstatus;
	private ListView listview;
	
	private Context context;
	private String profileId;
	
	/**
	 * Each of these three runnables only sets the status label. They run through dataHandler so
	 * that the view is changed on the main thread.
	 */
	final Runnable connectionLost = new Runnable() {
		@Override
		public void run() {
			connstatus.setText(R.string.l_disconnected);
		}
	};

	final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			connstatus.setText(R.string.l_reconnecting);
		}
	};
	
	final Runnable connected = new Runnable() {
		@Override
		public void run() {
			connstatus.setText(R.string.l_connected);
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * can touch views.
	 */
	final Handler dataHandler = new Handler();
	
	private IClientNotification notification = new IClientNotification.Stub() {
		
		@Override
		public void notifyEvent(int eventid) throws RemoteException {
			// Event ids 0 and 6 both show disconnected, 1 shows reconnecting and 2 shows
			// connected; other ids are ignored. For example, event 6 posts connectionLost, which
			// sets the label to l_disconnected.
			switch (eventid) {
			case 0:
			case 6:
				dataHandler.post(connectionLost);
				break;
			case 1:
				dataHandler.post(reconnect);
				break;
			case 2:
				dataHandler.post(connected);
				break;
			}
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

	    public void onServiceConnected(ComponentName className, IBinder boundService) {
	        service = IProxyMethods.Stub.asInterface(boundService);
	        try {
				service.addNotificationRequester(notification.asBinder());
				// Runs on the main thread, as ServiceConnection callbacks do, so views are set
				// directly here. The status is read once: 6 and 2 set the label, and any other
				// value leaves the layout's text.
				int stat = service.getConnectionStatus(profileId);
				switch (stat) {
				case 6:
					connstatus.setText(R.string.l_disconnected);
					break;
				case 2:
					connstatus.setText(R.string.l_connected);
					break;
				}
				
				// Each element is a string array. Index 0 fills the connection line and index 1
				// the last-activity line in CustomArrayAdapter.
				List<String[]> elements = service.getConnections(profileId);
				CustomArrayAdapter adapter = new CustomArrayAdapter(context, R.layout.proxy_listitem, R.id.proxy_listitem_text1, elements);
				listview.setAdapter(adapter);
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	service = null;
	    }
	}
	
	/**
	 * Lets ArrayAdapter inflate or reuse the row and put the item's toString into the first text
	 * view. getView then overwrites both text views with the formatted fields of the String[]
	 * item.
	 */
	class CustomArrayAdapter extends ArrayAdapter {

		
		public CustomArrayAdapter(Context context, int resource, int textViewResourceId, List objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			String[] element = (String[])getItem(position);
			
			TextView text1 = (TextView) view.findViewById(R.id.proxy_listitem_text1);
			text1.setText(String.format(getResources().getString(R.string.l_proxyconn), element[0]));
	        
			TextView text2 = (TextView) view.findViewById(R.id.proxy_listitem_text2);
			text2.setText(String.format(getResources().getString(R.string.l_proxylastactivity), element[1]));
	        
			return view;
		}
	}
	
	
	@Override
	protected void attachBaseContext(Context base) {
		// Reads the language from the "default" preferences file, falling back to en, before any
		// resource is loaded. This way the activity's strings follow the chosen language.
		final SharedPreferences settings = base.getSharedPreferences("default", 0);
		String language = settings.getString("language", "en");
		final Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration configuration = base.getResources().getConfiguration();
		configuration.setLocale(locale);
		super.attachBaseContext(base.createConfigurationContext(configuration));
		
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the orientation to what the portrait resource says for this device.
        if (getResources().getBoolean(R.bool.portrait))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;
		// Null when the intent carries no profileId. The value is passed unchanged to the service
		// query and to every command.
		profileId = getIntent().getStringExtra("profileId");
		
		List<Profile> proxyEnabled = new ArrayList<Profile>();
		List<Profile> profiles = Constants.getProfiles(this);
        if (profiles != null) {
			for (Profile p : profiles) {
				// Each profile keeps its own preferences file named by its id. A missing use_proxy
				// key counts as false.
				SharedPreferences settings = getSharedPreferences(p.getProfileId(), 0);
				if (settings.getBoolean("use_proxy", false))
					proxyEnabled.add(p);
			}
        }
        
		// finish() does not end onCreate, so the layout and service binding below still run once before
		// the activity closes.
		if (proxyEnabled.isEmpty())
			finish();
		
        setContentView(R.layout.proxy);
        
        connstatus = (TextView) findViewById(R.id.proxy_connstatus);
        listview = (ListView) findViewById(R.id.proxy_listview);
        
        conn = new NetworkServiceConnection();
		Intent serviceIntent = new Intent (this, NetworkProxy.class);
		// Starting the service as well as binding to it keeps NetworkProxy running after onDestroy
		// unbinds.
		startService(serviceIntent);
		bindService (serviceIntent, conn, Context.BIND_AUTO_CREATE);
		
        Button restartBtn = (Button) findViewById(R.id.proxy_restartbutton);
        restartBtn.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		Intent serviceIntent = new Intent (ProxyController.this, NetworkProxy.class);
        		// Commands go as startService intents that carry an action and the profile id, not
        		// through the bound interface.
        		serviceIntent.setAction("hu.kz.domremote.services.PROXY_RESTART");
        		serviceIntent.putExtra("profileId", profileId);
        		startService(serviceIntent);
        	}
        });
        
        Button appinfoBtn = (Button) findViewById(R.id.proxy_appinfobutton);
        appinfoBtn.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		try {
					// App info is requested only when the status is 2, the value that also shows
					// connected. Otherwise the tap does nothing and shows no toast.
					int stat = service.getConnectionStatus(profileId);
					if (stat == 2) {
	        			Intent serviceIntent = new Intent (ProxyController.this, NetworkProxy.class);
	        			serviceIntent.setAction("hu.kz.domremote.services.PROXY_APPINFO");
	        			serviceIntent.putExtra("profileId", profileId);
	        			startService(serviceIntent);
	        			Toast.makeText(context, R.string.t_proxyappinforefreshed, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.w("domRemote", e);
				}
        	}
        });
        
        Button pingBtn = (Button) findViewById(R.id.proxy_pingbutton);
        pingBtn.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		try {
					// Same rule as app info: the ping is sent, with its toast, only while the
					// status is 2.
					int stat = service.getConnectionStatus(profileId);
					if (stat == 2) {
	        			Intent serviceIntent = new Intent (ProxyController.this, NetworkProxy.class);
	        			serviceIntent.setAction("hu.kz.domremote.services.PROXY_PING");
	        			serviceIntent.putExtra("profileId", profileId);
	        			startService(serviceIntent);
	        			Toast.makeText(context, R.string.t_proxystaterefreshed, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.w("domRemote", e);
				}
        	}
        });
        
        Button reconnectBtn = (Button) findViewById(R.id.proxy_reconnect);
        reconnectBtn.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		try {
        			// Reconnect is sent whatever the current status is, unlike app info and ping.
        			Intent serviceIntent = new Intent (ProxyController.this, NetworkProxy.class);
        			serviceIntent.setAction("hu.kz.domremote.services.PROXY_RECONNECT");
        			serviceIntent.putExtra("profileId", profileId);
        			startService(serviceIntent);
        			Toast.makeText(context, R.string.t_proxyreconnecting, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.w("domRemote", e);
				}
        	}
        });
    }
    
	@Override
    protected void onDestroy() {
    	// Unregisters before unbinding, so the service no longer holds this activity's binder. Any
    	// failure here is only logged, and the unbind still runs.
    	try {
			service.removeNotificationRequester(notification.asBinder());
		} catch (Exception e) {
			Log.w("domRemote", e);
		}
    	unbindService (conn);
    	super.onDestroy();
    }
}

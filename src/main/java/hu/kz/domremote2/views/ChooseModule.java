/*
 * Shows a two-level picker: first the sorted category names plus a final view-all row, then a
 * filterable list of devices for the tapped category. Tapping a device puts it in the shared
 * Constants.chooseModule and finishes with RESULT_OK, so the caller reads the choice from there.
 * Back from the device list rebuilds the category list instead of closing. Between onStart and
 * onStop the screen binds to NetworkService and registers a callback whose methods do nothing. The
 * screen's language comes from the settings and is applied in attachBaseContext.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.ModuleListViewAdapter;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.KeyValidator;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class ChooseModule extends Activity {

	/**
	 * Set to this activity in onCreate; adapters and toasts built inside listeners use it.
	 */
	private Context context;
	private ArrayList<String> categories;
	private ListView list;
	/**
	 * Null until a category is opened; the text watcher filters through it, so the watcher is only
	 * added after this is set.
	 */
	private ModuleListViewAdapter<DomintellDevice> moduleAdapter;
	/**
	 * True while a device list is shown; onBackPressed uses it to choose between going back to
	 * categories and closing.
	 */
	private boolean modulelist = false;
	private LinearLayout searchbox;
	private EditText search;
	private TextWatcher textWatcher;
	/**
	 * Stays false unless a stored key passes KeyValidator in onCreate; it gates the categories
	 * listed in the click handler.
	 */
	private boolean isLicenced = false;
	
	/**
	 * Null before the connection is made and after it drops; onStop checks it before
	 * unregistering.
	 */
	IServiceMethods service;
	NetworkServiceConnection conn;


	/**
	 * Registered with the service on connect and removed in onStop; every event it receives is
	 * ignored.
	 */
	private IClientNotification notification = new IClientNotification.Stub() {
		
		@Override
		public void notifyEventWarning(int event, String message) throws RemoteException {
			// NOP
		}
		
		@Override
		public void notifyEvent(int event) throws RemoteException {
			// NOP
		}
		
		@Override
		public void notifyDeviceChanged(String message) throws RemoteException {
			// NOP
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new connection is made on each start, matching the unbind in each onStop.
		conn = new NetworkServiceConnection();
		bindService(new Intent(this, NetworkService.class), conn, Context.BIND_AUTO_CREATE);
		Log.d("domRemote", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The service may not have connected yet; unregistering comes before unbinding, while the
		// binder is still usable.
		if (service != null) {
			try {
				this.service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				unbindService(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("domRemote", "onStop");
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, so layout inflation and getString calls in this screen already use
		// the stored language; Locale.setDefault also changes the default for the whole process.
		SettingsProvider sp = SettingsProvider.getInstance(newBase);
		
		Locale locale = new Locale(sp.getLanguage());
		Locale.setDefault(locale);
		Configuration cfg = newBase.getResources().getConfiguration();
		cfg.setLocale(locale);
		newBase = newBase.createConfigurationContext(cfg);
		super.attachBaseContext(newBase);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A boolean resource decides whether the screen is locked to portrait or to landscape.
		boolean portrait = this.getResources().getBoolean(R.bool.portrait);
		if (portrait) {
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Android only accepts window features before content is set, so this must come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;

		SettingsProvider.getInstance(this);
		// Must run before Constants.devicesbyCategory is read below.
		Constants.loadModuleDevices(context);
		
		// The key is read from "LK", falling back to "LKO" when that is empty; if both are empty,
		// isLicenced stays false.
		String licence = PreferenceManager.getDefaultSharedPreferences(this).getString("LK", "");
		if (licence == null || "".equals(licence)) {
			licence = PreferenceManager.getDefaultSharedPreferences(this).getString("LKO", "");
		}
		if (licence != null && !licence.equals("")) {
			isLicenced = KeyValidator.PKV_CheckKey(licence) == KeyValidator.Status.KEY_GOOD;
		}

		setContentView(R.layout.choosemodule);

		searchbox = (LinearLayout) findViewById(R.id.searchpanel);
		search = (EditText) findViewById(R.id.choosemodule_search);
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				moduleAdapter.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		// The search box is shown only while a device list is on screen.
		searchbox.setVisibility(View.GONE);
		
		list = (ListView) findViewById(R.id.choosemodule_list);
		categories = new ArrayList<String>();
		// TreeSet sorts the category keys in natural String order; the view-all row is added after
		// the sort, so it is always last.
		TreeSet<String> sortedCategories = new TreeSet<String>(Constants.devicesbyCategory.keySet());
		for (String e : sortedCategories) {
			categories.add(e);
		}

		categories.add(getResources().getString(R.string.l_viewall));

		ModuleListViewAdapter<String> adapter = new ModuleListViewAdapter<String>(context, R.layout.listitem_layout,
				R.id.listitem_label, categories);

		list.setAdapter(adapter);
		list.setTextFilterEnabled(true);

		// The handler tells rows apart by the view tag: a String tag marks a category row and a
		// DomintellDevice tag marks a device row.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view.getTag() instanceof String) {
					if (view.getTag().equals(getResources().getString(R.string.l_viewall))) {
						modulelist = true;
						searchbox.setVisibility(View.VISIBLE);
						// The text is cleared before the watcher is added, so leftover search text
						// does not filter the new list.
						search.setText("");
						moduleAdapter = new ModuleListViewAdapter<DomintellDevice>(context,
								R.layout.listitem_layout_text, R.id.listitem_label, Constants.devicesAll);
						list.setAdapter(moduleAdapter);
						search.addTextChangedListener(textWatcher);
					
					} else if (Pattern.matches("CLK|FAN|AMP|SOUND|TPR|CAM|DMX", view.getTag().toString()) && !isLicenced) {
						Toast.makeText(context, String.format(getResources().getString(R.string.t_freeversionmodulelimit), view.getTag().toString()), Toast.LENGTH_LONG).show();
					} else {
						modulelist = true;
						searchbox.setVisibility(View.VISIBLE);
						search.setText("");
						// A tag with no entry in the map gives an empty list rather than null.
						ArrayList<DomintellDevice> devices = Constants.devicesbyCategory.get(view.getTag());
						if (devices == null) {
							devices = new ArrayList<DomintellDevice>();
						}
						// Puts a blank custom camera entry at position 0 of a copy, so the shared
						// category list keeps none and it shows once.
						if (view.getTag().toString().startsWith("CAM")) {
							devices = new ArrayList<DomintellDevice>(devices);
							DomintellDevice dd = new DomintellDevice();
							dd.setDeviceType("CAM");
							dd.setCameraType(0);
							dd.setDeviceAddr("");
							dd.setDeviceName(context.getResources().getString(R.string.l_custom_camera));
							dd.setLabel(context.getResources().getString(R.string.l_custom_camera));
							devices.add(0, dd);
						}
						moduleAdapter = new ModuleListViewAdapter<DomintellDevice>(context,
								R.layout.listitem_layout_text, R.id.listitem_label, devices);
						list.setAdapter(moduleAdapter);
						search.addTextChangedListener(textWatcher);
					}
				} else if (view.getTag() instanceof DomintellDevice) {
					// The chosen device is passed back through the static Constants.chooseModule,
					// not through the result intent.
					Constants.chooseModule = (DomintellDevice) view.getTag();
					setResult(RESULT_OK);
					finish();
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		if (modulelist) {
			searchbox.setVisibility(View.GONE);
			search.setText("");
			// Removing the watcher stops typing from filtering the category adapter and keeps the
			// next addTextChangedListener from adding it twice.
			search.removeTextChangedListener(textWatcher);
			ModuleListViewAdapter<String> adapter = new ModuleListViewAdapter<String>(context, R.layout.listitem_layout,
					R.id.listitem_label, categories);
			list.setAdapter(adapter);
			modulelist = false;
		} else {
			super.onBackPressed();
			this.finish();
		}
	}

	class NetworkServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// If registration fails, the failure is only logged and service stays set.
			service = IServiceMethods.Stub.asInterface(boundService);
			try {
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing service makes onStop skip unregistering once the connection is gone.
			service = null;
		}
	}
}

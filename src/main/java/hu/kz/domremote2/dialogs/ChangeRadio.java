/*
 * Dialog that controls one audio device. It shows tuner stations or four aux inputs as cards in a
 * pager, with a spinner to pick which set is shown, plus an on/off switch and a volume bar. User
 * actions become command strings built from the device type and address, and are sent through the
 * service. The device's status comes back through a notification stub, which is registered in
 * onStart and removed in onStop. Each status push updates the device object and posts a repaint to
 * a handler. Choosing a card clears the active flag on every card in both adapters before marking
 * the chosen one.
 */
package hu.kz.domremote2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.cards.ShadowTransformer;
import hu.kz.domremote2.provider.RadioStationCallback;
import hu.kz.domremote2.provider.RadioStationPagerAdapter;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.utils.RadioStation;
import hu.kz.domremote2.views.IClientNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ChangeRadio extends Dialog {
	private AppCompatSpinner spinner;
	private SwitchCompat radioSwitch;
	private ViewPager viewPager;
	private Context context;
	private hu.kz.domremote2.objects.DomintellDevice device;
	private DiscreteSeekBar volume;
	RadioStationPagerAdapter stationAdapter;
	RadioStationPagerAdapter auxAdapter;
	private boolean scrolling = false;
	private LinearLayout layout;
    /**
     * Created on the thread that constructs the dialog, so runnables posted from the binder
     * callback run on that thread.
     */
    final Handler dataHandler = new Handler();
    /**
     * Posted after each matching status push. It does nothing while no device is set.
     */
    final Runnable listviewUpdater = new Runnable(){
		public void run(){
			if( device != null)
            	updateDeviceData();         
        }   
    };
    private IServiceMethods service = null;
    /**
     * Receives status pushes from the service. Only notifyDeviceChanged acts; the other two
     * callbacks ignore their events.
     */
    private IClientNotification notification = new IClientNotification.Stub() {

		@Override
		public void notifyEvent(int arg0) throws RemoteException {
		}

		@Override
		public void notifyEventWarning(int arg0, String arg1)
				throws RemoteException {
		}

		@Override
		public void notifyDeviceChanged(String data) throws RemoteException {
			// The message has a fixed layout: three characters of type, eight characters of
			// address, one character that is skipped, then the packet text.
			String devType = data.substring(0, 3);
			String devAddr = data.substring(3, 11);
			data.substring(11, 12);
			String packet = data.substring(12).trim();

			// Replaces S with - so the address can be compared with getDeviceAddr().
			devAddr=devAddr.replace("S", "-");		
						
			// Pattern.matches must match the whole type string, so any type other than AMP or
			// SOUND is ignored.
			if (Pattern.matches("AMP|SOUND", devType)) {
				
				if( device.getDeviceAddr().equals(devAddr)){
					// Hex fields: volume, output, frequency, fractional frequency
					String values[] = packet.split("-");
					
					// For example, hex fields 1E, 5B and 3E8 give volume 30, frequency 91 and 1000
					// / 100 = 10 for the fractional part. Integer division drops any remainder.
					device.setValue(Integer.parseInt(values[0],
							16));
					device.setOutput(values[1]);
					device.setFreq(Integer.parseInt(values[2],
							16));
					device.setMinfreq(Integer.parseInt(values[3],
							16) / 100);

					// This runs on a binder thread, so the control updates are posted to the
					// handler instead of being made here.
					dataHandler.post(listviewUpdater);
				}
			}
		}
	};
    
    /**
     * service may be null. In that case onStart and onStop skip registration.
     */
    public ChangeRadio(Context context, hu.kz.domremote2.objects.DomintellDevice dev, IServiceMethods service) {
        super(context);
        this.device = dev;
        this.service = service;
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	if(service != null)
			try {
				// Registration lasts from onStart to onStop, so pushes only arrive while the
				// dialog is started.
				service.addNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	if(service != null)
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    }
    
	/**
	 * Only cards marked custom (1) are stored. When none are left an empty list is written, so
	 * the last custom station, deleted, stays deleted.
	 */
	private void saveStations(){
		List<RadioStation>custom = new ArrayList<RadioStation>();
		for(int i=0; i<stationAdapter.getCount(); i++){
			RadioStation item = stationAdapter.getCardItemAt(i);
			if(item.isCustom() == 1)
				custom.add(item);
		}
		Constants.saveCustomStations(context, custom);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = getContext();
		setContentView(R.layout.change_radio);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		
		boolean portrait = context.getResources().getBoolean(R.bool.portrait);
		// The dialog is 95% of the screen width in portrait and 60% otherwise. For example, a 1080
		// px wide portrait screen gives int(1080 * 0.95) = 1026 px.
		params.width = (int) (metrics.widthPixels*(portrait?0.95F:0.60F));
		getWindow().setAttributes(params);
				
		//Find controls
		radioSwitch = (SwitchCompat) findViewById(R.id.change_radio_switch);
		spinner = (AppCompatSpinner) findViewById(R.id.change_radio_type);
		// Position 0 is TUNER and position 1 is AUX. onItemSelected and updateDeviceData both rely
		// on this order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[] { "TUNER", "AUX" });
		adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		spinner.setAdapter(adapter);
		viewPager = (ViewPager) findViewById(R.id.change_radio_viewpager);		

		//Create callbacks
		RadioStationCallback tunerCallback = new RadioStationCallback() {
			@Override
			public void ChangeToStation(RadioStation station) {
				// Tapping the card that is already active does nothing. Otherwise this becomes the
				// active tuner card, the tune command goes out through saveData, and every aux
				// card is cleared.
				if (!station.isActive()) {
					for (int i = 0; i < stationAdapter.getCount(); i++) {
						RadioStation item = stationAdapter.getCardItemAt(i);
						item.setActive(false);
					}
					station.setActive(true);
					saveData(station);
					stationAdapter.notifyDataSetChanged();
					for (int i = 0; i < auxAdapter.getCount(); i++) {
						RadioStation item = auxAdapter.getCardItemAt(i);
						item.setActive(false);
					}
					auxAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void editStation(RadioStation station) {

				// The editor writes the name and frequency into this same station object, so a
				// save only needs a refresh and a store of the custom cards.
				new ChangeRadioStation(context, new ChangeRadioStation.ChangeStationListener() {

					@Override
					public void saveStation(RadioStation newStation) {
						stationAdapter.notifyDataSetChanged();
						saveStations();
					}

					@Override
					public void deleteStation(RadioStation stationToDel) {
						removeStation(stationToDel);
					}
				}, station, false).show();

				
			}

			@Override
			public void addNewStation() {
				// New stations start at 87.0 with custom flag 1, so saveStations will keep them.
				RadioStation station = new RadioStation(87.0F, "", 1, "A5");

				new ChangeRadioStation(context, new ChangeRadioStation.ChangeStationListener() {

					@Override
					public void saveStation(RadioStation newStation) {
						// Inserts at index count - 1, just ahead of the last card. After the
						// insert, that index is count - 2, which the pager then scrolls to.
						stationAdapter.addCardItem(viewPager, newStation,
								stationAdapter.getCount() - 1);
						stationAdapter.notifyDataSetChanged();
						viewPager.setCurrentItem(
								stationAdapter.getCount() - 2, true);
						saveStations();
					}

					@Override
					public void deleteStation(RadioStation stationToDel) {
					}

				}, station, true).show();

			}

			@Override
			public void removeStation(RadioStation station) {
				// The card is removed from the pager first, and the custom list is stored
				// afterwards, so the deleted card is no longer counted.
				stationAdapter.removeCardItem(viewPager, station);
				stationAdapter.notifyDataSetChanged();
				saveStations();
			}

		};
		
		RadioStationCallback auxCallback = new RadioStationCallback() {
			@Override
			public void ChangeToStation(RadioStation station) {
				if (!station.isActive()) {
					for (int i = 0; i < auxAdapter.getCount(); i++) {
						RadioStation item = auxAdapter.getCardItemAt(i);
						item.setActive(false);
					}
					station.setActive(true);
					auxAdapter.notifyDataSetChanged();
					
					// The command is type + address + % + input code, such as A2. On success, the
					// app configured for that input is launched.
					if (!sendData(device.getDeviceType()
							+ device.getDeviceAddr() + "%"
							+ station.getDevType())) {
						ShowError();
					} else {
						LaunchApp(station.getDevType());
					}
					
					// Switching to an aux input clears every tuner card, so the tuner view shows
					// no active station.
					for (int i = 0; i < stationAdapter.getCount(); i++) {
						RadioStation item = stationAdapter.getCardItemAt(i);
						item.setActive(false);
					}
					stationAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void editStation(RadioStation station) {
			}

			@Override
			public void addNewStation() {
			}

			@Override
			public void removeStation(RadioStation station) {
			}

		};

		//Create Tuner Adapter
		stationAdapter = new RadioStationPagerAdapter(tunerCallback);

		// Built-in stations come from the keys of Constants.stationNames, which are parsed as
		// frequencies. They get custom flag 0, so saveStations never writes them.
		List<RadioStation> stations = new ArrayList<RadioStation>();
		if (Constants.stationNames != null && !Constants.stationNames.isEmpty()) {
			for (String freq : Constants.stationNames.keySet()) {
				stations.add(new RadioStation(Float.parseFloat(freq),
						Constants.stationNames.get(freq), 0, "A5"));
			}
		}
		
		stations.addAll(Constants.getCustomStations(context));
		
		// Cards are ordered alphabetically by name, not by frequency.
		Collections.sort(stations, new Comparator<RadioStation>() {
			@Override
			public int compare(RadioStation station1, RadioStation station2) {
				return station1.getName().compareTo(station2.getName());
			}
		});

		for (RadioStation s : stations)
			stationAdapter.addCardItem(s);
		// A trailing card with flag 2 and frequency 0. addNewStation inserts new cards ahead of
		// it, so it stays last.
		stationAdapter.addCardItem(new RadioStation(0.0F, "", 2, ""));

		//Create Aux Adapter
		auxAdapter = new RadioStationPagerAdapter(auxCallback);
		// Aux cards use flag 3 and input codes A1 to A4. updateDeviceData and LaunchApp match on
		// these codes.
		auxAdapter.addCardItem(new RadioStation(0.0F, device.getAux1Lbl(), 3,
				"A1"));
		auxAdapter.addCardItem(new RadioStation(0.0F, device.getAux2Lbl(), 3,
				"A2"));
		auxAdapter.addCardItem(new RadioStation(0.0F, device.getAux3Lbl(), 3,
				"A3"));
		auxAdapter.addCardItem(new RadioStation(0.0F, device.getAux4Lbl(), 3,
				"A4"));
		
		ShadowTransformer mCardShadowTransformer =
				new ShadowTransformer(viewPager, stationAdapter);		

		// The aux set is shown first. Later, the spinner and status repaints swap the adapter.
		viewPager.setAdapter(auxAdapter);
		viewPager.setPageTransformer(false, mCardShadowTransformer);
		viewPager.setOffscreenPageLimit(3);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View view,
					int position, long id) {
				// On each selection the pager gets the chosen adapter, scrolls to that adapter's
				// first active card if there is one, and gets a new shadow transformer bound to
				// that adapter.
				if (position == 0) {// Tuner

					viewPager.setAdapter(stationAdapter);
					for (int i = 0; i < stationAdapter.getCount(); i++) {
						RadioStation item = stationAdapter.getCardItemAt(i);

						if (item.isActive()) {
							viewPager.setCurrentItem(i, true);
							break;
						}
					}
					ShadowTransformer transformer = new ShadowTransformer(
							viewPager, stationAdapter);

					viewPager.setPageTransformer(false, transformer);

				} else {
					viewPager.setAdapter(auxAdapter);
					for (int i = 0; i < auxAdapter.getCount(); i++) {
						RadioStation item = auxAdapter.getCardItemAt(i);

						if (item.isActive()) {
							viewPager.setCurrentItem(i, true);
							break;
						}
					}
					viewPager.setPageTransformer(false,
							new ShadowTransformer(viewPager, auxAdapter));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});


		TextView label = (TextView) findViewById(R.id.change_radio_label);
		if(device != null)
			label.setText(device.getLabel());
		else label.setText("");
		
		volume = (DiscreteSeekBar) findViewById(R.id.change_radio_seekbar);		

		radioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Turning the switch off sets volume 0. Turning it on with volume 0 raises it to
				// 10. The resulting volume is sent in both cases, as "%D<volume>"; a repaint from
				// the device's status sends nothing.
				if (scrolling)
					return;
				if (!isChecked)
					volume.setProgress(0);
				else {
					if (volume.getProgress() == 0)
						volume.setProgress(10);
				}
				if (!sendData(device.getDeviceType()
						+ device.getDeviceAddr() + "%D"
						+ volume.getProgress()))
					ShowError();
			}
		});

		// Acts only when the user releases the bar. If the level and the switch disagree, it flips
		// the switch and returns, leaving the switch listener to send the command. Otherwise it
		// sends the volume itself. For example, dragging to 25 while off turns the switch on,
		// which sends %D25.
		volume.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
				if (seekBar.getProgress() > 0
						&& !radioSwitch.isChecked()) {
					radioSwitch.setChecked(true);
					return;
				} else if (seekBar.getProgress() > 0
						&& radioSwitch.isChecked()) {
					if (!sendData(device.getDeviceType()
							+ device.getDeviceAddr() + "%D"
							+ volume.getProgress()))
						ShowError();
				} else {
					// Dragging to 0 while on turns the switch off. The switch listener then sends
					// %D0.
					if (radioSwitch.isChecked()) {
						radioSwitch.setChecked(false);
						return;
					} else {
						// Level 0 with the switch already off is still sent, as %D0.
						if (!sendData(device.getDeviceType()
								+ device.getDeviceAddr() + "%D"
								+ volume.getProgress()))
							ShowError();

					}

				}
			}

			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar,
					int progress, boolean fromUser) {

			}
		});
		
		if (device != null)
			updateDeviceData();
    }
   
	/**
	 * Repaints the controls from the device object. The volume is set first, then the switch, then
	 * the spinner, the pager adapter and the active card chosen by the output.
	 */
	private void updateDeviceData(){
    	volume.setProgress(device.getValue());
		// Set while the switch is changed so that the switch listener sends nothing back for this
		// repaint.
		scrolling = true;
		if (volume.getProgress() > 0)
			radioSwitch.setChecked(true);
		else
			radioSwitch.setChecked(false);
		scrolling = false;
		if (device.getOutput().equals("TUNE")) {
			spinner.setSelection(0);
			// The frequency is rebuilt from its whole and fractional parts, e.g. 91 and 10 give
			// 91.10, and is compared with == against each card's frequency.
			float currFreq = Float.parseFloat(device.getFreq()
					+ "." + device.getMinfreq());

			viewPager.setAdapter(stationAdapter);
			viewPager.setPageTransformer(false, new ShadowTransformer(
					viewPager, stationAdapter));
			boolean itemFreqFound = false;
			for (int i = 0; i < stationAdapter.getCount(); i++) {
				RadioStation item = stationAdapter.getCardItemAt(i);
				item.setActive(false);
				if (item.getFreq() == currFreq) {
					itemFreqFound = true;
					item.setActive(true);
					viewPager.setCurrentItem(i, true);
				}
			}
			// Aux cards are cleared only when a tuner card matched. Otherwise their flags stay as
			// they were.
			if (itemFreqFound) {
				for (int i = 0; i < auxAdapter.getCount(); i++) {
					RadioStation item = auxAdapter.getCardItemAt(i);
					item.setActive(false);
				}
				auxAdapter.notifyDataSetChanged();
			}

		} else {
			spinner.setSelection(1);
			viewPager.setAdapter(auxAdapter);

			viewPager.setPageTransformer(false, new ShadowTransformer(
					viewPager, auxAdapter));
			// Outputs AUX1 to AUX4 map to card codes A1 to A4. Any other output leaves aux null,
			// and then no card matches.
			String aux = null;
			if (device.getOutput().equals("AUX1"))
				aux = "A1";
			else if (device.getOutput().equals("AUX2"))
				aux = "A2";
			else if (device.getOutput().equals("AUX3"))
				aux = "A3";
			else if (device.getOutput().equals("AUX4"))
				aux = "A4";

			boolean itemFreqFound = false;

			for (int i = 0; i < auxAdapter.getCount(); i++) {
				RadioStation item = auxAdapter.getCardItemAt(i);

				item.setActive(false);
				if (item.getDevType().equals(aux)) {
					itemFreqFound = true;
					item.setActive(true);
					viewPager.setCurrentItem(i, true);
				}
			}
			if (itemFreqFound) {
				for (int i = 0; i < stationAdapter.getCount(); i++) {
					RadioStation item = stationAdapter.getCardItemAt(i);
					item.setActive(false);
				}
				stationAdapter.notifyDataSetChanged();
			}

		}
    };

	/**
	 * Maps an input code to the package name configured for that input and starts its launch
	 * activity. An unknown code leaves the name empty, so the method returns without acting.
	 */
	public void LaunchApp(String aux) {
		if (device != null) {
			int output = -1;

			switch (aux) {
			case "A1":
				output = 0;
				break;
			case "A2":
				output = 1;
				break;
			case "A3":
				output = 2;
				break;
			case "A4":
				output = 3;
				break;
			}
			String app = "";
			
			switch (output) {
			case 0:
				app = device.getAux1Sw();
				break;
			case 1:
				app = device.getAux2Sw();
				break;
			case 2:
				app = device.getAux3Sw();
				break;
			case 3:
				app = device.getAux4Sw();
				break;
			}
			Log.d("domRemote", "Package: " + app);
			// An empty name, a null name or the text "null" all mean that no app is set for this
			// input.
			if (app == null || app.equals("") || app.equalsIgnoreCase("null"))
				return;

			Intent launch = context.getPackageManager().getLaunchIntentForPackage(app);
			// The package manager gives no launch intent when the package has no launcher
			// activity; the user then sees a toast.
			if (launch != null) {
				getContext().startActivity(launch);
			} else
				Toast.makeText(context,
						R.string.t_cannotstartapp,
						Toast.LENGTH_LONG).show();
		}

	}
    
	/**
	 * Returns false both when the service reports failure and when the remote call throws. Callers
	 * show ShowError on false.
	 */
	public boolean sendData(String data){
		boolean result = false;
		try {
			result = service.sendData(data);
		} catch (RemoteException e) {
			Log.w("domRemote", e);
		}
		return result;
	}

	/**
	 * Sends volume, frequency and the card's code in one command, e.g. type + address +
	 * %D30%F91.1%A5 for volume 30 at 91.1 on a tuner card.
	 */
	private void saveData(RadioStation station){
		String auxAddr = station.getDevType();
		if (!sendData(device.getDeviceType()
				+ device.getDeviceAddr() + "%D"
				+ volume.getProgress() + "%F"
				+ Float.toString(station.getFreq()) + "%"
				+ auxAddr))
			ShowError();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}
	
	public void ShowError(){
		Toast.makeText(context,
				R.string.t_failedtosendcommand, Toast.LENGTH_SHORT).show();
	}
}

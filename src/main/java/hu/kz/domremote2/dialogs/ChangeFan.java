/*
 * Shows a dialog for controlling a fan device through the remote service: speed (1 to 3), manual
 * or auto mode, and heating or cooling. Each toggle click sends a command string built from the
 * device type and address plus a suffix, and shows a toast if the send fails. While the dialog is
 * started, it registers a notification binder with the service. Matching "FAN" status reports are
 * decoded into the shared DomintellDevice and then posted to a Handler, which re-syncs the
 * toggles. The toggle state is rebuilt from the device's speed, manual and cooling fields both at
 * creation and on each update.
 */
package hu.kz.domremote2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.views.IClientNotification;

import java.util.regex.Pattern;

public class ChangeFan extends Dialog {

	private ToggleButton speed1;
	private ToggleButton speed2;
	private ToggleButton speed3;
	private ToggleButton manual;
	private ToggleButton auto;

	private ToggleButton cooling;
	private ToggleButton heating;

	private DomintellDevice device;

	private Context context;

	/**
	 * The dialog dereferences this in sendData without a null check, while onStart and onStop skip
	 * registration when it is null.
	 */
	private IServiceMethods service = null;
	private boolean scrolling = false;

	public ChangeFan(Context context, DomintellDevice device,IServiceMethods service ) {
		super(context);
		this.device = device;
		this.service = service;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (service != null)
		{
			try {
				// Registration is paired with the removal in onStop, so device-change callbacks
				// arrive only while the dialog is visible.
				service.addAllNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (service != null)
		{
			try {
				service.removeAllNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = getContext();
		this.setContentView(R.layout.change_fan);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
		// Sets the width as a fraction of the screen: 0.85 when the portrait flag is true,
		// otherwise 0.5. For example, on a 1080 px screen the dialog is 918 px wide in portrait
		// and 540 px otherwise.
		params.width = (int) (dm.widthPixels * (context.getResources().getBoolean(R.bool.portrait) ? 0.85F : 0.5F));
		getWindow().setAttributes(params);

		TextView label = (TextView) findViewById(R.id.label);
        if (device != null) {
        	label.setText(device.getLabel());
        } else
        	label.setText("");

        cooling = (ToggleButton) findViewById(R.id.change_fan_cooling);
        heating = (ToggleButton) findViewById(R.id.change_fan_heating);
        manual = (ToggleButton) findViewById(R.id.change_fan_manual);
        speed1 = (ToggleButton) findViewById(R.id.change_fan_speed1);
        speed2 = (ToggleButton) findViewById(R.id.change_fan_speed2);
        speed3 = (ToggleButton) findViewById(R.id.change_fan_speed3);
        auto = (ToggleButton) findViewById(R.id.change_fan_auto);
        
        
        speed1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				speed1.setChecked(true);
				speed2.setChecked(false);
				speed3.setChecked(false);
					if (!sendData(device.getDeviceType() + device.getDeviceAddr() + "-1%I"))
					{
						ShowError();
					}
			}
		});

        speed2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				speed2.setChecked(true);
				speed1.setChecked(false);
				speed3.setChecked(false);
					if (!sendData(device.getDeviceType() + device.getDeviceAddr() + "-2%I"))
					{
						ShowError();
					}
			}
		});

        speed3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				speed3.setChecked(true);
				speed2.setChecked(false);
				speed1.setChecked(false);
					if (!sendData(device.getDeviceType() + device.getDeviceAddr() + "-3%I"))
					{
						ShowError();
					}
			}
		});

        manual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manual.setChecked(true);
				auto.setChecked(false);
					if (!sendData(device.getDeviceType() + device.getDeviceAddr() + "-6%I"))
					{
						ShowError();
					}
			}
		});

        auto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manual.setChecked(false);
				auto.setChecked(true);
					if (!sendData(device.getDeviceType() + device.getDeviceAddr() + "-6%O"))
					{
						ShowError();
					}
			}
		});

        heating.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				heating.setChecked(true);
				cooling.setChecked(false);
					if (!sendData(device.getDeviceType() + device.getDeviceAddr() + "-4%I"))
					{
						ShowError();
					}
			}
		});

        cooling.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				heating.setChecked(false);
				cooling.setChecked(true);
					if (!sendData(device.getDeviceType() + device.getDeviceAddr() + "-5%I"))
					{
						ShowError();
					}
			}
		});

        // Clears every toggle first, so a speed outside 1 to 3 or a cooling value other than 1 or
        // 2 leaves that group with nothing selected. A manual value of 0 selects the manual
        // button, and any other value selects auto.
        if (device != null) {
        	speed1.setChecked(false);
        	speed2.setChecked(false);
        	speed3.setChecked(false);
        	manual.setChecked(false);
        	auto.setChecked(false);
        	cooling.setChecked(false);
        	heating.setChecked(false);
        	switch (device.getSpeed()) {
			case 1:
				speed1.setChecked(true);
				break;
			case 2:
				speed2.setChecked(true);
				break;
			case 3:
				speed3.setChecked(true);
				break;
			default:
				break;
			}
			
			if (device.getManual() ==  0)
				manual.setChecked(true);
			else
				auto.setChecked(true);
			
			switch (device.getCooling()) {
			case 1:
				cooling.setChecked(true);
				break;
			case 2:
				heating.setChecked(true);
				break;
			default:
				break;
			}
		}

	}
	

	/**
	 * Created on the thread that constructs the dialog, so posted runnables run on that thread's
	 * looper rather than on the binder thread that delivers notifications.
	 */
	final Handler dataHandler = new Handler();
	
	/**
	 * Repeats the state sync done in onCreate, reading the device fields that notifyDeviceChanged
	 * has just written.
	 */
	final Runnable listviewUpdater = new Runnable() {

		@Override
		public void run() {
			if (device != null) {
	        	speed1.setChecked(false);
	        	speed2.setChecked(false);
	        	speed3.setChecked(false);
	        	manual.setChecked(false);
	        	auto.setChecked(false);
	        	cooling.setChecked(false);
	        	heating.setChecked(false);
	        	switch (device.getSpeed()) {
				case 1:
					speed1.setChecked(true);
					break;
				case 2:
					speed2.setChecked(true);
					break;
				case 3:
					speed3.setChecked(true);
					break;
				default:
					break;
				}
				
				if (device.getManual() ==  0)
					manual.setChecked(true);
				else
					auto.setChecked(true);
				
				switch (device.getCooling()) {
				case 1:
					cooling.setChecked(true);
					break;
				case 2:
					heating.setChecked(true);
					break;
				default:
					break;
				}
			}
		}
	};
	
	private IClientNotification notification = new IClientNotification.Stub() {
		
		@Override
		public void notifyEvent(int status) throws RemoteException {
		}
		
		@Override
		public void notifyEventWarning(int type, String message)
				throws RemoteException {
		}
		
		@Override
		public void notifyDeviceChanged(String status) throws RemoteException {
			// Expects a 3-character type, a 6-character address, one ignored character at index 9,
			// and a hex value from index 10. Any status shorter than 10 characters throws
			// StringIndexOutOfBoundsException.
			String deviceType = status.substring(0, 3);
			String deviceAddr = status.substring(3, 9);
			
			String value = status.substring(10).trim();
			
			if (Pattern.matches("FAN",deviceType)) {
				if (deviceAddr.equals(device.getDeviceAddr())) {
					// hex status bits: 0x01-0x04 speed, 0x08 heating, 0x10 cooling, 0x20 auto
					int statusBits = Integer.parseInt(value, 16);
					
					int speed = 0;
					int cool = 0;
					int manual = 1;
					// Speed bits are tested from lowest to highest, so when several are set the
					// lowest one wins.
					if ((statusBits & 0x01) == 1)
						speed = 1;
					else if ((statusBits & 0x02) == 2)
						speed=2;
					else if ((statusBits & 0x04) == 4)
						speed=3;
					// When both 0x08 and 0x10 are set, 0x08 takes priority and cool becomes 2.
					if ((statusBits & 0x08) == 8)
						cool=2;
					else if((statusBits & 0x10) == 16)
						cool=1;
					if ((statusBits & 0x20) == 0x20)
						manual = 0;
					else
						manual = 1;
					

					// These writes happen on the binder thread; the UI reads them later through
					// the posted runnable.
					device.setSpeed(speed);
					device.setCooling(cool);
					device.setManual(manual);
					
					dataHandler.post(listviewUpdater);
				}
			}
		}
	};
	
	public boolean sendData(String data) {
		boolean success = false;
		try {
			// Returns false when the service reports failure or when the remote call throws
			// RemoteException, which is only logged.
			success = service.sendData(data);
		} catch (RemoteException e) {
			Log.w("domRemote", e);
		}
		return success;
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Dismissing here also triggers onStop, which unregisters the notification binder.
		this.dismiss();
	}

	
	public void ShowError() {
		Toast.makeText(context, R.string.t_failedtosendcommand,
				Toast.LENGTH_SHORT).show();
	}

}

/*
 * Shows a dialog for viewing and changing one thermostat-type device: its label, current
 * temperature, setpoint, preset mode and regulation mode. onCreate builds the views from the
 * DomintellDevice it was given, and user actions on the arc, spinner, toggles and switch go
 * through updateData, which builds a text command of device type, address and a code and hands it
 * to the service through sendData. While the dialog is started, the notification stub is
 * registered with the service. Matching status lines are parsed into the device object, and the
 * listviewUpdater runnable then repaints the views from it on the handler's thread.
 */
package hu.kz.domremote2.dialogs;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.triggertrap.seekarc.SeekArc;

import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.views.IClientNotification;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class ChangeTemp extends Dialog {
	
	/**
	 * Values for updateData's first argument, telling it which command to build; any other value
	 * sends nothing.
	 */
	private static final int DATA_TYPE_TEMPMODE = 1;
	private static final int DATA_TYPE_REGULATIONMODE = 2;
	private static final int DATA_TYPE_TEMPCHANGE = 3;
	
	private Context context;
	private AppCompatSpinner modeSpinner;
	private SeekArc tempArc;
	private String tempUnit;
	private DecimalFormat df;
	private TextView currTempText;
	private TextView setPointText;
	private String[] temperatureModes;
	private ToggleButton heatingPic, coolingPic, mixedPic;
	private SwitchCompat thermostatSwitch;
	/**
	 * Set while the views are being refreshed from the device data.
	 */
	private boolean scrolling=false;
	/**
	 * Bounds of the arc in degrees; the arc moves in half-degree steps, so progress is
	 * (temperature - min) * 2 and a temperature is progress / 2 + min.
	 */
	private double min;
	private double max;
	
	/**
	 * Created with the dialog, so posted runnables run on that thread's looper, where the views
	 * may be touched.
	 */
	final Handler dataHandler = new Handler();
	/**
	 * Repaints every view from the device fields, repeating the steps onCreate uses so a status
	 * change looks the same as the first display.
	 */
	final Runnable listviewUpdater = new Runnable() {
		public void run() {
			if(device!=null) {
				scrolling = true;
				
				try {
					// An empty or non-numeric temperature makes parseFloat throw, and the text
					// falls back to a dash with the unit.
					currTempText.setText(df.format(Float.parseFloat(device.getCurrtemp()))+" "+tempUnit);
				} catch (Exception err) {
					currTempText.setText("- "+tempUnit);
				}
				try {
					setPointText.setText(df.format(Float.parseFloat(device.getSetpoint()))+" "+tempUnit);
				} catch (Exception err) {
					setPointText.setText("- "+tempUnit);
				}
				// Spinner positions 0 to 3 follow the order that updateData maps back to mode
				// codes; any other mode leaves the selection as it was.
				if(device.getMode().equalsIgnoreCase("AUTO"))
					modeSpinner.setSelection(0);
				else if(device.getMode().equalsIgnoreCase("ABSENCE"))
					modeSpinner.setSelection(1);
				else if(device.getMode().equalsIgnoreCase("COMFORT"))
					modeSpinner.setSelection(2);
				else if(device.getMode().equalsIgnoreCase("FROST"))
					modeSpinner.setSelection(3);
				// Exactly one toggle is checked for a known regulation mode, and the switch is on
				// for any of them; an unknown or empty mode clears all four.
				if("HEATING".equalsIgnoreCase(device.getRegulationmode())) {
					heatingPic.setChecked(true);
					coolingPic.setChecked(false);
					mixedPic.setChecked(false);
					thermostatSwitch.setChecked(true);
				} else if("COOLING".equalsIgnoreCase(device.getRegulationmode())) {
					heatingPic.setChecked(false);
					coolingPic.setChecked(true);
					mixedPic.setChecked(false);
					thermostatSwitch.setChecked(true);
				} else if("MIXED".equalsIgnoreCase(device.getRegulationmode())) {
					heatingPic.setChecked(false);
					coolingPic.setChecked(false);
					mixedPic.setChecked(true);
					thermostatSwitch.setChecked(true);
				} else {
					heatingPic.setChecked(false);
					coolingPic.setChecked(false);
					mixedPic.setChecked(false);
					thermostatSwitch.setChecked(false);
				}

				// With a preset mode the arc shows a setpoint; for any non-empty regulation mode
				// other than HEATING the regulation setpoint is shown instead, e.g. COOLING with
				// setpoint 21 and regsetpoint 24 shows 24, progress 48.
				// A setpoint that does not parse puts the arc at its start, as in onCreate.
				if (device.getMode()!=null && !device.getMode().equals("")) {
					float tmpSetpoint = 0f;
					try {
						tmpSetpoint = Float.parseFloat(device.getSetpoint());
						if(!TextUtils.isEmpty(device.getRegulationmode()) && !"HEATING".equalsIgnoreCase(device.getRegulationmode()))
							tmpSetpoint = Float.parseFloat(device.getRegsetpoint());
					} catch (Exception err) {	}
					tempArc.setProgress((int)((tmpSetpoint-min)*2));
				} else {
					// Without a preset mode the spinner is hidden and the arc shows the current
					// temperature, or 0 if that does not parse.
					modeSpinner.setVisibility(View.GONE);
					float tmpSetpoint = 0f;
					try {
						tmpSetpoint = Float.parseFloat(device.getCurrtemp());
					} catch (Exception err) {
						
					}
					tempArc.setProgress((int)((tmpSetpoint-min)*2));
				}
				scrolling = false;
			}
		}
	};
	private DomintellDevice device;
	private IServiceMethods service = null;
	/**
	 * Callback the service calls with raw status lines; a call may arrive on a binder thread, so
	 * it only updates the device object and posts the repaint.
	 */
	private IClientNotification notification= new IClientNotification.Stub() {
		@Override
		public void notifyDeviceChanged(String strNewData) throws RemoteException {
			// Fixed layout: characters 0-2 are the device type, 3-8 the address, 9 the data type,
			// 10-13 the current temperature, 15-18 the setpoint, and the mode runs from 20 up to
			// the next space.
			String devType = strNewData.substring(0,3);
			String devAddr = strNewData.substring(3,9);
			String dataType = strNewData.substring(9,10);
		
			// Only T and U lines for this dialog's own address are used; lines for other devices
			// are ignored.
			if(
					(Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP", devType) || Pattern.matches("SYS|VAR|PBL|BPL|BRL",devType)) 
					&& (dataType.equals("T") || dataType.equals("U")) && device.getDeviceAddr().equals(devAddr)
				) {
				String tempCurrent = strNewData.substring(10,14);
				String tempSet = "";
				String mode = "";
				// SYS and VAR lines carry no setpoint or mode, so those stay empty strings.
				if(!Pattern.matches("SYS|VAR", devType)) {
					tempSet = strNewData.substring(15,19);
					mode = strNewData.substring(20,strNewData.indexOf(" ", 20));
				}
				// T lines fill the preset mode and its temperatures, U lines the regulation mode
				// and its temperatures.
				if(dataType.equals("T")) {
					device.setMode(mode);
					device.setCurrtemp(tempCurrent);
					device.setSetpoint(tempSet);
				} else {
					device.setRegulationmode(mode);
					device.setRegcurrtemp(tempCurrent);
					device.setRegsetpoint(tempSet);
				}
				dataHandler.post(listviewUpdater);
			}
		}
		@Override
		public void notifyEventWarning(int eventType, String eventText) throws RemoteException {	}
		@Override
		public void notifyEvent(int eventType) throws RemoteException { }
	};
	
	public ChangeTemp(Context context, DomintellDevice device, IServiceMethods service) {	
		super(context);
		this.device = device;
		this.service = service;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		if(service!=null) {
			try {
				// The same binder is removed in onStop, so updates reach the dialog only while it
				// is started.
				service.addNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				Log.e("domRemote", e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(service!=null) {
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				Log.e("domRemote", e.getMessage(), e);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = getContext();
		tempUnit = context.getResources().getString(R.string.l_tempunit);

		setContentView(R.layout.change_temperature);
		
		TextView tempTitle = (TextView) findViewById(R.id.change_temperature_label);

		if (device != null)
			tempTitle.setText(device.getLabel());
		else
			tempTitle.setText("");
		
		modeSpinner = (AppCompatSpinner) findViewById(R.id.change_temperature_modespinner);
		tempArc = (SeekArc) findViewById(R.id.change_temperature_temparc);
		currTempText = (TextView) findViewById(R.id.change_temperature_currtemptext);
		setPointText = (TextView) findViewById(R.id.change_temperature_setpointtext);
		heatingPic = (ToggleButton) findViewById(R.id.change_temperature_heating);
		mixedPic = (ToggleButton) findViewById(R.id.change_temperature_mixed);
		coolingPic = (ToggleButton) findViewById(R.id.change_temperature_cooling);
		thermostatSwitch = (SwitchCompat) findViewById(R.id.change_temperature_thermostatswitch);
		
		// Formats with one decimal, e.g. 21.5 stays 21.5 and 7 becomes 7.0; the decimal separator
		// follows the default locale.
		df = new DecimalFormat("###0.0");
		min = 0.0;
		max = 30.0;
		
		// I10 devices get a 0 to 100 range, so the arc has 200 steps instead of 60.
		if (device != null)
			if ("I10".equalsIgnoreCase(device.getDeviceType()))
				max = 100;
		
		temperatureModes = getContext().getResources().getStringArray(R.array.a_tempmodes);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),R.layout.spinner_item, temperatureModes);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		modeSpinner.setAdapter(spinnerArrayAdapter);
		
		// SeekArc has no setter for its maximum, so set it through reflection
		try {
			Field mMax = tempArc.getClass().getDeclaredField("mMax");
			mMax.setAccessible(true);
			// With min 0 and max 30 this writes 60.
			mMax.set(tempArc, (int)(max-min)*2);
		} catch (Exception err) {
			Log.e("domRemote", err.getMessage(), err);
		}
		
		setPointText = (TextView) findViewById(R.id.change_temperature_setpointtext);
		
		// Event listeners
		tempArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {
				// The command is sent only when the finger lifts, e.g. progress 43 sends 21.5;
				// moving the arc only updates the text and colour.
				updateData(DATA_TYPE_TEMPCHANGE,(float)(seekArc.getProgress()/2f+min));
			}
			
			@Override
			public void onStartTrackingTouch(SeekArc seekArc) { }
			
			@Override
			public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
				setPointText.setText(df.format(progress/2f+min) + " " + tempUnit);
				// The colour moves between two fixed values by the fraction of the range covered,
				// e.g. progress 30 of 60 gives 0.5.
				tempArc.setProgressColor(
						(Integer)new ArgbEvaluator().evaluate((float)(progress/((max-min)*2.0)), 255, 0xFF0000) 
						-0x1000000
				);
			}
		});
		
		// Same first display as listviewUpdater; the arc position below is computed separately so
		// a parse failure leaves it at min.
		try {
			currTempText.setText(df.format(Float.parseFloat(device.getCurrtemp()))+" "+tempUnit);
		} catch (Exception err) {
			currTempText.setText("- "+tempUnit);
		}
		try {
			setPointText.setText(df.format(Float.parseFloat(device.getSetpoint()))+" "+tempUnit);
		} catch (Exception err) {
			setPointText.setText("- "+tempUnit);
		}
		
		if(device.getMode().equalsIgnoreCase("AUTO"))
			modeSpinner.setSelection(0);
		else if(device.getMode().equalsIgnoreCase("ABSENCE"))
			modeSpinner.setSelection(1);
		else if(device.getMode().equalsIgnoreCase("COMFORT"))
			modeSpinner.setSelection(2);
		else if(device.getMode().equalsIgnoreCase("FROST"))
			modeSpinner.setSelection(3);
		
		if("HEATING".equalsIgnoreCase(device.getRegulationmode())) {
			heatingPic.setChecked(true);
			coolingPic.setChecked(false);
			mixedPic.setChecked(false);
			thermostatSwitch.setChecked(true);
		} else if("COOLING".equalsIgnoreCase(device.getRegulationmode())) {
			heatingPic.setChecked(false);
			coolingPic.setChecked(true);
			mixedPic.setChecked(false);
			thermostatSwitch.setChecked(true);
		} else if("MIXED".equalsIgnoreCase(device.getRegulationmode())) {
			heatingPic.setChecked(false);
			coolingPic.setChecked(false);
			mixedPic.setChecked(true);
			thermostatSwitch.setChecked(true);
		} else {
			heatingPic.setChecked(false);
			coolingPic.setChecked(false);
			mixedPic.setChecked(false);
			thermostatSwitch.setChecked(false);
		}
		
		// Falls back to 0 when the setpoint does not parse, which puts the arc at its start.
		float tmpSetpoint = 0f;
		try {
			tmpSetpoint = Float.parseFloat(device.getSetpoint());
			if(!TextUtils.isEmpty(device.getRegulationmode()) && !"HEATING".equalsIgnoreCase(device.getRegulationmode()))
				tmpSetpoint = Float.parseFloat(device.getRegsetpoint());
		} catch (Exception err) {	}
		
		tempArc.setProgress((int)((tmpSetpoint-min)*2));

		if (device.getMode()==null || device.getMode().equals(""))
			modeSpinner.setVisibility(View.GONE);

		// Devices without a regulation mode keep the toggle area's layout space but show none of
		// its controls.
		if (TextUtils.isEmpty(device.getRegulationmode())) {
			heatingPic.setVisibility(View.INVISIBLE);
			coolingPic.setVisibility(View.INVISIBLE);
			mixedPic.setVisibility(View.INVISIBLE);
			thermostatSwitch.setVisibility(View.INVISIBLE);
			findViewById(R.id.change_temp_modes).setVisibility(View.INVISIBLE);
		}

		//noinspection Convert2Lambda
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The mode code is taken from the spinner's current position, so the float
				// argument is not used. The device's own mode, as a repaint selects it, is not
				// sent back.
				if(!new String[] {"AUTO", "ABSENCE", "COMFORT", "FROST"}[position].equalsIgnoreCase(device.getMode()))
					updateData(DATA_TYPE_TEMPMODE, 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		heatingPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All toggles are cleared after the click; the checked state comes back only from
				// the repaint after the device reports its new regulation mode.
				heatingPic.setChecked(false);
				coolingPic.setChecked(false);
				mixedPic.setChecked(false);
				updateData(DATA_TYPE_REGULATIONMODE, 1);
			}
		});

		coolingPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				heatingPic.setChecked(false);
				coolingPic.setChecked(false);
				mixedPic.setChecked(false);
				updateData(DATA_TYPE_REGULATIONMODE, 2);
			}
		});

		mixedPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				heatingPic.setChecked(false);
				coolingPic.setChecked(false);
				mixedPic.setChecked(false);
				updateData(DATA_TYPE_REGULATIONMODE, 3);
			}
		});

		thermostatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Turning the switch on always asks for HEATING (1), and turning it off sends OFF
				// (0); a repaint from the device's status sends nothing.
				if(scrolling) return;
				if(b) updateData(DATA_TYPE_REGULATIONMODE, 1);
				else updateData(DATA_TYPE_REGULATIONMODE, 0);
			}
		});
	}

	/**
	 * Builds commands of the form device type + address + code + CR LF; a failed send shows a
	 * toast, and the dialog state is otherwise not changed here.
	 */
	public void updateData(int dataType, float data)
	{
		if(dataType==DATA_TYPE_TEMPMODE) {
			
			String commandStr = device.getDeviceType() + device.getDeviceAddr();
			
			// A position outside 0 to 3 adds no code, so the command is only type and address.
			switch (modeSpinner.getSelectedItemPosition()) {
				case 0: // AUTO
					commandStr += "%M2\r\n";
					break;
				case 1: // ABSENCE
					commandStr += "%M1\r\n";
					break;
				case 2: // COMFORT
					commandStr += "%M5\r\n";
					break;
				case 3: // FROST
					commandStr += "%M6\r\n";
					break;
			}
			
			if (!sendData(commandStr)) {
				ShowError();
			}
			
		} else if (dataType==DATA_TYPE_REGULATIONMODE) {
		
			String commandStr = device.getDeviceType() + device.getDeviceAddr();
			
			switch ((int)data) {
				case 0: // OFF
					commandStr += "%R0\r\n";
					break;
				case 1: // HEATING
					commandStr += "%R1\r\n";
					break;
				case 2: // COOLING
					commandStr += "%R2\r\n";
					break;
				case 3: // MIXED
					commandStr += "%R3\r\n";
					break;
			}
			
			if (!sendData(commandStr)) {
				ShowError();
			}
		
		} else if (dataType==DATA_TYPE_TEMPCHANGE) {
			
			// A comma from the locale is replaced by a dot, e.g. "21,5" is sent as 21.5.
			String op = df.format(data);

			// COOLING sends only the U setpoint and HEATING only the T setpoint; any other
			// regulation mode, including none, sends both with the same value.
			if("COOLING".equalsIgnoreCase(device.getRegulationmode())) {
				if (!sendData(device.getDeviceType() + device.getDeviceAddr()+"%U"+op.replace(",", ".")+"\r\n")) {
					ShowError();
				}
			} else if("HEATING".equalsIgnoreCase(device.getRegulationmode())) {
				if (!sendData(device.getDeviceType() + device.getDeviceAddr()+"%T"+op.replace(",", ".")+"\r\n")) {
					ShowError();
				}
			} else {
				if (!sendData(device.getDeviceType() + device.getDeviceAddr()+"%T"+op.replace(",", ".")+"\r\n")) {
					ShowError();
				}
				if (!sendData(device.getDeviceType() + device.getDeviceAddr()+"%U"+op.replace(",", ".")+"\r\n")) {
					ShowError();
				}
			}
			
		}
	}
	
	/**
	 * Returns false when there is no service or the remote call throws; otherwise it returns what
	 * the service reports.
	 */
	public boolean sendData(String commandStr) {
		if(service==null) return false;
		boolean result =false;
		try {
			result = service.sendData(commandStr);
		} catch (RemoteException e) {
			Log.w("domRemote", e);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}

	public void ShowError(){
		// Uses the context saved in onCreate, so it must not be called before the dialog has been
		// created.
		Toast.makeText(context, R.string.t_failedtosendcommand, Toast.LENGTH_SHORT).show();
	}
}

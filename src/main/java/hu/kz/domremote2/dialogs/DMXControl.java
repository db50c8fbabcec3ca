/*
 * Dialog that lets the user set the DMX channel values of one DomintellDevice. Display type 10
 * gets a colour wheel with an on/off switch; any other type gets up to eight 0–255 sliders, shown
 * according to a bitmask. Each user change becomes a text command sent through
 * IServiceMethods.sendData, and the device's stored values change only after a successful send.
 * While the dialog is started it registers a binder callback with the service. DMX status messages
 * for this device then overwrite the stored values and, through a Handler, refresh the sliders.
 */
package hu.kz.domremote2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.IClientNotification;
import hu.kz.domremote2.widgets.CircularColorPicker;

import java.util.regex.Pattern;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class DMXControl extends Dialog {

	/**
	 * Shared model: onCreate reads its channel values, the sliders and setDMXColor write them
	 * after a send, and the notification callback overwrites them from status messages.
	 */
	private DomintellDevice device;
	private Context context;
	/**
	 * May be null: onStart and onStop then skip registration, and sendData catches the resulting
	 * exception and returns false.
	 */
	private IServiceMethods service = null;
	/**
	 * Filled only in the slider branch of onCreate; in RGB mode these stay null, which is why
	 * listviewUpdater checks the display type before touching them.
	 */
	private LinearLayout channel1, channel2, channel3, channel4, channel5, channel6, channel7, channel8;
	private DiscreteSeekBar sbchannel1, sbchannel2, sbchannel3, sbchannel4, sbchannel5, sbchannel6, sbchannel7, sbchannel8;
	private TextView channelLbl1, channelLbl2, channelLbl3, channelLbl4, channelLbl5, channelLbl6, channelLbl7, channelLbl8;
	/**
	 * True while the colour picker listener moves the switch, so the switch listener ignores that
	 * change instead of sending the colour a second time.
	 */
	private boolean colorAdjusting = false;


	public DMXControl(Context context, IServiceMethods service, DomintellDevice device) {
		super(context);
		this.service = service;
		this.device = device;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = getContext();
		SettingsProvider.getInstance(context);
		// A null device falls through to the slider layout, which then keeps the layout's own
		// visibility, labels and slider positions.
		if (device!=null && device.getDeviceDisplayType()==10) {
			setContentView(R.layout.change_dmx_rgb);
			TextView label = (TextView) findViewById(R.id.label);
			final CircularColorPicker colorpicker = (CircularColorPicker) findViewById(R.id.change_dmx_rgb_colorpicker);
			final SwitchCompat dmxSwitch = (SwitchCompat) findViewById(R.id.change_dmx_switch);
			label.setText(device.getLabel());
			// Builds an opaque ARGB int from the three stored channel values. For example, red
			// 255, green 128 and blue 0 give 0xFF000000 + 255*65536 + 128*256 = 0xFFFF8000; the
			// channel getters are 0-based indexes into the value array.
			int rgb = (int) ((0xFF <<24) + device.getDmxvalue(device.getRedChannel()) * Math.pow(2,16)
					+ (int)(device.getDmxvalue(device.getGreenChannel()) * Math.pow(2,8))
					+ device.getDmxvalue(device.getBlueChannel()));
			// All three channels at zero give opaque black, which shows the switch as off.
			if (rgb==Color.BLACK) {
				dmxSwitch.setChecked(false);
			} else {
				dmxSwitch.setChecked(true);
			}
			colorpicker.setColor(rgb);
			// setLayerType exists only from API 11, so older versions skip it.
			if (Constants.version>=Build.VERSION_CODES.HONEYCOMB)
				colorpicker.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			colorpicker.setOnColorChangedListener(new CircularColorPicker.OnColorChangedListener() {
				@Override
				public void colorChanged(int color) {
					colorAdjusting = true;
					setDMXColor(color);
					// Both 0 and opaque black count as off, since either sends 0 to all three
					// channels.
					if (color==0 || color==Color.BLACK) {
						dmxSwitch.setChecked(false);
					} else {
						dmxSwitch.setChecked(true);
					}
					colorAdjusting = false;
				}
			});
			dmxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (colorAdjusting) {
						return;
					}
					// Turning on resends the colour the picker holds. Turning off sends 0 to every
					// channel and shows black, so the picker matches the light.
					if (dmxSwitch.isChecked()) // kapcsol 
						setDMXColor(colorpicker.getColor());
					else {
						setDMXColor(0);
						colorpicker.setColor(Color.BLACK);
					}
				}
			});
			
		} else {
			
			setContentView(R.layout.change_dmx);
			TextView label = (TextView) findViewById(R.id.label);
			channel1 = (LinearLayout) findViewById(R.id.change_dmx_channel1);
			channel2 = (LinearLayout) findViewById(R.id.change_dmx_channel2);
			channel3 = (LinearLayout) findViewById(R.id.change_dmx_channel3);
			channel4 = (LinearLayout) findViewById(R.id.change_dmx_channel4);
			channel5 = (LinearLayout) findViewById(R.id.change_dmx_channel5);
			channel6 = (LinearLayout) findViewById(R.id.change_dmx_channel6);
			channel7 = (LinearLayout) findViewById(R.id.change_dmx_channel7);
			channel8 = (LinearLayout) findViewById(R.id.change_dmx_channel8);
			channelLbl1 = (TextView) findViewById(R.id.dmx_channel1);
			channelLbl2 = (TextView) findViewById(R.id.dmx_channel2);
			channelLbl3 = (TextView) findViewById(R.id.dmx_channel3);
			channelLbl4 = (TextView) findViewById(R.id.dmx_channel4);
			channelLbl5 = (TextView) findViewById(R.id.dmx_channel5);
			channelLbl6 = (TextView) findViewById(R.id.dmx_channel6);
			channelLbl7 = (TextView) findViewById(R.id.dmx_channel7);
			channelLbl8 = (TextView) findViewById(R.id.dmx_channel8);
			sbchannel1 = (DiscreteSeekBar) findViewById(R.id.dmx_slider1);
			sbchannel2 = (DiscreteSeekBar) findViewById(R.id.dmx_slider2);
			sbchannel3 = (DiscreteSeekBar) findViewById(R.id.dmx_slider3);
			sbchannel4 = (DiscreteSeekBar) findViewById(R.id.dmx_slider4);
			sbchannel5 = (DiscreteSeekBar) findViewById(R.id.dmx_slider5);
			sbchannel6 = (DiscreteSeekBar) findViewById(R.id.dmx_slider6);
			sbchannel7 = (DiscreteSeekBar) findViewById(R.id.dmx_slider7);
			sbchannel8 = (DiscreteSeekBar) findViewById(R.id.dmx_slider8);
			// 0..255 matches one DMX channel value and the two-digit hex values parsed in
			// notifyDeviceChanged.
			sbchannel1.setMax(255);
			sbchannel2.setMax(255);
			sbchannel3.setMax(255);
			sbchannel4.setMax(255);
			sbchannel5.setMax(255);
			sbchannel6.setMax(255);
			sbchannel7.setMax(255);
			sbchannel8.setMax(255);
			context.getResources();
	
			
			if (device!=null) {
				label.setText(device.getLabel());
				
				// All rows are hidden first and re-shown by bit, so a channel whose bit is clear
				// stays hidden.
				channel1.setVisibility(View.GONE);
				channel2.setVisibility(View.GONE);
				channel3.setVisibility(View.GONE);
				channel4.setVisibility(View.GONE);
				channel5.setVisibility(View.GONE);
				channel6.setVisibility(View.GONE);
				channel7.setVisibility(View.GONE);
				channel8.setVisibility(View.GONE);
				
				// getNumseekbars is a bitmask, bit n showing channel n+1; for example, 5 (binary
				// 101) shows channels 1 and 3. An empty device label leaves the layout's default
				// text.
				if ((device.getNumseekbars() & 1) == 1) {
					channel1.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl1().equals("")) {
						channelLbl1.setText(device.getChannelLbl1());
					}
				}
				if ((device.getNumseekbars() & 2) == 2) {
					channel2.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl2().equals("")) {
						channelLbl2.setText(device.getChannelLbl2());
					}
				}
				if ((device.getNumseekbars() & 4) == 4) {
					channel3.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl3().equals("")) {
						channelLbl3.setText(device.getChannelLbl3());
					}
				}
				if ((device.getNumseekbars() & 8) == 8) {
					channel4.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl4().equals("")) {
						channelLbl4.setText(device.getChannelLbl4());
					}
				}
				if ((device.getNumseekbars() & 16) == 16) {
					channel5.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl5().equals("")) {
						channelLbl5.setText(device.getChannelLbl5());
					}
				}
				if ((device.getNumseekbars() & 32) == 32) {
					channel6.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl6().equals("")) {
						channelLbl6.setText(device.getChannelLbl6());
					}
				}
				if ((device.getNumseekbars() & 64) == 64) {
					channel7.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl7().equals("")) {
						channelLbl7.setText(device.getChannelLbl7());
					}
				}
				if ((device.getNumseekbars() & 128) == 128) {
					channel8.setVisibility(View.VISIBLE);
					if (!device.getChannelLbl8().equals("")) {
						channelLbl8.setText(device.getChannelLbl8());
					}
				}
				// Hidden sliders are set too, so slider i+1 always holds value index i.
				sbchannel1.setProgress(device.getDmxvalue(0));
				sbchannel2.setProgress(device.getDmxvalue(1));
				sbchannel3.setProgress(device.getDmxvalue(2));
				sbchannel4.setProgress(device.getDmxvalue(3));
				sbchannel5.setProgress(device.getDmxvalue(4));
				sbchannel6.setProgress(device.getDmxvalue(5));
				sbchannel7.setProgress(device.getDmxvalue(6));
				sbchannel8.setProgress(device.getDmxvalue(7));
			}
			
			// One listener serves all eight sliders; each slider's tag tells which channel it
			// drives.
			DiscreteSeekBar.OnProgressChangeListener dmxslider = new DiscreteSeekBar.OnProgressChangeListener() {

				@Override
				public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
	
					// The tag is used as a 1-based channel number: it is sent as-is and stored at
					// index channel-1. For example, tag 3 at progress 200 sends type + address +
					// "-3%X200" and CR LF, with the value in decimal, and stores 200 at index 2.
					int channel = Integer.parseInt(seekBar.getTag().toString());
					// Only fires when the user lets go, so a drag sends one command instead of one
					// per step. The local value changes only after a successful send; with no
					// device nothing is sent.
					if (device != null && sendData(device.getDeviceType() + device.getDeviceAddr() + 
								"-" + channel + "%X" + seekBar.getProgress() + "\r\n")) {
						device.setDmxvalue(channel-1, seekBar.getProgress());
					} else {
						ShowError();
					}
				}
	
				@Override
				public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
				}
	
				@Override
				public void onProgressChanged(DiscreteSeekBar seekBar, int value,
						boolean fromUser) {
				}
			};
	
			sbchannel1.setOnProgressChangeListener(dmxslider);
			sbchannel2.setOnProgressChangeListener(dmxslider);
			sbchannel3.setOnProgressChangeListener(dmxslider);
			sbchannel4.setOnProgressChangeListener(dmxslider);
			sbchannel5.setOnProgressChangeListener(dmxslider);
			sbchannel6.setOnProgressChangeListener(dmxslider);
			sbchannel7.setOnProgressChangeListener(dmxslider);
			sbchannel8.setOnProgressChangeListener(dmxslider);
		}
	}
	
	/**
	 * Sends the red, green and blue parts of newColor as three channel commands, each numbered as
	 * the stored index plus 1, and sleeps 250 ms after each. The non-short-circuit & keeps all
	 * three sends going even after one fails. Stored values and the success toast follow only if
	 * all three succeeded; with a null device nothing is sent and nothing is shown.
	 */
	private void setDMXColor(int newColor) {
		Log.d("domRemote", "Color: " + Integer.toHexString(newColor));
		boolean success;
		if (device!=null) {
			int red = Color.red(newColor);
	        int green = Color.green(newColor);
	        int blue = Color.blue(newColor);
	        success = sendData(device.getDeviceType() + device.getDeviceAddr() + 
					"-" + (device.getRedChannel() + 1) + "%X" + red + "\r\n");
	        try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        success = success & sendData(device.getDeviceType() + device.getDeviceAddr() + 
					"-" + (device.getGreenChannel() + 1) + "%X" + green + "\r\n");
	        try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        success = success & sendData(device.getDeviceType() + device.getDeviceAddr() + 
					"-" + (device.getBlueChannel() + 1) + "%X" + blue + "\r\n");
	        try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (success) {
				device.setDmxvalue(device.getRedChannel(), red);
				device.setDmxvalue(device.getGreenChannel(), green);
				device.setDmxvalue(device.getBlueChannel(), blue);
				Toast.makeText(context, R.string.t_rgbsuccess, Toast.LENGTH_LONG).show();
			} else {
				ShowError();
			}
		}
	}
	
	/**
	 * Returns false both when the service reports failure and when the call throws; the exception
	 * is only logged.
	 */
	public boolean sendData(String myMessage) {
		boolean success = false;
		try {
			success = service.sendData(myMessage);
		} catch (Exception e) {
			Log.w("domRemote", e);
		}
		return success;
	}
	
	/**
	 * Shared failure message for the sliders and setDMXColor.
	 */
	public void ShowError() {
		Toast.makeText(context, R.string.t_failedtosendcommand, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Lets status messages reach notifyDeviceChanged while the dialog is started; onStop
		// removes the same binder, so the two calls stay paired.
		if (service!=null) {
			try {
				service.addNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				Log.e("domRemote", e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (service!=null) {
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				Log.e("domRemote", e.getMessage(), e);
			}
		}
	}

	
	/**
	 * Built without a Looper argument, so it runs posted work on the thread that constructed the
	 * dialog; notifyDeviceChanged posts slider updates here instead of touching views from the
	 * callback.
	 */
	final Handler dataHandler = new Handler();
	final Runnable listviewUpdater = new Runnable() {
		
		@Override
		public void run() {
			// RGB mode is skipped because its slider fields are never set.
			if (device!=null && device.getDeviceDisplayType()!=10) {
				sbchannel1.setProgress(device.getDmxvalue(0));
				sbchannel2.setProgress(device.getDmxvalue(1));
				sbchannel3.setProgress(device.getDmxvalue(2));
				sbchannel4.setProgress(device.getDmxvalue(3));
				sbchannel5.setProgress(device.getDmxvalue(4));
				sbchannel6.setProgress(device.getDmxvalue(5));
				sbchannel7.setProgress(device.getDmxvalue(6));
				sbchannel8.setProgress(device.getDmxvalue(7));
				
				sbchannel1.invalidate();
				sbchannel2.invalidate();
				sbchannel3.invalidate();
				sbchannel4.invalidate();
				sbchannel5.invalidate();
				sbchannel6.invalidate();
				sbchannel7.invalidate();
				sbchannel8.invalidate();
			}
		}
	};


	private IClientNotification notification = new IClientNotification.Stub() {
		
		@Override
		public void notifyDeviceChanged(String message) throws RemoteException {
			// Expected layout: characters 0-2 are the type, 3-8 a six-character device hex,
			// character 9 is skipped, and from 10 comes a sub-address ended by '-' or, if there is
			// none, 'X', followed by channel data. Failures inside the try are only logged.
			String devicetype = message.substring(0,3);
			try {
				if (Pattern.matches("DMX",devicetype)) {
					String devicehex = message.substring(3,9);
					String rest = message.substring(10).trim();
					String subAddr = "";
					if (rest.indexOf("-")>-1) {
						subAddr = rest.substring(0,rest.indexOf("-"));
					} else {
						subAddr = rest.substring(0,rest.indexOf("X"));
					}
					// Only messages whose hex and sub-address rebuild this device's address, as
					// hex + "-" + sub-address, are applied.
					if (device.getDeviceAddr().equals(devicehex + "-" + subAddr)) {
						String channelH = "";
						if (rest.indexOf("-")>-1) {
							channelH = rest.substring(rest.indexOf("-")+1).trim();
						} else {
							channelH = rest.substring(rest.indexOf("X")+1).trim();
						}
						// Channel data is read as two-digit hex pairs into indexes 0, 1, 2 and so
						// on. For example, rest "2-FF0080" gives sub-address 2 and values 255, 0
						// and 128 for indexes 0-2; an odd trailing digit is dropped by the integer
						// halving.
						for (int j=0;j<channelH.length()/2;j++) {
							int value = Integer.parseInt(channelH.substring(j*2,j*2+2).trim(), 16);
							device.setDmxvalue(j, value);
						}
						dataHandler.post(listviewUpdater);
					}
				}
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
		}
		
		@Override
		public void notifyEventWarning(int event, String param)
				throws RemoteException {
		}
		
		@Override
		public void notifyEvent(int event) throws RemoteException {
		}
	};
}

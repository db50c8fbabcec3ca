/*
 * Shows the control row for one home-automation device, picked by the "DEVICEID" extra from
 * Constants.deviceIdMap, and turns taps, long presses, slider drags and dimmer-wheel moves into
 * text commands sent through the bound NetworkService. onCreate binds the service, resolves the
 * device, maps generic device types to a widget kind through the display type, inflates the
 * matching layout and wires its listeners. Commands are built as device type plus address plus a
 * code, and a failed send shows a toast. When the service reports a device change, listviewUpdater
 * is posted to the main thread and rebuilds the whole view from the device's current state. The
 * service reference exists only between onServiceConnected and onServiceDisconnected, and
 * onDestroy unregisters and unbinds.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.ArrayWheelAdapter;
import hu.kz.domremote2.adapters.DeviceListViewAdapter;
import hu.kz.domremote2.listeners.OnWheelChangedListener;
import hu.kz.domremote2.listeners.OnWheelScrollListener;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.widgets.AnimSeekBarDrawable;
import hu.kz.domremote2.widgets.WheelView;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

@Deprecated
public class Control extends Activity {
	/**
	 * Ends most commands; the MEM codes, the VAR/SYS/BIR/TRP/DMR toggle, the TPL temperature codes
	 * and the wheel dimming codes are sent without it.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Resolved once in onCreate and shared by the updater, the click handlers and the slider
	 * listener, which also writes its value back with setValue.
	 */
	private DomintellDevice device;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; onDestroy checks
	 * it before unregistering.
	 */
	private IServiceMethods service = null;
	/**
	 * The same instance given to bindService in onCreate has to be passed to unbindService in
	 * onDestroy.
	 */
	private NetworkServiceConnection conn = null;
	/**
	 * True while the dimmer wheel is being dragged, so changedListener sends nothing per step and
	 * only onScrollingFinished sends the final position; it is also held true while the wheel is
	 * first set up.
	 */
	private boolean scrolling = false;
	/**
	 * Set to this in onCreate and used for dialogs, toasts and system-service lookups, including
	 * from inside listviewUpdater.
	 */
	private Context context;
	/**
	 * Built in onCreate and reused by listviewUpdater when it re-inflates a slider, so the updater
	 * relies on onCreate having run first.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener;
	private View.OnLongClickListener longClickListener;

	/**
	 * Loaded from string resources in onCreate; on and off label the clock row, unknown fills text
	 * rows that have no reading.
	 */
	private String on;
	private String off;
	private String unknown;

	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted from
	 * binder callbacks run their view work on that thread.
	 */
	final Handler dataHandler = new Handler();
	/**
	 * Rebuilds the whole content view from the device's current fields. It runs for each
	 * device-change notification and once directly from onCreate for types that reach onCreate's
	 * final branch. Each run calls setContentView again, so all old views and their listeners are
	 * replaced and rewired.
	 */
	final Runnable listviewUpdater = new Runnable() {
		@Override
		public void run() {
			// Notifications can still arrive after the device lookup failed, because the
			// notification callback is registered as soon as the service connects.
			if (device == null)
				return;

			String type = device.getDeviceType();
			// Generic types take their widget kind from the display type; for example, a VAR with
			// display type 1 becomes DIMMER and gets the slider. Any other display type keeps the
			// raw type, which then matches its own branch below: VAR, SYS and MEM use the on/off
			// row, PBL the push row, and BPL and BRL the temperature text. FAN matches no branch
			// and ends in the plain text layout.
			if (Pattern.matches("SYS|VAR|PBL|BPL|BRL", type) || type.equals("MEM")) {
				switch (device.getDeviceDisplayType()) {
					case 1:
						type = "DIMMER";
						break;
					case 2:
						type = "PUSH";
						break;
					case 3:
						type = "TEMP";
						break;
					case 4:
						type = "SWITCH";
						break;
					case 5:
						type = "INDICATOR";
						break;
					case 6:
						type = "SHUTTER";
						break;
					case 7:
						type = "SOUND";
						break;
					case 8:
						type = "FAN";
						break;
				}
			}

			// Pattern.matches needs the whole string to match and the first matching branch wins;
			// "BU3" matches BU[0-9], but "BU12" does not.
			if (Pattern.matches("CUSTOM", type)) {
				setContentView(R.layout.listitem_layout);
			} else if (Pattern.matches("DIM|D10|DIMMER|DMX|DAL", type)) {
				setContentView(R.layout.listitem_layout_slider);
				SeekBar sb = (SeekBar) findViewById(R.id.listitem_layout_slider);
				sb.setOnSeekBarChangeListener(seekListener);
				// Progress is stored as an offset from min. For min 10, max 90 and value 50, the
				// bar max is 80 and the progress is 40.
				int range = device.getMax() - device.getMin();
				sb.setMax(range);
				// The drawable flag compares the raw value with half the range: with range 80, a
				// value of 50 gives false and a value of 30 gives true.
				sb.setProgressDrawable(new AnimSeekBarDrawable(context.getResources(), device.getValue() >= range / 2 ? false : true, sb));
				sb.setProgress(device.getValue() - device.getMin());
			} else if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", type)) {
				// BU buttons belong to the switch group but use the LED layout instead of the
				// on/off toggle.
				if (Pattern.matches("BU[0-9]", type)) {
					setContentView(R.layout.listitem_layout_led);
					ToggleButton tb = (ToggleButton) findViewById(R.id.listitem_layout_led);
					if (tb != null) {
						tb.setOnLongClickListener(longClickListener);
						if (device.getValue() == 1)
							tb.setChecked(true);
					}
				} else {
					setContentView(R.layout.listitem_layout_onoff);
					ToggleButton tb = (ToggleButton) findViewById(R.id.listitem_layout_onoff);
					if (tb != null) {
						tb.setOnLongClickListener(longClickListener);
						if (device.getValue() == 1)
							tb.setChecked(true);
					}
				}
			} else if (Pattern.matches("TRV|TPV|V24|SHUTTER", type)) {
				setContentView(R.layout.listitem_layout_updown);
				final ToggleButton btnup = (ToggleButton) findViewById(R.id.listitem_layout_up);
				final ToggleButton btndown = (ToggleButton) findViewById(R.id.listitem_layout_down);

				// A value of 1 presses up, -1 presses down and 0 releases both; any other value
				// leaves the buttons as the layout inflates them.
				if (device.getValue() == 0) {
					btnup.setChecked(false);
					btndown.setChecked(false);
				} else if (device.getValue() == 1) {
					btnup.setChecked(true);
					btndown.setChecked(false);
				} else if (device.getValue() == -1) {
					btnup.setChecked(false);
					btndown.setChecked(true);
				}
			} else if (Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH", type)) {
				setContentView(R.layout.listitem_layout_push);
			} else if (Pattern.matches("AMP|SOUND", type)) {
				setContentView(R.layout.listitem_layout_text);
				TextView tv = (TextView) findViewById(R.id.listitem_layout_infotext);
				// Tuner text: freq 98 and minfreq 5 (tenths) show "98.5 Mhz".
				if (device.getOutput() != null && device.getOutput().equalsIgnoreCase("TUNE")) {
					tv.setText("[ " + device.getOutput().toUpperCase() + " ] " + device.getFreq() + "."
							+ device.getMinfreq() + " Mhz");
				} else if (device.getOutput() == null || device.getOutput().equals("")) {
					tv.setText("[" + unknown + "]");
				} else {
					tv.setText("[ " + device.getOutput().toUpperCase() + " ]");
				}
			} else if (Pattern.matches("CLK", type)) {
				setContentView(R.layout.listitem_layout_text);
				TextView tv = (TextView) findViewById(R.id.listitem_layout_infotext);
				// Bit 7 of days picks the label: days 0x05 has the bit clear and shows the on
				// text, while 0x85 has it set and shows the off text.
				if (((device.getDays() & 0x80) >> 7) != 0x1) {
					tv.setText("[ " + on + " ] " + device.getTime());
				} else {
					tv.setText("[ " + off + " ] " + device.getTime());
				}
			} else if (Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP", type)) {
				setContentView(R.layout.listitem_layout_text);
				TextView tv = (TextView) findViewById(R.id.listitem_layout_infotext);
				// With mode "comfort" and currtemp "21.5", the row reads "[ COMFORT ] 21.5  °C".
				if (device.getMode() == null || device.getMode().equals(""))
					tv.setText("[" + unknown + "]");
				else {
					StringBuilder sb = new StringBuilder().append("[ ").append(device.getMode().toUpperCase())
							.append(" ] ").append(device.getCurrtemp())
							.append("  \u00b0C");
					tv.setText(sb.toString());
				}
			} else if (Pattern.matches("TPR", type)) {
				setContentView(R.layout.listitem_layout_listview);
				ListView lv = (ListView) findViewById(R.id.listitem_layout_listview);
				// The child devices of the TPR group are listed through DeviceListViewAdapter
				// inside this single row.
				DeviceListViewAdapter adapter = new DeviceListViewAdapter(context, R.layout.listitem_layout,
						R.id.listitem_label, device.getChildDevices(), null, null);
				lv.setAdapter(adapter);

				// size of group for TPR
				LinearLayout ly = (LinearLayout) findViewById(R.id.listitem_layout_base);
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// Rotations 0 and 180 use the taller minimum height, the other two the shorter one.
				int orient = wm.getDefaultDisplay().getOrientation();
				if (orient == Surface.ROTATION_0 || orient == Surface.ROTATION_180) {
					// At density 2 this gives 800 px for rotations 0 and 180 and 560 px otherwise.
					ly.setMinimumHeight((int) (400 * getResources().getDisplayMetrics().density));
				} else {
					ly.setMinimumHeight((int) (280 * getResources().getDisplayMetrics().density));
				}

			} else if (Pattern.matches("LED|DET|INDICATOR", type)) {
				setContentView(R.layout.listitem_layout_led);
				ToggleButton tb = (ToggleButton) findViewById(R.id.listitem_layout_led);
				if (tb != null) {
					if (device.getValue() == 1)
						tb.setChecked(true);
				}
			} else {
				// This catches types no pattern above matches, such as FAN.
				setContentView(R.layout.listitem_layout_text);
			}

			// set devicelabel
			TextView tvlabel = (TextView) findViewById(R.id.listitem_label);
			// The layouts used here are expected to contain both listitem_label and
			// listitem_layout_icon.
			tvlabel.setText(device.getLabel());

			ImageView iv = (ImageView) findViewById(R.id.listitem_layout_icon);
			// set icon
			if (device.getGlyph().equals("") || Constants.glyphMap.get(device.getGlyph()) == null) {
				iv.setImageBitmap(null);
				iv.setVisibility(View.GONE);
			} else {
				Integer resid = Constants.glyphMap.get(device.getGlyph());
				iv.setImageResource(resid);
				iv.setVisibility(View.VISIBLE);
			}

			// The label's LinearLayout parent stands for the whole row. It gets a minimum width of
			// 300 dp for rotations 0 and 180 and 400 dp otherwise; for example, density 1 on a
			// 1280 px wide screen counts as density 2, giving 600 px.
			if (tvlabel != null && tvlabel.getParent() instanceof LinearLayout) {
				LinearLayout parent = (LinearLayout) tvlabel.getParent();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int orient = wm.getDefaultDisplay().getOrientation();
				float density = getResources().getDisplayMetrics().density;
				// treat wide screens at density 1 as double density
				if (density == 1 && getResources().getDisplayMetrics().widthPixels >= 1024)
					density = 2;
				if (orient == Surface.ROTATION_0 || orient == Surface.ROTATION_180) {
					parent.setMinimumWidth((int) (300 * density));
				} else {
					parent.setMinimumWidth((int) (400 * density));
				}

				// The listeners must be attached again on each rebuild because setContentView
				// replaced the views that held the previous ones.
				parent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listitem_buttonClick(v);
					}
				});
				parent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return listitem_buttonLongClick(v);
					}
				});
			}
		}
	};

	/**
	 * Unregisters the notification callback before unbinding, while the service reference is still
	 * usable; with no service (not connected yet, or disconnected) it only unbinds.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (service != null)
				service.removeNotificationRequester(notification.asBinder());
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		// Runs even if the service never connected, because the binding itself was made in
		// onCreate.
		unbindService(conn);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before any setContentView, which is why it is the first call after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;
		conn = new NetworkServiceConnection();
		// Binding is asynchronous, so service is still null while the layout below is built.
		bindService(new Intent(this, NetworkService.class), conn, Context.BIND_AUTO_CREATE);

		Intent intent = getIntent();
		String deviceuid = intent.getStringExtra("DEVICEID");
		on = getResources().getString(R.string.l_on);
		off = getResources().getString(R.string.l_off);
		unknown = getResources().getString(R.string.l_unknown);

		// Sends only when the drag ends, as type + address + "%D" + (min + progress); min 0 and
		// progress 45 send "%D45". A failed or thrown send sets the bar back to the last known
		// value, and a successful one stores the new value in the device at once.
		seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (device != null) {
					boolean sentit = false;
					try {
						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr() + "%D" + (device.getMin() + seekBar.getProgress())
								+ CRLF);
					} catch (RemoteException e) {
						Log.w("domRemote", e);
					}
					if (!sentit) {
						seekBar.setProgress(device.getValue() - device.getMin());
						ShowError();
					} else {
						device.setValue(device.getMin() + seekBar.getProgress());
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		};

		longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return listitem_buttonLongClick(v);
			}
		};

		// A missing map finishes silently, while an unknown id shows a toast first; either way the
		// binding made above is released later in onDestroy.
		if (Constants.deviceIdMap != null) {
			device = Constants.deviceIdMap.get(deviceuid);
			if (device != null) {
				// based on devicetype...
				String type = device.getDeviceType();
				if (Pattern.matches("SYS|VAR|PBL|BPL|BRL", type) || type.equals("MEM")) {
					switch (device.getDeviceDisplayType()) {
						case 1:
							type = "DIMMER";
							break;
						case 2:
							type = "PUSH";
							break;
						case 3:
							type = "TEMP";
							break;
						case 4:
							type = "SWITCH";
							break;
						case 5:
							type = "INDICATOR";
							break;
						case 6:
							type = "SHUTTER";
							break;
						case 7:
							type = "SOUND";
							break;
						case 8:
							type = "FAN";
							break;
					}
				}

				if (Pattern.matches("CUSTOM", type)) {
					setContentView(R.layout.listitem_layout);
				} else if (Pattern.matches("DIM|D10|DIMMER|DMX|DAL", type)) {
					setContentView(R.layout.listitem_layout_slider);
					SeekBar sb = (SeekBar) findViewById(R.id.listitem_layout_slider);
					sb.setOnSeekBarChangeListener(seekListener);
					// Only this slider gets the long-click listener; the updater's slider branch
					// attaches just the seek listener.
					sb.setOnLongClickListener(longClickListener);
					int range = device.getMax() - device.getMin();
					sb.setMax(range);
					sb.setProgressDrawable(new AnimSeekBarDrawable(context.getResources(), device.getValue() >= range / 2 ? false : true, sb));
					sb.setProgress(device.getValue() - device.getMin());
				} else if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", type)) {
					if (Pattern.matches("BU[0-9]", type)) {
						setContentView(R.layout.listitem_layout_led);
						ToggleButton tb = (ToggleButton) findViewById(R.id.listitem_layout_led);
						if (tb != null) {
							tb.setOnLongClickListener(longClickListener);
							if (device.getValue() == 1)
								tb.setChecked(true);
						}
					} else {
						setContentView(R.layout.listitem_layout_onoff);
						ToggleButton tb = (ToggleButton) findViewById(R.id.listitem_layout_onoff);
						if (tb != null) {
							tb.setOnLongClickListener(longClickListener);
							if (device.getValue() == 1)
								tb.setChecked(true);
						}
					}
				} else if (Pattern.matches("TRV|TPV|V24|SHUTTER", type)) {
					setContentView(R.layout.listitem_layout_updown);
					final ToggleButton btnup = (ToggleButton) findViewById(R.id.listitem_layout_up);
					final ToggleButton btndown = (ToggleButton) findViewById(R.id.listitem_layout_down);

					if (device.getValue() == 0) {
						btnup.setChecked(false);
						btndown.setChecked(false);
					} else if (device.getValue() == 1) {
						btnup.setChecked(true);
						btndown.setChecked(false);
					} else if (device.getValue() == -1) {
						btnup.setChecked(false);
						btndown.setChecked(true);
					}
				} else if (Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH", type)) {
					setContentView(R.layout.listitem_layout_push);
				} else if (Pattern.matches("TPR", type)) {
					setContentView(R.layout.listitem_layout_listview);
					ListView lv = (ListView) findViewById(R.id.listitem_layout_listview);
					DeviceListViewAdapter adapter = new DeviceListViewAdapter(this, R.layout.listitem_layout,
							R.id.listitem_label, device.getChildDevices(), null, null);
					lv.setAdapter(adapter);

					// size of group for TPR
					LinearLayout ly = (LinearLayout) findViewById(R.id.listitem_layout_base);
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					int orient = wm.getDefaultDisplay().getOrientation();
					if (orient == Surface.ROTATION_0 || orient == Surface.ROTATION_180) {
						ly.setMinimumHeight((int) (400 * getResources().getDisplayMetrics().density));
					} else {
						ly.setMinimumHeight((int) (280 * getResources().getDisplayMetrics().density));
					}
				} else if (Pattern.matches("LED|DET|INDICATOR", type)) {
					setContentView(R.layout.listitem_layout_led);
					ToggleButton tb = (ToggleButton) findViewById(R.id.listitem_layout_led);
					if (tb != null) {
						if (device.getValue() == 1)
							tb.setChecked(true);
					}
				} else {
					// the text rows (sound, clock, temperature) fill their reading as a change does
					listviewUpdater.run();
				}

				// set devicelabel
				TextView tvlabel = (TextView) findViewById(R.id.listitem_label);
				// For types that ran listviewUpdater above, the label, icon, width and row
				// listeners below are applied a second time to the same views.
				tvlabel.setText(device.getLabel());

				ImageView iv = (ImageView) findViewById(R.id.listitem_layout_icon);
				// set icon
				if (device.getGlyph().equals("") || Constants.glyphMap.get(device.getGlyph()) == null) {
					iv.setImageBitmap(null);
					iv.setVisibility(View.GONE);
				} else {
					Integer resid = Constants.glyphMap.get(device.getGlyph());
					iv.setImageResource(resid);
					iv.setVisibility(View.VISIBLE);
				}

				if (tvlabel != null && tvlabel.getParent() instanceof LinearLayout) {
					LinearLayout parent = (LinearLayout) tvlabel.getParent();
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					int orient = wm.getDefaultDisplay().getOrientation();
					float density = getResources().getDisplayMetrics().density;
					// treat wide screens at density 1 as double density
					int densmultip = 1;
					// Same rule as in the updater: density 1 on a screen at least 1024 px wide
					// doubles the width, so 300 × 1 × 2 gives 600 px.
					if (density == 1 && getResources().getDisplayMetrics().widthPixels >= 1024)
						densmultip = 2;
					if (orient == Surface.ROTATION_0 || orient == Surface.ROTATION_180) {
						parent.setMinimumWidth((int) (300 * density * densmultip));
					} else {
						parent.setMinimumWidth((int) (400 * density * densmultip));
					}

					parent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listitem_buttonClick(v);
						}
					});
					parent.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return listitem_buttonLongClick(v);
						}
					});
				}
			} else {
				Toast.makeText(this, R.string.t_devicenotfound, Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Uses the same type mapping, then sends commands according to the widget kind. Any exception
	 * inside, including RemoteException from sendData, ends the method at the outer catch without
	 * a toast. The pauses between pulse sends run on the thread that delivered the click.
	 */
	public void listitem_buttonClick(View v) {
		try {
			// switch commands or dimming
			if (device != null && !Pattern.matches("TPR", device.getDeviceType())) {
				String type = device.getDeviceType();
				if (Pattern.matches("SYS|VAR|PBL|BPL|BRL", type) || type.equals("MEM")) {
					switch (device.getDeviceDisplayType()) {
						case 1:
							type = "DIMMER";
							break;
						case 2:
							type = "PUSH";
							break;
						case 3:
							type = "TEMP";
							break;
						case 4:
							type = "SWITCH";
							break;
						case 5:
							type = "INDICATOR";
							break;
						case 6:
							type = "SHUTTER";
							break;
						case 7:
							type = "SOUND";
							break;
						case 8:
							type = "FAN";
							break;
					}
				}

				// The TPR group is excluded from this branch and handled further down through the
				// clicked view's tag.
				boolean sentit = false;
				if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", type)) {
					ToggleButton btn = null;
					if (v instanceof ToggleButton)
						btn = (ToggleButton) v;
					// Raw type MEM appears here only when the display type is none of 1 to 8; a
					// current value of 1 sends %O and any other value sends %I.
					if (type.equals("MEM")) {
						String command = (device.getValue() == 1 ? "%O" : "%I");
						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr() + command);
						if (!sentit) {
							ShowError();
						}
					} else if (type.equals("VAR") || type.equals("SYS") || type.equals("BIR") || type.equals("TRP") || type.equals("DMR")) {
						if (btn != null) {
							btn.setChecked((btn.isChecked() ? false : true));
						}

						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr());
						if (!sentit) {
							ShowError();
						}
					} else {
						// button state
						if (btn != null) {
							btn.setChecked((btn.isChecked() ? false : true));
						}

						// toggle onoff
						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr() + "%P1"
								+ CRLF);
						// Other switch kinds are pulsed: %P2 follows %P1 after 200 ms, and only if
						// %P1 was sent.
						if (sentit) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sentit = service.sendData(device.getDeviceType() +
									device.getDeviceAddr() + "%P2"
									+ CRLF);
							if (!sentit) {
								ShowError();
							}
						} else {
							ShowError();
						}
					}
				} else if (Pattern.matches("TRV|TPV|V24|SHUTTER", type)) {
					// The up branch releases its sibling down button, sends %O and, after 250 ms,
					// sends the move code only if the clicked toggle is now checked. Tapping a
					// checked button again therefore sends %O alone. Any view other than the up
					// toggle takes the down branch.
					ViewParent vp = v.getParent();
					String command = "";
					// updown
					if (v.getId() == R.id.listitem_layout_up) {
						// unpress down
						if (vp instanceof RelativeLayout) {
							ToggleButton btndown = (ToggleButton) ((RelativeLayout) vp)
									.findViewById(R.id.listitem_layout_down);
							if (btndown != null)
								btndown.setChecked(false);
						}

						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr() + "%O"
								+ CRLF);
						if (!sentit) {
							ShowError();
							return;
						}

						// pulse
						try {
							Thread.sleep(250);
						} catch (Exception ex) {
						}

						// send the move command only while the button is pressed
						if (((ToggleButton) v).isChecked()) {
							// memory devices use their own command
							if (device.getDeviceType().equals("MEM"))
								command = "%H";
							else
								command = "%I";

							sentit = service.sendData(device.getDeviceType() +
									device.getDeviceAddr() + command
									+ CRLF);
							if (!sentit) {
								ShowError();
							}
						}
					} else {
						// unpress up
						if (vp instanceof RelativeLayout) {
							ToggleButton btnup = (ToggleButton) ((RelativeLayout) vp)
									.findViewById(R.id.listitem_layout_up);
							if (btnup != null)
								btnup.setChecked(false);
						}

						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr() + "%O"
								+ CRLF);
						if (!sentit) {
							ShowError();
							return;
						}

						// pulse
						try {
							Thread.sleep(250);
						} catch (Exception ex) {
						}

						// The down move targets the next address: the last character is parsed as
						// a number and incremented, so "0012" becomes "0013". A non-digit last
						// character makes parseInt throw, and the click ends at the outer catch.
						String addr = device.getDeviceAddr();
						String lastDigit = addr.substring(addr.length() - 1);
						String frontPart = addr.substring(0, addr.length() - 1);

						// send the move command only while the button is pressed
						if (((ToggleButton) v).isChecked()) {
							// memory devices use their own command, others the next output
							if (device.getDeviceType().equals("MEM"))
								command = device.getDeviceAddr() + "%L";
							else
								command = frontPart + (Integer.parseInt(lastDigit) + 1) + "%I";

							sentit = service.sendData(device.getDeviceType() +
									command + CRLF);
							if (!sentit) {
								ShowError();
							}
						}
					}
				} else if (Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH", type)) {
					// The push row sends %P1 and then %P2 200 ms later, but only after %P1
					// succeeded.
					sentit = service.sendData(device.getDeviceType() +
							device.getDeviceAddr() + "%P1" + CRLF);
					if (sentit) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr() + "%P2" + CRLF);
						if (!sentit) {
							ShowError();
						}
					} else {
						ShowError();
					}
				} else if (Pattern.matches("LED|DET|INDICATOR", type)) {
					// LED kinds only display state: a click sets the toggle back to the device
					// value, so the tap does not change it and nothing is sent.
					if (v instanceof ToggleButton) {
						ToggleButton btn = (ToggleButton) v;
						btn.setChecked(device.getValue() == 1 ? true : false);
					} else {
						View tmp = v.findViewById(R.id.listitem_layout_led);
						if (tmp instanceof ToggleButton) {
							ToggleButton btn = (ToggleButton) tmp;
							btn.setChecked(device.getValue() == 1 ? true : false);
						}
					}
				}
			} else if (v.getTag() instanceof Integer && Pattern.matches("TPR", device.getDeviceType())) {
				int tagval = (Integer) v.getTag();
				if (tagval > -1 && tagval < device.getChildDevices().size()) {
					DomintellDevice tpl = device.getChildDevices().get(tagval);
					boolean sentit = false;

					if (Pattern.matches("TPL", tpl.getDeviceType())) {
						if (v.getId() == R.id.listitem_layout_minus) {
							// A TPL child with currtemp "21.5" gets "%T21.0" from minus and
							// "%T22.0" from plus, because the float plus the double 0.5 is printed
							// as a double.
							float temptemp = Float.parseFloat(tpl.getCurrtemp());
							sentit = service.sendData(tpl.getDeviceType() +
									tpl.getDeviceAddr() + "%T" + (temptemp - 0.5));
							if (!sentit) {
								ShowError();
							}
						} else if (v.getId() == R.id.listitem_layout_plus) {
							float temptemp = Float.parseFloat(tpl.getCurrtemp());
							sentit = service.sendData(tpl.getDeviceType() +
									tpl.getDeviceAddr() + "%T" + (temptemp + 0.5));
							if (!sentit) {
								ShowError();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Always returns true, so a long press is consumed and no click follows it.
	 */
	public boolean listitem_buttonLongClick(View v) {
		if (device != null) {
			String type = device.getDeviceType();
			if (Pattern.matches("SYS|VAR|PBL|BPL|BRL", type) || type.equals("MEM")) {
				switch (device.getDeviceDisplayType()) {
					case 1:
						type = "DIMMER";
						break;
					case 2:
						type = "PUSH";
						break;
					case 3:
						type = "TEMP";
						break;
					case 4:
						type = "SWITCH";
						break;
					case 5:
						type = "INDICATOR";
						break;
					case 6:
						type = "SHUTTER";
						break;
					case 7:
						type = "SOUND";
						break;
					case 8:
						type = "FAN";
						break;
					// Display type 9 exists only in this mapping; ENTRYPHONE matches none of the
					// branches below, so a long press does nothing for it.
					case 9:
						type = "ENTRYPHONE";
						break;
				}
			}

			// This is checked before the switch group, so BU buttons get the long pulse here: %P3,
			// then %P4 after 1.5 s. SFE is excluded even though it matches the push pattern.
			if ((Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH", type) && !type.equalsIgnoreCase("SFE"))
					|| Pattern.matches("BU[0-9]", type)) {
				boolean sentit = false;
				try {
					sentit = service.sendData(device.getDeviceType() +
							device.getDeviceAddr() + "%P3" + CRLF);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (sentit) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						sentit = service.sendData(device.getDeviceType() +
								device.getDeviceAddr() + "%P4" + CRLF);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if (!sentit) {
						ShowError();
					}
				} else {
					ShowError();
				}
			} else if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", type)) {
				// mem
				if (device.getDeviceType().equals("MEM")) {
					final Dialog d = new Dialog(context);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.switch_onoff);

					ToggleButton btnoff = (ToggleButton) d.findViewById(R.id.btn_off);
					ToggleButton btnon = (ToggleButton) d.findViewById(R.id.btn_on);

					btnoff.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							boolean sentit = false;
							try {
								sentit = service.sendData(device.getDeviceType() + device.getDeviceAddr() + "%O");
							} catch (RemoteException e) {}
							if (!sentit) {
								dataHandler.post(showError);
							}
						}
					});

					btnon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							boolean sentit = false;
							try {
								sentit = service.sendData(device.getDeviceType() + device.getDeviceAddr() + "%I");
							} catch (RemoteException e) {}
							if (!sentit) {
								dataHandler.post(showError);
							}
						}
					});
					d.show();
				}
			} else if (Pattern.matches("DIM|D10|DIMMER|DMX|DAL", type) && !Pattern.matches("DMX", type)) {
				// show pop-up dialog for dimming value
				final Dialog d = new Dialog(context);
				// DMX is excluded above, so only the other dimmer kinds open this wheel dialog.
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.changedimmerwheel);

				// Holds one entry per integer from min to max with at least two digits; min 0 and
				// max 100 give 101 entries, "00" up to "100".
				final String values[] = new String[device.getMax() - device.getMin() + 1];
				DecimalFormat decimalFormat = new DecimalFormat("##00");
				for (int i = device.getMin(); i <= device.getMax(); i++)
					values[i - device.getMin()] = decimalFormat.format(i);

				ArrayWheelAdapter<String> wheel = new ArrayWheelAdapter<String>(context, values);
				wheel.setItemResource(R.layout.wheel_text_item);
				wheel.setItemTextResource(R.id.wheel_text);

				// Handles changes outside a drag by sending newValue; during a drag, scrolling
				// suppresses it.
				final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue, int newValue) {
						if (!scrolling) {
							boolean sentit = false;
							try {
								sentit = service.sendData(device.getDeviceType() + device.getDeviceAddr() + "%D" + newValue);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							if (!sentit) {
								dataHandler.post(showError);
							}
						}
					}
				};

				// When scrolling ends, the formatted entry at the wheel's current item is sent, so
				// with min 0, item 5 sends "%D05".
				final OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
					@Override
					public void onScrollingStarted(WheelView wheel) {
						scrolling = true;
					}

					@Override
					public void onScrollingFinished(WheelView wheel) {
						scrolling = false;
						boolean sentit = false;
						try {
							sentit = service.sendData(device.getDeviceType() + device.getDeviceAddr() + "%D" + values[wheel.getCurrentItem()]);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (!sentit) {
							dataHandler.post(showError);
						}
					}
				};

				Log.d("domRemote", "wheel pos: " + (device.getValue() - device.getMin()));
				Log.d("domRemote", "dev value: " + device.getValue());
				// setCurrentItem runs before the listeners are attached, so placing the wheel at
				// value minus min (value 40 with min 10 gives item 30) sends no command.
				scrolling = true;
				WheelView wheelView = (WheelView) d.findViewById(R.id.dimmerwheel);
				wheelView.setViewAdapter(wheel);
				wheelView.setCurrentItem(device.getValue() - device.getMin());
				wheelView.addChangingListener(changedListener);
				wheelView.addScrollingListener(scrollListener);
				scrolling = false;
				d.show();
			}
		}
		return true;
	}

	/**
	 * Raises the toast directly; the showError runnable below wraps it so that listeners can post
	 * it through dataHandler instead.
	 */
	public void ShowError() {
		Toast.makeText(context, R.string.t_failedtosendcommand,
				Toast.LENGTH_SHORT).show();
	}

	final Runnable showError = new Runnable() {
		@Override
		public void run() {
			ShowError();
		}
	};

	/**
	 * Registers the notification callback once the binder arrives; a failure is only logged. A
	 * later reconnect runs onServiceConnected again and registers it again.
	 */
	class NetworkServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// Converts the raw binder into the AIDL interface so its methods can be called.
			service = IServiceMethods.Stub.asInterface(boundService);
			try {
				service.addNotificationRequester(notification.asBinder());
			} catch (Exception e) {
				Log.w("domRemote", e);
			}
		}

		/**
		 * Clearing the reference lets onDestroy skip unregistering from a service that is gone.
		 */
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	// listen for Service messages
	private IClientNotification notification = new IClientNotification.Stub() {
		@Override
		public void notifyEvent(int eType) throws RemoteException {}

		// Binder callbacks arrive off the main thread, so the rebuild is posted to dataHandler. It
		// runs for any changed device id, not only the one shown here.
		@Override
		public void notifyDeviceChanged(String deviceid) throws RemoteException {
			dataHandler.post(listviewUpdater);
		}

		@Override
		public void notifyEventWarning(int eType, String info) throws RemoteException {}
	};

}

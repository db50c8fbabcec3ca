package hu.kz.domremote2.dialogs;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.triggertrap.seekarc.SeekArc;

import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.views.IClientNotification;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * This dialog allows to change the temperature of TPL devices.
 * 
 * 
 */
public class TplTempDialog extends Dialog {
	private SeekArc tempArc;
	private TextView setPointText;
	private TextView timeText;
	private DecimalFormat df = new DecimalFormat("##00.0");
	private int min = 10;
	private int max = 30;
	private String tempUnit;
	private Context context;

	/**
	 * the interface realizing the communication with the service. It allows to
	 * send a command through it, and defines the behavior on receiving an event
	 * from the service.
	 */

	private IServiceMethods service;

	final Handler dataHandler = new Handler();
	final Runnable listviewUpdater = new Runnable() {
		public void run() {
			if (device != null) {
				try {
					setPointText.setText(df
							.format(Float.parseFloat(device.getCurrtemp()))
							+ " " + tempUnit);
					// Progress counts half degrees above min, so 21.5 with min 10 gives (21.5 - 10) *
					// 2 = 23.
					float progr = Float.parseFloat(device.getCurrtemp()) - min;
					tempArc.setProgress((int) (progr * 2));
				} catch (Exception e) {
					// a temperature that is not a number leaves the arc as it is
				}
			}

		}
	};

	private DomintellDevice device;
	private IClientNotification notification = new IClientNotification.Stub() {
		/**
		 * When we receive the notification from the server, we update the
		 * device and the displayed values.
		 */
		public void notifyDeviceChanged(String data) throws RemoteException {

			// The message starts with a three character type, then a six character address; a
			// message shorter than ten characters throws here.
			String deviceType = data.substring(0, 3);
			String deviceAddr = data.substring(3, 9);
			data.substring(9, 10);

			// Only TPL messages are handled; any other device type is ignored.
			if (Pattern.matches("TPL", deviceType)) {

				// only if the address is relevant on this dialog
				if (TplTempDialog.this.device.getDeviceAddr().equals(
						deviceAddr)) {

					String temperature;
					String date;
					//F_TPL_TMP-105444%R 12.0 ACU (XS)
					//F_TPL61A-137236%R18.0 STP (B) (R)
					if (data.indexOf("-") > -1) {
						// Messages containing "-" carry the temperature in characters 10 to 15;
						// otherwise the first eight characters after the header are the date and
						// the rest is the temperature.
						temperature = data.substring(10, 16);
						date = data.substring(16).trim();
					} else {
						date = data.substring(10, 18);
						temperature = data.substring(19).trim();
					}

					TplTempDialog.this.device
							.setDeviceName(temperature + " " + tempUnit + " - "
									+ date);

					TplTempDialog.this.device
							.setLabel(temperature + " " + tempUnit + " - "
									+ date);

					TplTempDialog.this.device.setCurrtemp(temperature);
					TplTempDialog.this.device.setTime(date);

					// The update arrives on a binder thread, so the views are refreshed through
					// the handler rather than touched here.
					dataHandler.post(listviewUpdater);

				}

			}

		}

		public void notifyEvent(int code) throws RemoteException {

		}

		public void notifyEventWarning(int code, String message)
				throws RemoteException {

		}
	};

	public TplTempDialog(Context context, IServiceMethods service,
			DomintellDevice device) {
		super(context);
		this.service = service;
		this.device = device;

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this.getContext();

		tempUnit = context.getResources().getString(R.string.l_tempunit);

		setContentView(R.layout.change_temperature_tpl);

		tempArc = (SeekArc) findViewById(R.id.change_temperature_temparc);
		setPointText = (TextView) findViewById(R.id.change_temperature_setpointtext);
		timeText = (TextView) findViewById(R.id.change_temperature_timetext);

		TextView labelText = (TextView) findViewById(R.id.change_temperature_label);

		if (device == null || device.getParent() == null) {
			labelText.setVisibility(View.GONE);
		} else {
			labelText.setText(device.getParent().getLabel());
		}

		// set the arc's max by reflection so that the progress range matches
		// the temperature range in half degree steps.
		try {
			Field maxField;
			maxField = tempArc.getClass().getDeclaredField("mMax");
			maxField.setAccessible(true);
			// With min 10 and max 30 the arc gets 40 steps, one per half degree.
			maxField.set(tempArc, (max - min) * 2);

		} catch (Exception e) {
			Log.e("domRemote", e.getMessage(), e);
		}

		tempArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

			public void onStopTrackingTouch(SeekArc seekArc) {

				float progress = seekArc.getProgress();

				// Turns the arc position back into degrees, so progress 23 sends 21.5.
				progress = (progress / 2);
				progress = progress + min;

				String value = df.format(progress);

				if (!sendData(device.getDeviceType() + device.getDeviceAddr()
						+ "%T" + value.replace(",", "."))) {
					ShowError();
				}

			}

			public void onStartTrackingTouch(SeekArc seekArc) {

			}

			public void onProgressChanged(SeekArc seekArc, int progress,
					boolean fromUser) {

				

				float progr = progress / 2.0F;
				progr = progr + min;

				setPointText.setText(df.format(progr) + " " + tempUnit);
				
				// Fraction of the full range, from 0 at min to 1 at max, used to blend the arc
				// from blue to red.
				float prog = progress/((max-min)*2.0F);
			    progress = (Integer) new ArgbEvaluator().evaluate(prog, 0xFF,  0xFF0000);
			   
			    // The evaluated colour has no alpha, so full opacity is added before it is
			    // applied.
			    tempArc.setProgressColor((progress+0xFF000000));
			}
			
			
		});

		timeText.setText(device.getTime());
		// A current temperature that is not a number leaves the text to the arc, set below.
		try {
			setPointText.setText(df.format(Float.parseFloat(device.getCurrtemp()))
					+ " " + tempUnit);
		} catch (Exception e) {
		}

		// Falls back to 10 degrees, the bottom of the range, when the stored temperature cannot be
		// parsed.
		float currentTemp = 10;
		try {
			currentTemp = Float.parseFloat(device.getCurrtemp());
		} catch (Exception e) {
			// its nothing, this will be the default
		}
		float progr = currentTemp - min;
		tempArc.setProgress((int) (progr * 2));

	}

	protected void onStart() {
		super.onStart();

		if (service != null) {
			try {
				// Notifications are received only while the dialog is started; onStop removes the
				// same binder.
				service.addNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				Log.e("domRemote", e.getMessage(), e);
			}
		}
	}

	protected void onStop() {
		super.onStop();
		if (service != null) {
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				Log.e("domRemote", e.getMessage(), e);
			}
		}
	}

	public boolean sendData(String inputData) {

		boolean success = false;

		try {

			// Any failure, including a null service, is logged and reported as false so the caller
			// shows the error toast.
			success = service.sendData(inputData);
		} catch (Exception e) {
			Log.w("domRemote", e);
		}

		return success;
	}

	public void ShowError() {
		Toast.makeText(context, R.string.t_failedtosendcommand,
				Toast.LENGTH_SHORT).show();
	}
}

/*
 * Editor dialog for one tuner station, with a name field and an arc control. Each arc step is 1/20
 * MHz above 87.0, and the plus and minus images move it by one step. Save writes the name and the
 * rounded frequency into the station object it was given and passes that object to the listener.
 * Delete asks for confirmation first and is hidden for new stations. The caller keeps the station
 * list and stores it through ChangeStationListener.
 */
package hu.kz.domremote2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.triggertrap.seekarc.SeekArc;

import hu.kz.domremote2.R;
import hu.kz.domremote2.utils.RadioStation;

import java.text.DecimalFormat;

public class ChangeRadioStation extends Dialog {
	/**
	 * Formats the live readout with two decimals, e.g. 91.1 shows as "91.10 Mhz".
	 */
	private DecimalFormat df = new DecimalFormat("#00.00 Mhz");
	private ChangeStationListener listener;
	private RadioStation station;
	private boolean newStation;

	public ChangeRadioStation(Context context, ChangeStationListener listener,
			RadioStation station, boolean newStation) {
		super(context);
		this.listener = listener;
		this.station = station;
		this.newStation = newStation;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_radio_station);

		final EditText name = (EditText) findViewById(R.id.change_radio_station_name);

		final SeekArc control = (SeekArc) findViewById(R.id.change_radio_station_freqarc);

		final TextView tuning = (TextView) findViewById(R.id.change_radio_station_freqtext);
		final ImageButton delete = (ImageButton) findViewById(R.id.change_radio_station_delete);
		ImageButton save = (ImageButton) findViewById(R.id.change_radio_station_save);
		ImageView plus = (ImageView) findViewById(R.id.change_radio_station_plus);
		ImageView minus = (ImageView) findViewById(R.id.change_radio_station_minus);

		plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops at 439 steps, which is 87.0 + 439 / 20 = 108.95 MHz.
				if (control.getProgress() < 439)
					control.setProgress(control.getProgress() + 1);
			}

		});

		minus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				control.setProgress(control.getProgress() - 1);
			}

		});

		// A new station has nothing to delete yet.
		if (newStation) {
			delete.setVisibility(View.INVISIBLE);
		}

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getContext())
						.setMessage(R.string.a_confirmdeletestation)
						.setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The listener removes the station before this editor closes.
								listener.deleteStation(station);
								dismiss();

							}
						}).setNegativeButton(R.string.m_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();

			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty name blocks saving, and the station is left unchanged.
				if (TextUtils.isEmpty(name.getText().toString())) {
					Toast.makeText(getContext(), R.string.t_stationnameempty,
							Toast.LENGTH_LONG).show();
					return;
				}

				station.setName(name.getText().toString());
				// For example, progress 82 gives 87.0 + 4.1 = 91.1. The result is then rounded to
				// two decimals.
				float current = control.getProgress() / 20F;
				current = 87.0F + current;
				current = (float) Math.round(current * 100) / 100;

				station.setFreq(current);
				listener.saveStation(station);
				dismiss();
			}
		});

		control.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekArc arc) {
			}

			@Override
			public void onStartTrackingTouch(SeekArc arc) {

			}

			@Override
			public void onProgressChanged(SeekArc arc, int progress,
					boolean fromUser) {
				float current = progress / 20F;
				current = 87.0F + current;
				tuning.setText(df.format(current));
			}
		});

		if (newStation) {
			control.setProgress(0);

		} else {
			name.setText(station.getName());
			// This is the inverse of the save mapping: 91.1 gives round(4.1 * 20) = 82 steps.
			control.setProgress(Math.round((station.getFreq() - 87.0F) * 20));
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}

	public interface ChangeStationListener {
		void saveStation(RadioStation station);

		void deleteStation(RadioStation station);
	}

}

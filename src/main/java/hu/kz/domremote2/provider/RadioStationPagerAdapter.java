/*
 * Binds radio station cards in a pager and forwards play and edit taps to a RadioStationCallback.
 * The item's isCustom() code chooses the card mode. Code 1 shows an edit link. Code 2 turns the
 * card into an "add new station" card with an add icon and no frequency. Code 3 shows an AUX
 * input, and any other value hides the edit link. The toggle's checked state is finally made to
 * match isActive().
 */
package hu.kz.domremote2.provider;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import hu.kz.domremote2.R;
import hu.kz.domremote2.cards.CardPagerAdapter;
import hu.kz.domremote2.utils.RadioStation;

import java.text.DecimalFormat;

public class RadioStationPagerAdapter extends CardPagerAdapter<RadioStation> {

	protected RadioStationCallback callback = null;
	/**
	 * Formats frequencies with two decimals and a literal " FM" suffix, so 98.5 becomes "98.50
	 * FM".
	 */
	protected DecimalFormat df = new DecimalFormat("##0.00 FM");

	public RadioStationPagerAdapter (RadioStationCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void bind(final RadioStation item, View view) {
		final ToggleButton activate = view.findViewById(R.id.change_radio_apply);
		activate.setEnabled(true);
		activate.setBackgroundResource(R.drawable.pic_play_radio);
		activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toggle is checked at once on tap. For the add card it is unchecked again,
				// because that tap opens the add flow instead of tuning.
				activate.setChecked(true);
				if (callback != null) {
					if (item.isCustom() == 2) {
						activate.setChecked(false);
						callback.addNewStation();
					} else {
						callback.ChangeToStation(item);
					}
				}
			}
		});
		TextView name = view.findViewById(R.id.change_radio_stationname);
		TextView freq = view.findViewById(R.id.change_radio_freq);
		name.setText(item.getName());
		freq.setText(df.format(item.getFreq()));
		TextView edit = view.findViewById(R.id.change_radio_editstation);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					// On the add card the edit link also leads to adding a station, not editing.
					if (item.isCustom() == 2) {
						callback.addNewStation();
					} else {
						callback.editStation(item);
					}
				}
			}
		});
		if (item.isCustom() == 1) {
			edit.setVisibility(View.VISIBLE);
			edit.setText(R.string.l_editstation);
		} else if (item.isCustom() == 2) {
			edit.setVisibility(View.VISIBLE);
			edit.setText(R.string.l_addnewstation);
			freq.setText("");
			activate.setBackgroundResource(R.drawable.pic_add);
		} else {
			// INVISIBLE keeps the link's space in the layout, unlike GONE.
			edit.setVisibility(View.INVISIBLE);
		}
		// AUX
		if (item.isCustom() == 3) {
			// The AUX label comes from the device type codes A1 to A4. Any other code keeps the
			// name set earlier, and the frequency line shows the station name instead.
			switch (item.getDevType()) {
				case "A1":
					name.setText("AUX1");
					break;
				case "A2":
					name.setText("AUX2");
					break;
				case "A3":
					name.setText("AUX3");
					break;
				case "A4":
					name.setText("AUX4");
					break;
			}
			freq.setText(item.getName());
		}
		// Set after all other bindings, so the checked state follows isActive() and not a state
		// left over from an earlier tap.
		if (item.isActive()) {
			activate.setChecked(true);
		} else {
			activate.setChecked(false);
		}
	}

	@Override
	protected int getCardViewId() {
		return R.id.change_radio_cardview;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.change_radio_tunerview;
	}

}

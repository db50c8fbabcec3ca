package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the DiscreteSeekBar widget library (org.adw.library.widgets.discreteseekbar), not the
 * real library: no registry serves it. It holds only the members the app calls (the progress
 * listener; setMax/setProgress/getProgress come from SeekBar).
 * It extends android.widget.SeekBar because the same row slider (R.id.listitem_layout_slider) is
 * cast to DiscreteSeekBar by DeviceListViewAdapter and to SeekBar by Control. Range 0..max as set
 * with setMax or android:max (default 100); the library's own XML attributes are not read.
 */
public class DiscreteSeekBar extends SeekBar {

	/**
	 * Told of progress changes and of the start and end of a drag; onStopTrackingTouch is where the
	 * app sends the value.
	 */
	public interface OnProgressChangeListener {
		void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

		void onStartTrackingTouch(DiscreteSeekBar seekBar);

		void onStopTrackingTouch(DiscreteSeekBar seekBar);
	}

	public DiscreteSeekBar(Context context) {
		super(context);
	}

	public DiscreteSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Passes SeekBar's change events on to the listener with this bar as the source. It takes the
	 * place of any SeekBar.OnSeekBarChangeListener set before; null removes it.
	 */
	public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
		if (listener == null) {
			setOnSeekBarChangeListener(null);
			return;
		}
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				listener.onStartTrackingTouch(DiscreteSeekBar.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onStopTrackingTouch(DiscreteSeekBar.this);
			}
		});
	}
}

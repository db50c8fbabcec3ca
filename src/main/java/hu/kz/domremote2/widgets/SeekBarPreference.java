/*
 * A preference that picks a whole number with a SeekBar in a dialog, with a label showing the value
 * under the finger. The dialog message (setDialogMessage) is shown above the bar.
 *
 * The value is stored as a String, because every numeric setting of the app is read back with
 * getString and parsed. The range comes from the preference XML: android:max (default 100) and
 * min from the widgets namespace (default 0), for example
 *
 *   <PreferenceScreen xmlns:widgets="http://hu.kz.domremote2/widgets" ...>
 *       <hu.kz.domremote2.widgets.SeekBarPreference android:key="..." android:defaultValue="10"
 *           android:max="60" widgets:min="1" />
 *
 * A change is offered to the change listener (as a String) before it is stored.
 */
package hu.kz.domremote2.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/** Namespace of the widgets' own XML attributes (min here, entryImages in ImageListPreference). */
	public static final String WIDGETS_NS = "http://hu.kz.domremote2/widgets";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int min = 0;
	private int max = 100;
	private int value = 0;

	private SeekBar seekBar;
	private TextView valueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
			min = attrs.getAttributeIntValue(WIDGETS_NS, "min", 0);
		}
		if (max < min) {
			max = min;
		}
		value = min;
	}

	@Override
	protected View onCreateDialogView() {
		Context ctx = getContext();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, ctx.getResources().getDisplayMetrics());

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		// DialogPreference.onBindDialogView puts the dialog message into the view with this id.
		TextView message = new TextView(ctx);
		message.setId(android.R.id.message);
		layout.addView(message);

		valueText = new TextView(ctx);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		valueText.setPadding(0, pad / 2, 0, pad / 2);
		layout.addView(valueText);

		seekBar = new SeekBar(ctx);
		seekBar.setMax(max - min);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		TextView message = (TextView) view.findViewById(android.R.id.message);
		if (message != null && TextUtils.isEmpty(getDialogMessage())) {
			message.setVisibility(View.GONE);
		}
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress(value - min);
		valueText.setText(String.valueOf(value));
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && seekBar != null) {
			int newValue = seekBar.getProgress() + min;
			if (callChangeListener(String.valueOf(newValue))) {
				setValue(newValue);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Read as a string so that both defaultValue="10" and an integer resource work.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			setValue(parse(getPersistedString(String.valueOf(min))));
		} else {
			setValue(parse(defaultValue != null ? defaultValue.toString() : null));
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		valueText.setText(String.valueOf(progress + min));
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	private void setValue(int newValue) {
		value = Math.max(min, Math.min(max, newValue));
		persistString(String.valueOf(value));
		notifyChanged();
	}

	private int parse(String s) {
		if (s != null) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				// falls through to the minimum
			}
		}
		return min;
	}
}

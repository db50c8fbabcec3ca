/*
 * Holds one forecast day of the legacy WeatherThread, filled through setters. The icon bitmap is
 * decoded lazily from the app's drawables on the first getIconPic call and cached. setIconCode
 * drops the cache, so the next call looks the picture up again.
 */
package hu.kz.domremote2.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One forecast day of the legacy WeatherThread. The icon is the drawable "w_" + weather code,
 * when the app has one.
 */
public class WeatherForecastCondition {
	private final Context context;
	private String condition;
	private int tempMinCelsius;
	private int tempMaxCelsius;
	private String dayofWeek;
	private String iconURL;
	private String iconCode;
	/**
	 * Cache for getIconPic; null until a drawable has been found and decoded.
	 */
	private Bitmap iconPic;

	public WeatherForecastCondition(Context context) {
		this.context = context;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getTempMinCelsius() {
		return tempMinCelsius;
	}

	public void setTempMinCelsius(int tempMinCelsius) {
		this.tempMinCelsius = tempMinCelsius;
	}

	public int getTempMaxCelsius() {
		return tempMaxCelsius;
	}

	public void setTempMaxCelsius(int tempMaxCelsius) {
		this.tempMaxCelsius = tempMaxCelsius;
	}

	public String getDayofWeek() {
		return dayofWeek;
	}

	public void setDayofWeek(String dayofWeek) {
		this.dayofWeek = dayofWeek;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
		// Clearing the cache makes the next getIconPic decode the picture for the new code instead
		// of showing the old one.
		this.iconPic = null;
	}

	/**
	 * Null when there is no code or no drawable for it.
	 */
	public Bitmap getIconPic() {
		// While nothing is cached, each call tries the lookup again, so a code with no drawable is
		// looked up on every call.
		if (iconPic == null && context != null && iconCode != null && iconCode.length() > 0) {
			// getIdentifier returns 0 when the package has no such drawable; for example, code
			// "10d" looks up w_10d.
			int res = context.getResources().getIdentifier("w_" + iconCode, "drawable", context.getPackageName());
			if (res != 0)
				iconPic = BitmapFactory.decodeResource(context.getResources(), res);
		}
		return iconPic;
	}
}

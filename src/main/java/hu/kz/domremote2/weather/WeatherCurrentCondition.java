/*
 * Holds the current-weather fields that the legacy WeatherThread fills in through setters while it
 * reads its XML answer. Temperatures are kept twice, in Fahrenheit and in Celsius, and the wind
 * condition is the only field with a getter.
 */
package hu.kz.domremote2.weather;

import android.content.Context;

/**
 * Current condition of the legacy WeatherThread, as read from its XML answer.
 */
public class WeatherCurrentCondition {
	private String condition;
	/**
	 * Neither temperature setter converts or touches the other field, so each one holds whatever
	 * its caller set.
	 */
	private int tempFahrenheit;
	private int tempCelcius;
	private String humidity;
	private String iconURL;
	private String iconCode;
	private String windCondition;

	public WeatherCurrentCondition(Context context) {
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setTempFahrenheit(int tempFahrenheit) {
		this.tempFahrenheit = tempFahrenheit;
	}

	public void setTempCelcius(int tempCelcius) {
		this.tempCelcius = tempCelcius;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
	}

	public String getWindCondition() {
		return windCondition;
	}

	public void setWindCondition(String windCondition) {
		this.windCondition = windCondition;
	}
}

package hu.kz.domremote2.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the "weather" array of an OpenWeatherMap answer; icon names the drawable
 * "w_" + icon, for example w_10d.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeatherCondition {
	private int id;
	private String main;
	private String description;
	private String icon;

	public int getId() {
		return id;
	}

	public String getMain() {
		return main;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}
}

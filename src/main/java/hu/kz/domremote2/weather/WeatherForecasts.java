package hu.kz.domremote2.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The OpenWeatherMap "/forecast" answer: records at 3-hour steps in "list".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeatherForecasts {
	private List<WeatherCurrentState> list;

	public List<WeatherCurrentState> getList() {
		return list;
	}
}

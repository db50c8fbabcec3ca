package hu.kz.domremote2.weather;

import java.util.ArrayList;
import java.util.List;

/**
 * Last result of the legacy WeatherThread: the current condition and the daily forecasts.
 */
public class WeatherSet {
	private WeatherCurrentCondition weatherCurrentCondition;
	private final List<WeatherForecastCondition> weatherForecastConditions = new ArrayList<WeatherForecastCondition>();

	public void clear() {
		weatherCurrentCondition = null;
		weatherForecastConditions.clear();
	}

	public WeatherCurrentCondition getWeatherCurrentCondition() {
		return weatherCurrentCondition;
	}

	public void setWeatherCurrentCondition(WeatherCurrentCondition weatherCurrentCondition) {
		this.weatherCurrentCondition = weatherCurrentCondition;
	}

	/**
	 * The live list; callers add to it.
	 */
	public List<WeatherForecastCondition> getWeatherForecastConditions() {
		return weatherForecastConditions;
	}

	public WeatherForecastCondition getLastWeatherForecastCondition() {
		if (weatherForecastConditions.isEmpty())
			return null;
		return weatherForecastConditions.get(weatherForecastConditions.size() - 1);
	}
}

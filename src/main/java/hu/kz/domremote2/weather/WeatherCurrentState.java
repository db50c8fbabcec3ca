package hu.kz.domremote2.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One OpenWeatherMap weather record (units=metric): the "/weather" answer, and each element of the
 * "/forecast" list, where dt_txt is set. Fields the app does not read are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeatherCurrentState {
	private List<WeatherCondition> weather;
	private Main main;
	private Wind wind;
	@JsonProperty("dt_txt")
	private String dt_txt;
	/**
	 * The forecast sends {"3h": mm}, the current weather {"1h": mm}; only "3h" is kept.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private RainCondition rain;
	@JsonIgnoreProperties(ignoreUnknown = true)
	private SnowCondition snow;

	public List<WeatherCondition> getWeather() {
		return weather;
	}

	public Main getMain() {
		return main;
	}

	public Wind getWind() {
		return wind;
	}

	public String getDt_txt() {
		return dt_txt;
	}

	public RainCondition getRain() {
		return rain;
	}

	public SnowCondition getSnow() {
		return snow;
	}

	/**
	 * The "main" object: temperature in degrees Celsius, relative humidity in percent.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Main {
		private double temp;
		private int humidity;

		public double getTemp() {
			return temp;
		}

		public int getHumidity() {
			return humidity;
		}
	}

	/**
	 * The "wind" object: speed in m/s, direction in degrees.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Wind {
		private double speed;
		private double deg;

		public double getSpeed() {
			return speed;
		}

		public double getDeg() {
			return deg;
		}
	}
}

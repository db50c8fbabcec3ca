/*
 * Pairs one parsed current-state object with its forecast list. OpenWeatherClient builds one only
 * after both parse, and shares that instance through its in-memory cache until the next refresh.
 */
package hu.kz.domremote2.weather;

public class Weather {

    private WeatherCurrentState weatherCurrentState;

    private WeatherForecasts weatherForecasts;

    public Weather(WeatherCurrentState weatherCurrentState, WeatherForecasts weatherForecasts) {
        this.weatherCurrentState = weatherCurrentState;
        this.weatherForecasts = weatherForecasts;
    }

    public WeatherCurrentState getWeatherCurrentState() {
        return weatherCurrentState;
    }

    public WeatherForecasts getWeatherForecastList() {
        return weatherForecasts;
    }
}

/*
 * Converts whole-degree temperatures between Celsius and Fahrenheit, truncating toward zero: 21 °C
 * gives 69.8, returned as 69.
 */
package hu.kz.domremote2.weather;

public class WeatherUtils {

    public static int celsiusToFahrenheit(int celsiusValue) {
        return (int) (celsiusValue * 1.8f + 32);
    }

    public static int fahrenheitToCelsius(int fahrenheitValue) {
        return (int) ((fahrenheitValue - 32) * 0.5555556f);
    }

}

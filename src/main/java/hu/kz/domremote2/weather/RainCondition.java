/*
 * Binds the JSON key "3h" or "rain3h" to a double, which stays 0.0 when the key is absent.
 */
package hu.kz.domremote2.weather;

import com.fasterxml.jackson.annotation.JsonAlias;

public class RainCondition {

    @JsonAlias("3h")
    private double rain3h;

    public double getRain3h() {
        return rain3h;
    }

    public void setRain3h(double rain3h) {
        this.rain3h = rain3h;
    }
}

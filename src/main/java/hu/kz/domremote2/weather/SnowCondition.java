/*
 * Binds the JSON key "3h" or "snow3h" to a double, which stays 0.0 when the key is absent.
 */
package hu.kz.domremote2.weather;

import com.fasterxml.jackson.annotation.JsonAlias;

public class SnowCondition {

    @JsonAlias("3h")
    private double snow3h;

    public double getSnow3h() {
        return snow3h;
    }

    public void setSnow3h(double snow3h) {
        this.snow3h = snow3h;
    }
}

/*
 * Builds a Jackson-serializable copy of one profile's settings from Android SharedPreferences.
 * fromPreferences reads each preference key with a fallback default and fills a fresh instance
 * through its setters. It also wraps the stored device password in a Password object. During JSON
 * conversion the plain fields go through the getter and setter pairs. devpass is handed to
 * PasswordSerializer and PasswordDeserializer, which nest it in an object under a "password" key.
 * Several preference keys differ from the field names, and that mapping exists only in
 * fromPreferences.
 */
package hu.kz.domremote2.utils.impexp;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import hu.kz.domremote2.utils.impexp.utils.PasswordDeserializer;
import hu.kz.domremote2.utils.impexp.utils.PasswordSerializer;

/**
 * There is no explicit constructor, so fromPreferences and Jackson both create instances through
 * the implicit no-argument one. Fields that are never set stay null, false or 0.
 */
public class ProfileSettings {

    /**
     * This field is a Password object rather than a String so that the two custom Jackson classes
     * can handle it. These field-level annotations replace Jackson's default handling for this
     * value only.
     */
    @JsonDeserialize(using = PasswordDeserializer.class)
    @JsonSerialize(using = PasswordSerializer.class)
    private Password devpass;
    private String inet_ipaddr;
    /**
     * Ports are kept as strings exactly as stored in preferences, as are the intervals and times
     * below. fromPreferences defaults every port to "17481" except proxy_port, which defaults to
     * "5555".
     */
    private String inet_port;
    private String lan_ipaddr;
    private String lan_port;
    private String home_ssid;
    private String language;
    private String city;
    private String state;
    private String country;
    private String weatherinterval;
    private String tempsensor;
    private boolean usevibrate;
    private boolean usenotilights;
    private String ringtone;
    private String reconnecttime;
    private String serviceidletime;
    private String notraffictime;
    private boolean use_proxy;
    private String domintell_ip;
    private String domintell_port;
    private String proxy_port;
    private boolean widget_header_visible;

    /**
     * These are the only float fields. They are read with getFloat and a default of 0, so an
     * absent coordinate reads as 0.0.
     */
    private float ch_lat;
    private float ch_lon;
    private String ch_device;
    private String distance_to_home;

    private boolean override_roaming;

    public String getInet_ipaddr() {
        return inet_ipaddr;
    }

    public void setInet_ipaddr(String inet_ipaddr) {
        this.inet_ipaddr = inet_ipaddr;
    }

    public String getInet_port() {
        return inet_port;
    }

    public void setInet_port(String inet_port) {
        this.inet_port = inet_port;
    }

    public String getLan_ipaddr() {
        return lan_ipaddr;
    }

    public void setLan_ipaddr(String lan_ipaddr) {
        this.lan_ipaddr = lan_ipaddr;
    }

    public String getLan_port() {
        return lan_port;
    }

    public void setLan_port(String lan_port) {
        this.lan_port = lan_port;
    }

    public String getHome_ssid() {
        return home_ssid;
    }

    public void setHome_ssid(String home_ssid) {
        this.home_ssid = home_ssid;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getWeatherinterval() {
        return weatherinterval;
    }

    public void setWeatherinterval(String weatherinterval) {
        this.weatherinterval = weatherinterval;
    }

    public String getTempsensor() {
        return tempsensor;
    }

    public void setTempsensor(String tempsensor) {
        this.tempsensor = tempsensor;
    }

    public boolean isUsevibrate() {
        return usevibrate;
    }

    public void setUsevibrate(boolean usevibrate) {
        this.usevibrate = usevibrate;
    }

    public boolean isUsenotilights() {
        return usenotilights;
    }

    public void setUsenotilights(boolean usenotilights) {
        this.usenotilights = usenotilights;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public String getReconnecttime() {
        return reconnecttime;
    }

    public void setReconnecttime(String reconnecttime) {
        this.reconnecttime = reconnecttime;
    }

    public String getServiceidletime() {
        return serviceidletime;
    }

    public void setServiceidletime(String serviceidletime) {
        this.serviceidletime = serviceidletime;
    }

    public String getNotraffictime() {
        return notraffictime;
    }

    public void setNotraffictime(String notraffictime) {
        this.notraffictime = notraffictime;
    }

    public boolean isUse_proxy() {
        return use_proxy;
    }

    public void setUse_proxy(boolean use_proxy) {
        this.use_proxy = use_proxy;
    }

    public String getDomintell_ip() {
        return domintell_ip;
    }

    public void setDomintell_ip(String domintell_ip) {
        this.domintell_ip = domintell_ip;
    }

    public String getDomintell_port() {
        return domintell_port;
    }

    public void setDomintell_port(String domintell_port) {
        this.domintell_port = domintell_port;
    }

    public String getProxy_port() {
        return proxy_port;
    }

    public void setProxy_port(String proxy_port) {
        this.proxy_port = proxy_port;
    }

    public boolean isWidget_header_visible() {
        return widget_header_visible;
    }

    public void setWidget_header_visible(boolean widget_header_visible) {
        this.widget_header_visible = widget_header_visible;
    }

    public float getCh_lat() {
        return ch_lat;
    }

    public void setCh_lat(float ch_lat) {
        this.ch_lat = ch_lat;
    }

    public float getCh_lon() {
        return ch_lon;
    }

    public void setCh_lon(float ch_lon) {
        this.ch_lon = ch_lon;
    }

    public String getCh_device() {
        return ch_device;
    }

    public void setCh_device(String ch_device) {
        this.ch_device = ch_device;
    }

    public String getDistance_to_home() {
        return distance_to_home;
    }

    public void setDistance_to_home(String distance_to_home) {
        this.distance_to_home = distance_to_home;
    }

    public boolean isOverride_roaming() {
        return override_roaming;
    }

    public void setOverride_roaming(boolean override_roaming) {
        this.override_roaming = override_roaming;
    }

    public Password getDevpass() {
        return devpass;
    }

    public void setDevpass(Password devpass) {
        this.devpass = devpass;
    }

    /**
     * Reads every setting in one pass. Each typed getter returns its default only when the key is
     * absent, so a stored empty string stays empty. SharedPreferences getters throw
     * ClassCastException if a key holds a different type, for example a port stored as an int.
     */
    public static ProfileSettings fromPreferences(SharedPreferences preferences) {
        ProfileSettings settings = new ProfileSettings();
        settings.setInet_ipaddr(preferences.getString("inet_ipaddr", ""));
        settings.setInet_port(preferences.getString("inet_port", "17481"));
        settings.setLan_ipaddr(preferences.getString("lan_ipaddr", ""));
        settings.setLan_port(preferences.getString("lan_port", "17481"));
        settings.setHome_ssid(preferences.getString("home_ssid", ""));
        settings.setLanguage(preferences.getString("language", "en"));
        // From here on, key names differ from field names: reconnecttime is read from
        // "reconnectinterval" and weatherinterval from "weatherupdateinterval". Renaming a field
        // therefore does not change the stored key.
        settings.setReconnecttime(preferences.getString("reconnectinterval", "10"));
        settings.setServiceidletime(preferences.getString("serviceidletime", "10"));
        settings.setNotraffictime(preferences.getString("notraffictime", "120"));
        settings.setWeatherinterval(preferences.getString("weatherupdateinterval", "1"));
        settings.setCity(preferences.getString("city", ""));
        settings.setState(preferences.getString("state", ""));
        settings.setCountry(preferences.getString("country", ""));
        // tempsensor is read from "selectedtempsensor". The notification lines below map
        // noti_lights, noti_vibrate and noti_sound to usenotilights, usevibrate and ringtone.
        settings.setTempsensor(preferences.getString("selectedtempsensor", ""));
        settings.setUsenotilights(preferences.getBoolean("noti_lights", false));
        settings.setUsevibrate(preferences.getBoolean("noti_vibrate", false));
        settings.setRingtone(preferences.getString("noti_sound", ""));
        settings.setUse_proxy(preferences.getBoolean("use_proxy", false));
        settings.setDomintell_ip(preferences.getString("domintell_ip", ""));
        settings.setDomintell_port(preferences.getString("domintell_port", "17481"));
        settings.setProxy_port(preferences.getString("proxy_port", "5555"));
        // This is the only boolean that defaults to true, so a profile with no stored value keeps
        // the widget header visible.
        settings.setWidget_header_visible(preferences.getBoolean("widget_header_visible", true));
        settings.setCh_lat(preferences.getFloat("ch_latitude", 0));
        settings.setCh_lon(preferences.getFloat("ch_longitude", 0));
        // ch_device and distance_to_home are read from camel-case keys. The distance stays a
        // string with default "0", not a number.
        settings.setCh_device(preferences.getString("comingHomeTriggerDevice", ""));
        settings.setDistance_to_home(preferences.getString("distanceToHome", "0"));
        settings.setOverride_roaming(preferences.getBoolean("override_roaming", false));

        // The password is read last and wrapped in a new Password, so getDevpass is never null on
        // an instance built here. An absent key gives an empty password, which PasswordSerializer
        // writes as an empty string.
        Password password = new Password();
        password.setPassword(preferences.getString("devpass", ""));
        settings.setDevpass(password);

        return settings;
    }
}

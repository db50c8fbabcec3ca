/*
 * Fetches the current weather and a forecast for the selected profile's city and country over
 * HTTP, keeps the raw JSON bodies in the default shared preferences, and parses them with Jackson
 * into a Weather object. obtainCurrentWeather does this work synchronously, so getWeatherFromUI
 * runs it on a new thread and hands the result to a WeatherCallback. Preference keys start with a
 * lowercase city_country id, and a static map keyed by the same id keeps the last parsed Weather
 * in memory between calls.
 */
package hu.kz.domremote2.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.util.IOUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.utils.SettingsProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenWeatherClient {

    // The base address comes from the profile setting "weather_url", this one by default.
    private static final String openWeatherMapBaseUrl = "https://api.openweathermap.org";
    /**
     * The four %s slots are filled in order with the base address, the city with its country, the
     * app id and the language; units=metric makes temperatures arrive in Celsius.
     */
    private static final String openWeatherMapWeatherUrl = "%s/data/2.5/weather?q=%s&appid=%s&lang=%s&units=metric";
    private static final String openWeatherMapForecastUrl = "%s/data/2.5/forecast?q=%s&appid=%s&lang=%s&units=metric";
    private static final String appId = "YOUR_OPENWEATHERMAP_APP_ID";

    /**
     * Parsed results per city_country id, in a ConcurrentHashMap because each getWeatherFromUI
     * call reads and writes it from its own background thread.
     */
    private static Map<String, Weather> cachedWeatherData = new ConcurrentHashMap<>();

    /**
     * Returns at once; the callback runs on the worker thread, so a caller that updates views must
     * post back to the main thread.
     */
    public static void getWeatherFromUI(final Context context, final WeatherCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.notifyWeatherReady(obtainCurrentWeather(context));
            }
        });
        thread.start();
    }

    /**
     * Returns null when the context or profile is missing, city or country is empty, or either
     * stored body is missing or fails to parse; it may block on two network requests, so it must
     * not run on the Android main thread.
     */
    public static Weather obtainCurrentWeather(Context context) {
        if (context == null || Constants.getSelectedProfile(context) == null) {
            return null;
        }

        SettingsProvider settingsProvider = SettingsProvider.getInstance(context);
        String baseUrl = settingsProvider.getData("weather_url", openWeatherMapBaseUrl);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String city = Constants.getSelectedProfile(context).getProfileCity();
        String country = Constants.getSelectedProfile(context).getProfileCountryCode();
        if (TextUtils.isEmpty(city) || TextUtils.isEmpty(country)) {
            return null;
        }
        // Example: city "Budapest" and country "HU" give id "budapest_hu" and keys such as
        // "budapest_hu_weather_last_update".
        String id = city.toLowerCase() + "_" + country.toLowerCase();
        // 3 hour cache
        if (System.currentTimeMillis() - pref.getLong(id + "_weather_last_update", 0) > 3 * 3600 * 1000) {
            // The window is 3*3600*1000 = 10,800,000 ms, and a missing timestamp reads as 0, so
            // the first call for an id always fetches.
            try {
                String mainUrl = String.format(openWeatherMapWeatherUrl, baseUrl, city + (TextUtils.isEmpty(country) ? "" : "," + country.toLowerCase()), appId, settingsProvider.getLanguage());
                URL url = new URL(mainUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                try {
                    InputStream in = urlConnection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(in);
                    pref.edit().putString(id + "_weather_current_state", new String(readData(bis))).apply();
                } finally {
                    // Disconnecting in finally releases the connection even when reading the body
                    // throws.
                    urlConnection.disconnect();
                }
                // Written only after the current-state body is stored, so a failed request keeps
                // the old timestamp and the next call retries; the forecast request does not touch
                // it.
                pref.edit().putLong(id + "_weather_last_update", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                Log.d("domRemote", e.getMessage(), e);
            }
            // Runs even if the current-state request failed; if this one fails, any earlier
            // forecast body stays in preferences.
            try {
                String mainUrl = String.format(openWeatherMapForecastUrl, baseUrl, city + (TextUtils.isEmpty(country) ? "" : "," + country.toLowerCase()), appId, settingsProvider.getLanguage());
                URL url = new URL(mainUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                try {
                    InputStream in = urlConnection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(in);
                    pref.edit().putString(id + "_weather_forecast", new String(readData(bis))).apply();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.d("domRemote", e.getMessage(), e);
            }
        } else if (cachedWeatherData.get(id) != null) {
            // Within the window the parsed object is reused; when the map has no entry, as in a
            // fresh process, the stored bodies are parsed again below.
            return cachedWeatherData.get(id);
        }

        // Reached after a refresh attempt or a memory miss; if the latest requests failed, bodies
        // from an earlier successful fetch are parsed.
        String currentWeatherFile = pref.getString(id + "_weather_current_state", null);
        String weatherForecastFile = pref.getString(id + "_weather_forecast", null);
        if (TextUtils.isEmpty(currentWeatherFile) || TextUtils.isEmpty(weatherForecastFile)) {
            return null;
        }

        // STATE
        WeatherCurrentState weatherCurrentState;
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            weatherCurrentState = objectMapper
                    .readValue(currentWeatherFile, WeatherCurrentState.class);
        } catch (IOException e) {
            Log.e("domRemote", e.getMessage(), e);
            weatherCurrentState = null;
        }

        // FORECAST
        WeatherForecasts weatherForecasts;
        try {
            weatherForecasts = objectMapper
                    .readValue(weatherForecastFile, WeatherForecasts.class);
        } catch (IOException e) {
            Log.e("domRemote", e.getMessage(), e);
            weatherForecasts = null;
        }

        if (weatherCurrentState == null || weatherForecasts == null) {
            // A parse failure drops any earlier in-memory entry, so the method then returns null
            // rather than older data.
            cachedWeatherData.remove(id);
        } else {
            cachedWeatherData.put(id, new Weather(weatherCurrentState, weatherForecasts));
        }
        return cachedWeatherData.get(id);
    }

    /**
     * Copies the whole stream into memory; a copy error is logged and the bytes read so far are
     * returned, possibly an empty array.
     */
    private static byte[] readData(InputStream inputStream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            IOUtil.copyStreamToStream(inputStream, baos);
        } catch (IOUtil.ReadException | IOUtil.WriteException copyException) {
            Log.e("domRemote", copyException.getMessage(), copyException);
        }
        return baos.toByteArray();
    }

    /**
     * Receives the result of getWeatherFromUI, possibly null, on the background thread.
     */
    public interface WeatherCallback {
        void notifyWeatherReady(Weather weather);
    }

}

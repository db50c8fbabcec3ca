/*
 * Shows the current weather and up to eight forecast entries for the selected profile's city in a
 * dialog. onCreate sizes the window, hides the data container and asks OpenWeatherClient for
 * weather. The callback then hands the view updates to the main looper, which fills the
 * current-weather views and the numbered forecast views. Those forecast views are found by
 * building id names and resolving them through getRes. Pressing back always closes the dialog.
 */
package hu.kz.domremote2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.weather.OpenWeatherClient;
import hu.kz.domremote2.weather.Weather;
import hu.kz.domremote2.weather.WeatherCurrentState;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class WeatherInfo extends Dialog {

    public WeatherInfo(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.d_weatherinfo);
        final String tempUnit = getContext().getResources().getString(R.string.l_tempunit);
        SettingsProvider.getInstance(getContext());

        setContentView(R.layout.weatherinfo);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is 95% of the screen width in pixels; for example, a 1080 px wide display gives
        // (int)(1080 * 0.95) = 1026.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.95F);
        getWindow().setAttributes(lp);

        final LinearLayout lv = (LinearLayout) findViewById(R.id.container);
        // The container stays hidden until the callback finds complete weather data, so empty
        // views are never shown while loading.
        lv.setVisibility(View.GONE);

        OpenWeatherClient.getWeatherFromUI(getContext(), new OpenWeatherClient.WeatherCallback() {

            @Override
            public void notifyWeatherReady(final Weather weather) {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                // Posting to a handler on the main looper makes the view updates run on the UI
                // thread, whichever thread calls notifyWeatherReady.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        TextView infoText = (TextView) findViewById(R.id.weatherinfo_text);

                        // The container replaces the info text only when the current state, the
                        // forecast list and its inner list are all non-null. Otherwise the info
                        // text stays visible and the container stays hidden.
                        if (weather != null && weather.getWeatherCurrentState() != null
                                && weather.getWeatherForecastList() != null
                                && weather.getWeatherForecastList().getList() != null) {

                            infoText.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);

                        } else {
                            lv.setVisibility(View.GONE);
                        }

                        WeatherCurrentState cuWeather = weather != null ? weather.getWeatherCurrentState() : null;

                        DecimalFormat numFormat = new DecimalFormat("#,##0.##");
                        DecimalFormat intFormat = new DecimalFormat("###0");
                        // The source pattern parses each forecast's dt_txt. "E/H" then re-formats
                        // it as abbreviated weekday and hour, so an entry at 15:00 on a Monday
                        // shows as Mon/15h in an English locale once "h" is appended.
                        DateFormat clockFormat = new SimpleDateFormat("E/H");
                        DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        // Current-weather views are filled only when a weather list is present.
                        // Forecast entries are also skipped when it is missing.
                        if (cuWeather != null && cuWeather.getWeather() != null) {

                            TextView location = (TextView) findViewById(R.id.weather_location);
                            location.setText(Constants.getSelectedProfile(getContext()).getProfileCity());

                            TextView wind = (TextView) findViewById(R.id.weather_wind);
                            wind.setText(MessageFormat.format("{0} m/s   {1}\u00b0", numFormat.format(cuWeather.getWind().getSpeed()), intFormat.format(cuWeather.getWind().getDeg())));

                            TextView humidity = (TextView) findViewById(R.id.weather_humidity);
                            humidity.setText(intFormat.format(cuWeather.getMain().getHumidity()) + "%");

                            TextView curTemp = (TextView) findViewById(R.id.weather_current_temp);
                            curTemp.setText(intFormat.format(cuWeather.getMain().getTemp()) + tempUnit);

                            TextView condition = (TextView) findViewById(R.id.weather_condition);
                            // When several conditions are reported, the last one in the list
                            // supplies both the description and the icon.
                            condition.setText(cuWeather.getWeather().get(cuWeather.getWeather().size() - 1).getDescription());

                            ImageView mainIcon = (ImageView) findViewById(R.id.weather_icon);
                            // The icon drawable is looked up by name as "w_" plus the reported
                            // icon code; getIdentifier yields 0 when no drawable has that name.
                            int resource = getContext()
                                    .getResources()
                                    .getIdentifier(
                                            "w_" + cuWeather.getWeather().get(cuWeather.getWeather().size() - 1).getIcon(), "drawable",
                                            getContext().getApplicationContext().getPackageName());

                            mainIcon.setImageResource(resource);


                            // At most eight forecast entries are shown, matching the numbered
                            // views forcastday1 to forcastday8 and their pairs; none without a list.
                            int max = weather.getWeatherForecastList() == null || weather.getWeatherForecastList().getList() == null ? 0
                                    : Math.min(8, weather.getWeatherForecastList().getList().size());
                            for (int i = 0; i < max; i++) {
                                // Each forecast entry gets its own try. An unparsable dt_txt or an
                                // unresolved view is logged at debug level and only that entry is
                                // abandoned; the loop goes on with the next.
                                try {
                                    WeatherCurrentState forecast = weather.getWeatherForecastList().getList().get(i);

                                    TextView sTime = (TextView) findViewById(getRes("forcastday", i + 1));
                                    sTime.setText(clockFormat.format(sourceFormat.parse(forecast.getDt_txt())) + "h");

                                    TextView sTemp = (TextView) findViewById(getRes("forcasttemp", i + 1));
                                    sTemp.setText(intFormat.format(forecast.getMain().getTemp()) + tempUnit);

                                    ImageView wIcon = (ImageView) findViewById(getRes("forcastimg", i + 1));
                                    resource = getContext()
                                            .getResources()
                                            .getIdentifier(
                                                    "w_" + forecast.getWeather().get(forecast.getWeather().size() - 1).getIcon(),
                                                    "drawable", getContext().getApplicationContext().getPackageName());

                                    wIcon.setImageResource(resource);

                                } catch (Exception e) {
                                    Log.d("domRemote", e.getMessage(), e);
                                }
                            }
                        }
                    }

                });
            }
        });
    }

    /**
     * Builds the field name from the prefix and index, e.g. "forcasttemp" and 3 give
     * "forcasttemp3", and reads that static int from R.id. It returns -1 after logging when no
     * such field exists.
     */
    public int getRes(String name, int i) {
        int resId = -1;
        try {
            Field field = R.id.class.getField(name + i);
            resId = field.getInt(null);
        } catch (Exception e) {
            Log.e("domRemote", "Failure to get id for [" + (name + i) + "]", e);
        }
        return resId;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dismissing after the default handling closes the dialog even when it is not cancelable,
        // where the default back handling would leave it open.
        this.dismiss();
    }

}

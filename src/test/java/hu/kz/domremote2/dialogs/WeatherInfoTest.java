/*
 * Drives the weather dialog through Main's options menu, and calls OpenWeatherClient directly,
 * against a WeatherStub HTTP server that setUp starts on a free local port and names in the
 * profile's weather_url preference. setUp also clears the NetworkManager and SettingsProvider
 * singletons, saves and selects a single profile, and registers a created NetworkService so that
 * Main's bind succeeds. Expected values are not written into the tests: answer() fetches the
 * stub's own JSON for the same query, and assertShows formats it the way the dialog must show it,
 * so the tests follow whatever data the stub serves. await() polls while advancing the main
 * looper, because the dialog's views are not filled at once.
 */
package hu.kz.domremote2.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.services.NetworkManager;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.stubs.WeatherStub;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.Main;
import hu.kz.domremote2.weather.OpenWeatherClient;
import hu.kz.domremote2.weather.Weather;
import hu.kz.domremote2.weather.WeatherCurrentState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The weather dialog as Main's menu opens it, and the weather client, against the weather
 * stand-in on 127.0.0.1 (stubs/weather-cities.txt) that the profile's weather_url names.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherInfoTest {
	private Application app;
	/**
	 * Replaced by a stub without a cities file in the rain and snow test, so tearDown stops
	 * whichever instance is current.
	 */
	private WeatherStub stub;
	private ServiceController<NetworkService> network;
	/**
	 * The only saved profile; city() changes it in place and saves the list again, so the dialog
	 * and the client read the new city.
	 */
	private Profile profile;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Nulling these static instances makes each test build them on its own Application rather
		// than reuse ones left by an earlier test.
		ReflectionHelpers.setStaticField(NetworkManager.class, "self", null);
		ReflectionHelpers.setStaticField(SettingsProvider.class, "instance", null);
		// Port 0 lets the stub take any free port, and getPort() gives the bound one, so
		// weather_url can only be written after start().
		stub = new WeatherStub(0, Paths.get("stubs/weather-cities.txt"));
		stub.start();
		profile = new Profile("home", "Home", "", Profile.PROFILE);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(profile)));
		Constants.setSelectedProfile(app, profile);
		// The preference file is named after the profile id "home"; commit() writes synchronously,
		// so the value is in place before Main or the client reads it.
		app.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("weather_url", "http://127.0.0.1:" + stub.getPort()).commit();
		// Main binds NetworkService; the controller is not part of these jobs.
		network = Robolectric.buildService(NetworkService.class).create();
		// onBind is called directly and the binder is registered with the shadow application, so a
		// later bindService for NetworkService from Main receives this binder.
		IBinder binder = network.get().onBind(new Intent(app, NetworkService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
	}

	@After
	public void tearDown() {
		network.destroy();
		stub.stop();
	}

	/** The profile's city, as EditProfile and ManageProfiles store it. */
	private void city(String city, String country) {
		profile.setProfileCity(city);
		profile.setProfileCountryCode(country);
		Constants.saveProfiles(app, new ArrayList<Profile>(Arrays.asList(profile)));
	}

	/** Main's menu item "weather"; the dialog it shows. */
	private static Dialog openFromMain(Main main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_weather));
		// The click is expected to show the dialog synchronously, so the latest dialog is the one
		// just opened.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof WeatherInfo && d.isShowing());
		return d;
	}

	/** The stand-in's own answer to one of the two requests, in the language the client asks for. */
	private JSONObject answer(String what, String q) throws Exception {
		// Rebuilds the request the client is expected to send: the /data/2.5/ path, the city
		// query, the stub's key, the language SettingsProvider reports and metric units. This
		// makes the stub's descriptions come back in the same language as the ones the dialog
		// shows.
		URL url = new URL("http://127.0.0.1:" + stub.getPort() + "/data/2.5/" + what + "?q=" + q + "&appid=" + WeatherStub.KEY
				+ "&lang=" + SettingsProvider.getInstance(app).getLanguage() + "&units=metric");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private int icon(String name) {
		// Maps an icon value from the JSON, such as "abc", to the drawable w_abc; getIdentifier
		// returns 0 when no such drawable exists, and the comparison with shown() then fails.
		return app.getResources().getIdentifier("w_" + name, "drawable", app.getPackageName());
	}

	/** The drawable resource an ImageView of the dialog shows. */
	private static int shown(Dialog d, int id) {
		// Robolectric's drawable shadow records the resource id the drawable was created from,
		// which allows a comparison with icon().
		return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The forecast views forcastday1..8, forcasttemp1..8, forcastimg1..8. */
	private int id(String name, int i) {
		// i runs from 1 to 8; for example id("forcasttemp", 3) resolves R.id.forcasttemp3 by name.
		return app.getResources().getIdentifier(name + i, "id", app.getPackageName());
	}

	/** Polls for at most 20 s, running the main looper in between. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			// idleFor advances the looper's clock by 20 ms, and the real sleep gives the app's
			// other threads time to make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return true;
	}

	/** The dialog shows what the stand-in answers for the profile's city. */
	private void assertShows(Dialog d, String city, String q) throws Exception {
		// The container turning visible is the signal that the weather has been shown; until then
		// nothing else can be compared.
		assertTrue("no weather for " + city, await(() -> d.findViewById(R.id.container).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, d.findViewById(R.id.weatherinfo_text).getVisibility());
		JSONObject now = answer("weather", q);
		JSONObject condition = now.getJSONArray("weather").getJSONObject(0);
		// "#,##0.##" keeps up to two decimals with grouping, and "###0" rounds to a whole number
		// using DecimalFormat's default HALF_EVEN mode: 12.5 gives "12" and 13.5 gives "14".
		DecimalFormat num = new DecimalFormat("#,##0.##"), integer = new DecimalFormat("###0");
		assertEquals(city, text(d, R.id.weather_location));
		assertEquals(integer.format(now.getJSONObject("main").getDouble("temp")) + app.getString(R.string.l_tempunit), text(d, R.id.weather_current_temp));
		// For a speed of 3.456 and a direction of 220, the expected text is "3.46 m/s   220°",
		// with three spaces before the degrees.
		assertEquals(num.format(now.getJSONObject("wind").getDouble("speed")) + " m/s   " + now.getJSONObject("wind").getInt("deg") + "\u00b0",
				text(d, R.id.weather_wind));
		assertEquals(now.getJSONObject("main").getInt("humidity") + "%", text(d, R.id.weather_humidity));
		assertEquals(condition.getString("description"), text(d, R.id.weather_condition));
		assertEquals(icon(condition.getString("icon")), shown(d, R.id.weather_icon));
		// the next eight 3-hour slots: weekday/hour, temperature and icon
		JSONArray list = answer("forecast", q).getJSONArray("list");
		for (int i = 0; i < 8; i++) {
			JSONObject slot = list.getJSONObject(i);
			// Characters 11 and 12 of dt_txt are the HH of a "yyyy-MM-dd HH:mm:ss" value; parseInt
			// drops a leading zero, so "06" gives 6 and the label must end in "/6h". Only this
			// hour suffix is checked, not the weekday before it.
			int hour = Integer.parseInt(slot.getString("dt_txt").substring(11, 13));
			assertTrue(text(d, id("forcastday", i + 1)).endsWith("/" + hour + "h"));
			assertEquals(integer.format(slot.getJSONObject("main").getDouble("temp")) + app.getString(R.string.l_tempunit),
					text(d, id("forcasttemp", i + 1)));
			assertEquals(icon(slot.getJSONArray("weather").getJSONObject(0).getString("icon")),
					shown(d, id("forcastimg", i + 1)));
		}
	}

	@Test
	public void mainShowsTheCurrentWeatherAndForecastOfTheProfilesCity() throws Exception {
		// The country code is stored as "HU", but the query the test expects uses "hu".
		city("Budapest", "HU");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog d = openFromMain(main);
		assertShows(d, "Budapest", "Budapest,hu");
		d.dismiss();

		// The city changes on the same Main, so the second opening must read the profile as it is
		// saved at that moment.
		city("Wien", "AT");
		assertShows(openFromMain(main), "Wien", "Wien,at");
	}

	@Test
	public void withNoCityOrAnUnknownCityTheDialogKeepsItsInfoText() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		String info = app.getString(R.string.l_loading);
		// no city: the client asks nothing and gives no weather
		assertNull(OpenWeatherClient.obtainCurrentWeather(app));
		Dialog d = openFromMain(main);
		// One second of looper time, a real half-second sleep and a final idle give any background
		// request time to finish before the test checks that nothing changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(info, text(d, R.id.weatherinfo_text));
		assertEquals(View.VISIBLE, d.findViewById(R.id.weatherinfo_text).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.container).getVisibility());
		d.dismiss();

		// a city the service does not know: the client logs the service's refusal of the request
		city("Atlantis", "GR");
		// Clearing the log limits the match below to entries written after this opening.
		ShadowLog.clear();
		d = openFromMain(main);
		// HttpURLConnection.getInputStream throws FileNotFoundException for 404 and 410 responses,
		// so this waits for that exception, logged at DEBUG under "domRemote" with a message
		// containing the lower-cased query.
		assertTrue("the refusal is not logged", await(() -> ShadowLog.getLogsForTag("domRemote").stream()
				.anyMatch(l -> l.type == Log.DEBUG && l.throwable instanceof java.io.FileNotFoundException && l.msg.contains("q=Atlantis,gr"))));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The failed request must not close Main.
		assertFalse(main.isFinishing());
		assertEquals(info, text(d, R.id.weatherinfo_text));
		assertEquals(View.VISIBLE, d.findViewById(R.id.weatherinfo_text).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.container).getVisibility());
	}

	@Test
	public void aForecastWithoutAListLeavesTheInfoText() throws Exception {
		city("Szeged", "HU");
		// Seeds the client's cache in the default preferences, with keys built from the city and
		// country in lower case joined by underscores. The fresh timestamp means no request is
		// sent, the current state is the Budapest answer, and the forecast is an object with no
		// "list".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("szeged_hu_weather_last_update", System.currentTimeMillis())
				.putString("szeged_hu_weather_current_state", answer("weather", "Budapest,hu").toString()).putString("szeged_hu_weather_forecast", "{}").commit();
		Dialog d = openFromMain(Robolectric.buildActivity(Main.class).setup().get());
		// A filled humidity field shows that the cached current state was displayed despite the
		// unusable forecast.
		assertTrue(await(() -> !"".equals(text(d, R.id.weather_humidity))));
		assertEquals(View.VISIBLE, d.findViewById(R.id.weatherinfo_text).getVisibility());
	}

	@Test
	public void theClientParsesBothAnswersWithRainAndSnowAndKeepsThemForThreeHours() throws Exception {
		// Without a cities file the stand-in knows every name without digits: a town with rain or snow now.
		stub.stop();
		stub = new WeatherStub(0, null);
		stub.start();
		app.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("weather_url", "http://127.0.0.1:" + stub.getPort()).commit();
		String town = null;
		// Tries the names Towna through Townz until an answer carries rain or snow; if none does,
		// town stays null and assertNotNull fails.
		for (char c = 'a'; town == null && c <= 'z'; c++) {
			JSONObject now = answer("weather", "Town" + c + ",hu");
			if (now.has("rain") || now.has("snow"))
				town = "Town" + c;
		}
		assertNotNull(town);
		city(town, "HU");
		Weather w = OpenWeatherClient.obtainCurrentWeather(app);
		JSONObject now = answer("weather", town + ",hu");
		JSONArray list = answer("forecast", town + ",hu").getJSONArray("list");
		WeatherCurrentState current = w.getWeatherCurrentState();
		assertEquals(now.getJSONObject("main").getDouble("temp"), current.getMain().getTemp(), 0.001);
		assertEquals(now.getJSONObject("wind").getInt("deg"), current.getWind().getDeg(), 0.001);
		assertTrue(current.getRain() != null || current.getSnow() != null);
		assertEquals(list.length(), w.getWeatherForecastList().getList().size());
		// rain and snow of each 3-hour slot ("3h"), where the stand-in reports any
		for (int i = 0; i < list.length(); i++) {
			JSONObject slot = list.getJSONObject(i);
			WeatherCurrentState parsed = w.getWeatherForecastList().getList().get(i);
			assertEquals(slot.getString("dt_txt"), parsed.getDt_txt());
			// A slot without rain counts as 0 on both sides, so the parsed slot must have either
			// no rain object or a 3h value of 0.
			assertEquals(slot.has("rain") ? slot.getJSONObject("rain").getDouble("3h") : 0, parsed.getRain() == null ? 0 : parsed.getRain().getRain3h(), 0.001);
			assertEquals(slot.has("snow") ? slot.getJSONObject("snow").getDouble("3h") : 0, parsed.getSnow() == null ? 0 : parsed.getSnow().getSnow3h(), 0.001);
		}

		// within three hours the same weather comes without a request
		stub.stop();
		assertSame(w, OpenWeatherClient.obtainCurrentWeather(app));
	}
}

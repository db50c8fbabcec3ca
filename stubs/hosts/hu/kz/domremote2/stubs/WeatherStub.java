/*
 * Stand-in for the OpenWeatherMap web service (current weather and the 3-hour forecast), not the real
 * service. Written from what weather/OpenWeatherClient.java sends and what dialogs/WeatherInfo.java and
 * the weather/ data classes read.
 *
 * Run:   java -cp <classes> hu.kz.domremote2.stubs.WeatherStub <port> [citiesfile]
 *   port         port on 127.0.0.1 (0 = any free port; the bound port is printed)
 *   citiesfile   the cities the stand-in knows, one a line: "Name" or "Name,cc" (cc = country code;
 *                "#" starts a comment); example: stubs/weather-cities.txt. Without a file every city
 *                is known unless its name contains a digit (e.g. "Nowhere1").
 * App side: the profile setting weather_url = "http://127.0.0.1:<port>".
 * In a test: new WeatherStub(0, citiesFileOrNull), start(), getPort(), stop().
 *
 * Requests (GET), as the client sends them:
 *   /data/2.5/weather?q=<city>[,<cc>]&appid=<key>&lang=<lang>&units=<units>   current weather
 *   /data/2.5/forecast?q=...  (same parameters)   40 entries at 3-hour steps (UTC) from the next
 *                                                 3-hour boundary after now, "dt_txt" yyyy-MM-dd HH:mm:ss
 * Answers:
 *   appid other than KEY (the client's key) -> 401 {"cod":401,"message":"Invalid API key. ..."}
 *   no city in q                            -> 400 {"cod":"400","message":"Nothing to geocode"}
 *   unknown city (or other country)         -> 404 {"cod":"404","message":"city not found"}
 *   units: "metric" (Celsius, m/s), "imperial" (Fahrenheit, mph), anything else Kelvin and m/s
 *   lang: en, hu, de, fr, nl for the descriptions; any other language gets English
 * Values: a hash of the city name gives its base temperature, humidity, wind and the weather of each
 * 3-hour slot; the temperature follows the hour of the day (UTC, warmest at 14h); rain and shower give
 * "rain" ({"1h"} now, {"3h"} in the forecast), below 1 C they turn into snow ("snow" likewise).
 * Icons are the service's codes (01d ... 50n; "d" from 6h to 17h UTC).
 */
package hu.kz.domremote2.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WeatherStub {
	/** The key the client sends (OpenWeatherClient.appId); any other key is refused. */
	public static final String KEY = "YOUR_OPENWEATHERMAP_APP_ID";

	// Conditions: id, group ("main"), icon number, and the description in en, hu, de, fr, nl.
	private static final String[] LANGS = { "en", "hu", "de", "fr", "nl" };
	private static final Object[][] CONDITIONS = {
			{ 800, "Clear", "01", new String[] { "clear sky", "derült égbolt", "klarer Himmel", "ciel dégagé", "onbewolkt" } },
			{ 801, "Clouds", "02", new String[] { "few clouds", "kevés felhő", "ein paar Wolken", "peu nuageux", "licht bewolkt" } },
			{ 802, "Clouds", "03", new String[] { "scattered clouds", "szórványos felhőzet", "mäßig bewölkt", "partiellement nuageux", "half bewolkt" } },
			{ 803, "Clouds", "04", new String[] { "broken clouds", "erősen felhős", "überwiegend bewölkt", "nuageux", "zwaar bewolkt" } },
			{ 521, "Rain", "09", new String[] { "shower rain", "zápor", "Regenschauer", "averses", "regenbuien" } },
			{ 500, "Rain", "10", new String[] { "light rain", "gyenge eső", "leichter Regen", "légère pluie", "lichte regen" } },
			{ 211, "Thunderstorm", "11", new String[] { "thunderstorm", "zivatar", "Gewitter", "orage", "onweer" } },
			{ 701, "Mist", "50", new String[] { "mist", "pára", "Dunst", "brume", "nevel" } },
			{ 600, "Snow", "13", new String[] { "light snow", "gyenge havazás", "leichter Schneefall", "légères chutes de neige", "lichte sneeuw" } } };
	private static final int SNOW = 8;

	private final Map<String, String[]> cities; // lower-case name -> {name as listed, country code or null}; null = digit rule
	private int port;
	private HttpServer server;

	public WeatherStub(int port, Path citiesFile) throws IOException {
		this.port = port;
		if (citiesFile == null) {
			cities = null;
			return;
		}
		cities = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(citiesFile, StandardCharsets.UTF_8)) {
			int hash = line.indexOf('#');
			line = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (line.isEmpty())
				continue;
			int comma = line.lastIndexOf(',');
			String name = comma >= 0 ? line.substring(0, comma).trim() : line;
			String cc = comma >= 0 ? line.substring(comma + 1).trim() : null;
			cities.put(name.toLowerCase(Locale.ROOT) + (cc == null ? "" : "," + cc.toLowerCase(Locale.ROOT)), new String[] { name, cc });
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: WeatherStub <port> [citiesfile]");
			System.exit(2);
		}
		WeatherStub stub = new WeatherStub(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
		stub.start();
		System.out.println("WeatherStub listening on http 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/data/2.5/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	public int getPort() {
		return port;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean forecast = path.equals("/data/2.5/forecast");
		if (!forecast && !path.equals("/data/2.5/weather")) {
			send(exchange, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
			return;
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (!KEY.equals(query.get("appid"))) {
			send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}");
			return;
		}
		String q = query.get("q") == null ? "" : query.get("q");
		String[] parts = q.split(",");
		String name = parts[0].trim();
		String cc = parts.length > 1 ? parts[parts.length - 1].trim() : "";
		if (name.isEmpty()) {
			send(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
			return;
		}
		String[] city = findCity(name, cc);
		if (city == null) {
			send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
			return;
		}
		int lang = 0;
		for (int i = 0; i < LANGS.length; i++)
			if (LANGS[i].equalsIgnoreCase(query.get("lang")))
				lang = i;
		String units = query.get("units") == null ? "standard" : query.get("units");
		long now = System.currentTimeMillis() / 1000;
		send(exchange, 200, forecast ? forecastJson(city, now, lang, units) : currentJson(city, now, lang, units));
	}

	/** {name as answered, country code}, or null when the stand-in does not know the city. */
	private String[] findCity(String name, String cc) {
		if (cities == null) {
			for (int i = 0; i < name.length(); i++)
				if (Character.isDigit(name.charAt(i)))
					return null;
			return new String[] { name, cc.toUpperCase(Locale.ROOT) };
		}
		String key = name.toLowerCase(Locale.ROOT);
		String[] c = cc.isEmpty() ? null : cities.get(key + "," + cc.toLowerCase(Locale.ROOT));
		if (c == null)
			c = cities.get(key);
		if (c == null && cc.isEmpty()) {
			for (Map.Entry<String, String[]> e : cities.entrySet())
				if (e.getKey().startsWith(key + ","))
					c = e.getValue();
		}
		if (c == null)
			return null;
		return new String[] { c[0], (c[1] != null ? c[1] : cc).toUpperCase(Locale.ROOT) };
	}

	private String currentJson(String[] city, long now, int lang, String units) {
		int h = cityHash(city[0]);
		StringBuilder sb = new StringBuilder();
		sb.append("{\"coord\":").append(coord(h)).append(",\"weather\":[");
		Slot s = new Slot(h, now);
		sb.append(s.conditionJson(lang)).append("],\"base\":\"stations\",\"main\":").append(s.mainJson(units, false));
		sb.append(",\"visibility\":").append(s.visibility()).append(",\"wind\":").append(s.windJson(units));
		if (s.precipitation > 0)
			sb.append(s.condition == SNOW ? ",\"snow\":" : ",\"rain\":").append("{\"1h\":").append(num(s.precipitation / 3)).append('}');
		sb.append(",\"clouds\":{\"all\":").append(s.clouds).append("},\"dt\":").append(now);
		sb.append(",\"sys\":{\"country\":").append(str(city[1])).append(",\"sunrise\":").append(dayStart(now) + 6 * 3600)
				.append(",\"sunset\":").append(dayStart(now) + 18 * 3600).append('}');
		sb.append(",\"timezone\":0,\"id\":").append(h & 0xfffffff).append(",\"name\":").append(str(city[0])).append(",\"cod\":200}");
		return sb.toString();
	}

	private String forecastJson(String[] city, long now, int lang, String units) {
		int h = cityHash(city[0]);
		SimpleDateFormat dtTxt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		dtTxt.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("{\"cod\":\"200\",\"message\":0,\"cnt\":40,\"list\":[");
		long first = (now / 10800 + 1) * 10800;
		for (int i = 0; i < 40; i++) {
			long t = first + i * 10800L;
			Slot s = new Slot(h, t);
			if (i > 0)
				sb.append(',');
			sb.append("{\"dt\":").append(t).append(",\"main\":").append(s.mainJson(units, true));
			sb.append(",\"weather\":[").append(s.conditionJson(lang)).append("],\"clouds\":{\"all\":").append(s.clouds);
			sb.append("},\"wind\":").append(s.windJson(units)).append(",\"visibility\":").append(s.visibility());
			sb.append(",\"pop\":").append(num(s.precipitation > 0 ? 0.8 : 0));
			if (s.precipitation > 0)
				sb.append(s.condition == SNOW ? ",\"snow\":" : ",\"rain\":").append("{\"3h\":").append(num(s.precipitation)).append('}');
			sb.append(",\"sys\":{\"pod\":\"").append(s.day ? 'd' : 'n').append("\"},\"dt_txt\":").append(str(dtTxt.format(new Date(t * 1000)))).append('}');
		}
		sb.append("],\"city\":{\"id\":").append(h & 0xfffffff).append(",\"name\":").append(str(city[0]));
		sb.append(",\"coord\":").append(coord(h)).append(",\"country\":").append(str(city[1]));
		sb.append(",\"population\":0,\"timezone\":0,\"sunrise\":").append(dayStart(now) + 6 * 3600)
				.append(",\"sunset\":").append(dayStart(now) + 18 * 3600).append("}}");
		return sb.toString();
	}

	/** The weather of one city at one moment: the 3-hour slot decides the condition, the hour the temperature. */
	private static class Slot {
		final double celsius;
		final int humidity;
		final int pressure;
		final double wind;
		final int windDeg;
		final int condition;
		final int clouds;
		final double precipitation; // mm in 3 hours
		final boolean day;

		Slot(int cityHash, long time) {
			int r = mix(cityHash ^ mix((int) (time / 10800)));
			int hour = (int) ((time / 3600) % 24);
			double base = Math.floorMod(cityHash, 31) - 5;
			double c = base + 5 * Math.cos((hour - 14) * Math.PI / 12) + (Math.floorMod(r >> 8, 5) - 2) * 0.5;
			int cond = Math.floorMod(r, SNOW);
			if (c < 1 && (cond == 4 || cond == 5 || cond == 6))
				cond = SNOW;
			celsius = Math.round(c * 100) / 100.0;
			condition = cond;
			day = hour >= 6 && hour < 18;
			boolean wet = cond >= 4 && cond != 7;
			humidity = Math.min(100, 40 + Math.floorMod(cityHash >> 3, 35) + (wet || cond == 7 ? 20 : 0));
			pressure = 1000 + Math.floorMod(r >> 4, 30);
			wind = 0.5 + Math.floorMod(r >> 12, 90) / 10.0;
			windDeg = Math.floorMod((cityHash >> 5) + (int) (time / 10800) * 15, 360);
			clouds = new int[] { 0, 20, 40, 75, 90, 90, 90, 60, 100 }[cond];
			precipitation = wet ? 0.3 + Math.floorMod(r >> 16, 50) / 10.0 : 0;
		}

		String conditionJson(int lang) {
			Object[] c = CONDITIONS[condition];
			return "{\"id\":" + c[0] + ",\"main\":" + str((String) c[1]) + ",\"description\":" + str(((String[]) c[3])[lang])
					+ ",\"icon\":\"" + c[2] + (day ? "d" : "n") + "\"}";
		}

		String mainJson(String units, boolean forecast) {
			double feels = celsius - wind / 3;
			return "{\"temp\":" + num(temp(celsius, units)) + ",\"feels_like\":" + num(temp(feels, units))
					+ ",\"temp_min\":" + num(temp(celsius - 1, units)) + ",\"temp_max\":" + num(temp(celsius + 1, units))
					+ ",\"pressure\":" + pressure + ",\"humidity\":" + humidity
					+ (forecast ? ",\"sea_level\":" + pressure + ",\"grnd_level\":" + (pressure - 10) + ",\"temp_kf\":0" : "") + "}";
		}

		String windJson(String units) {
			double factor = units.equals("imperial") ? 2.236936 : 1;
			return "{\"speed\":" + num(wind * factor) + ",\"deg\":" + windDeg + ",\"gust\":" + num(wind * 1.5 * factor) + "}";
		}

		int visibility() {
			return condition == 7 ? 2000 : 10000;
		}
	}

	private static double temp(double celsius, String units) {
		if (units.equals("metric"))
			return celsius;
		if (units.equals("imperial"))
			return celsius * 1.8 + 32;
		return celsius + 273.15;
	}

	private static String coord(int h) {
		return "{\"lon\":" + num(Math.floorMod(h >> 7, 36000) / 100.0 - 180) + ",\"lat\":" + num(Math.floorMod(h >> 11, 13000) / 100.0 - 60) + "}";
	}

	private static long dayStart(long time) {
		return time - time % 86400;
	}

	private static int cityHash(String name) {
		return mix(name.toLowerCase(Locale.ROOT).hashCode());
	}

	private static int mix(int x) {
		x ^= x >>> 16;
		x *= 0x7feb352d;
		x ^= x >>> 15;
		x *= 0x846ca68b;
		x ^= x >>> 16;
		return x;
	}

	private static String num(double d) {
		String s = String.format(Locale.ROOT, "%.2f", d);
		// Trailing zeros off, as the service writes numbers (21.5, 3, -0.25).
		if (s.indexOf('.') >= 0)
			s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
		return s.equals("-0") ? "0" : s;
	}

	private static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq >= 0 ? pair.substring(0, eq) : pair;
			String v = eq >= 0 ? pair.substring(eq + 1) : "";
			map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return map;
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}

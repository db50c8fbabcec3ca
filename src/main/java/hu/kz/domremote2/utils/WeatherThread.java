/*
 * Fetches current weather and a four-day forecast as XML for the configured city and country, at
 * most once every three hours. It fills the static WeatherSet and then broadcasts an update action
 * to the caller class's app widgets. The throttle timestamp and the set are static, so every
 * instance shares them. A missing location, an incomplete result or any exception leaves the set
 * cleared.
 */
package hu.kz.domremote2.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hu.kz.domremote2.weather.WeatherCurrentCondition;
import hu.kz.domremote2.weather.WeatherForecastCondition;
import hu.kz.domremote2.weather.WeatherSet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class WeatherThread implements Runnable {
	/**
	 * Public and static, so every run writes the same set. It is cleared at the start of each
	 * fetch, so a reader can see it empty or partly filled.
	 */
	public static WeatherSet ws = new WeatherSet();
	private String lang="en";
	private Context context;
	private String city="", state="", country="";
	/**
	 * Static time of the last fetch attempt, in milliseconds. It is shared across instances, so
	 * the three-hour limit holds for all of them.
	 */
	private static long lastUpdate=0L;
	private Class callerClass = null;

	public WeatherThread(Context context, String lang, Class caller){
		this.lang = lang;
		this.context = context;
		this.callerClass = caller;
	}

	public void run() {
		try {
			// 10800000 ms is three hours. On the first run lastUpdate is 0, so the check passes.
			if(System.currentTimeMillis() - lastUpdate < 10800000) return;
			ws.clear();
			// Stamped before the request, so a failed fetch also blocks retries for three hours.
			lastUpdate = System.currentTimeMillis();

            SettingsProvider settings = SettingsProvider.getInstance(context);
			city = settings.getCity();
			state = settings.getState();
			country = settings.getCountry();

			// Both city and country must be non-empty; otherwise the set is cleared without a
			// request.
			if(!city.equals("") && !country.equals("")){
				// City and country are lowercased and URL-encoded, so "New York" becomes
				// "new+york".
				String apiCall = String.format("http://api.worldweatheronline.com/free/v1/weather.ashx?q=%s,%s&format=xml&num_of_days=4&key=YOUR_API_KEY",
						URLEncoder.encode(city.toLowerCase(), "utf-8"), URLEncoder.encode(country.toLowerCase(), "utf-8"));
				URL url = new URL(apiCall);
				InputStream is;
				int read;
				byte[] tmpbuf = new byte[0x4000];

				is = url.openStream();
				// The whole body is collected before parsing.
				java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
				try {
					while(true){
						read = is.read(tmpbuf);
						if(read <= 0) break;
						body.write(tmpbuf, 0, read);
					}
				} finally {
					is.close();
				}
				// Decoded once, so that a character split between two reads stays whole.
				String text = new String(body.toByteArray(), "UTF-8");

				XMLHandler xmlHandler = new XMLHandler();
				xmlHandler.OpenStream(new ByteArrayInputStream(text.getBytes()));
				
				//current conditions
				NodeList current_conditions = xmlHandler.getElementsByTagName("current_condition");
				for(int i=0;i<current_conditions.getLength();i++){
					Element current_condition;
					Node nNode = current_conditions.item(i);
					if (nNode.getNodeType() != Node.ELEMENT_NODE) continue;
					NodeList children =  nNode.getChildNodes();
					ws.setWeatherCurrentCondition(new WeatherCurrentCondition(context));
					
					for(int j=0;j<children.getLength();j++){
						// Text and whitespace nodes between elements are skipped.
						if(children.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
						current_condition = (Element)children.item(j);
						
						if(current_condition.getNodeName().equalsIgnoreCase("weatherDesc"))
							ws.getWeatherCurrentCondition().setCondition(new String(current_condition.getChildNodes().item(0).getNodeValue()));
						else if(current_condition.getNodeName().equalsIgnoreCase("temp_F"))
							ws.getWeatherCurrentCondition().setTempFahrenheit(Integer.parseInt(current_condition.getChildNodes().item(0).getNodeValue()));
						else if(current_condition.getNodeName().equalsIgnoreCase("temp_C"))
							ws.getWeatherCurrentCondition().setTempCelcius(Integer.parseInt(current_condition.getChildNodes().item(0).getNodeValue()));
						else if(current_condition.getNodeName().equalsIgnoreCase("humidity"))
							ws.getWeatherCurrentCondition().setHumidity(current_condition.getChildNodes().item(0).getNodeValue());
						else if(current_condition.getNodeName().equalsIgnoreCase("weatherIconUrl"))
							ws.getWeatherCurrentCondition().setIconURL(current_condition.getChildNodes().item(0).getNodeValue());
						else if(current_condition.getNodeName().equalsIgnoreCase("weatherCode"))
							ws.getWeatherCurrentCondition().setIconCode(current_condition.getChildNodes().item(0).getNodeValue());
						else if(current_condition.getNodeName().equalsIgnoreCase("windspeedKmph")){
							// Wind is built in two steps: speed sets "12km/h" and direction
							// appends " NW". The text depends on the speed element coming first.
							ws.getWeatherCurrentCondition().setWindCondition(current_condition.getChildNodes().item(0).getNodeValue()+"km/h");
						} else if(current_condition.getNodeName().equalsIgnoreCase("winddir16Point")){
							ws.getWeatherCurrentCondition().setWindCondition(ws.getWeatherCurrentCondition().getWindCondition()+" "+current_condition.getChildNodes().item(0).getNodeValue());
						}
					}
				}
				
				//weather forecast
				NodeList weather = xmlHandler.getElementsByTagName("weather");
				
				for(int i=0;i<weather.getLength();i++){
					Element weatherForecast;
					Node nNode = weather.item(i);
					if (nNode.getNodeType() != Node.ELEMENT_NODE) continue;
					NodeList children =  nNode.getChildNodes();
					// Each weather element appends a new forecast entry, and its children are
					// written through getLastWeatherForecastCondition.
					ws.getWeatherForecastConditions().add(new WeatherForecastCondition(context));
					
					for(int j=0;j<children.getLength();j++){
						if(children.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
						weatherForecast = (Element)children.item(j);
						
						if(weatherForecast.getNodeName().equalsIgnoreCase("weatherDesc"))
							ws.getLastWeatherForecastCondition().setCondition(weatherForecast.getChildNodes().item(0).getNodeValue());
						else if(weatherForecast.getNodeName().equalsIgnoreCase("tempMinC"))
							ws.getLastWeatherForecastCondition().setTempMinCelsius(Integer.parseInt(weatherForecast.getChildNodes().item(0).getNodeValue()));
						else if(weatherForecast.getNodeName().equalsIgnoreCase("tempMaxC"))
							ws.getLastWeatherForecastCondition().setTempMaxCelsius(Integer.parseInt(weatherForecast.getChildNodes().item(0).getNodeValue()));
						else if(weatherForecast.getNodeName().equalsIgnoreCase("date"))
							ws.getLastWeatherForecastCondition().setDayofWeek(weatherForecast.getChildNodes().item(0).getNodeValue());
						else if(weatherForecast.getNodeName().equalsIgnoreCase("weatherIconUrl"))
							ws.getLastWeatherForecastCondition().setIconURL(weatherForecast.getChildNodes().item(0).getNodeValue());
						else if(weatherForecast.getNodeName().equalsIgnoreCase("weatherCode"))
							ws.getLastWeatherForecastCondition().setIconCode(weatherForecast.getChildNodes().item(0).getNodeValue());
					}
				}
				
				// A broadcast needs a current condition, at least four forecast days (as many as
				// requested) and a caller class to find the widgets.
				if(ws.getWeatherCurrentCondition()!=null && ws.getWeatherForecastConditions().size() >= 4 && 
						callerClass!=null){
					// update widget(s) (if they exist)
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					// Widget IDs for the caller class's provider component. The broadcast goes out
					// only if at least one widget exists.
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), callerClass.getName()));
					if(appWidgetIds!=null && appWidgetIds.length > 0){
						Intent updateIntent = new Intent(context, callerClass);
						updateIntent.setAction("hu.kz.domremote.appwidgets.UPDATE_BUTTONS");
						// All widget IDs travel in one intent addressed to the caller class.
						updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
						context.sendBroadcast(updateIntent);
					}
				} else if(ws.getWeatherCurrentCondition()==null || ws.getWeatherForecastConditions().size() < 4){
					ws.clear();
				}				
			} else ws.clear();
		} catch(Exception e){
			// Any failure is logged with its exception and empties the set.
			Log.w("domRemote", e);
			ws.clear();
		}
	}

}

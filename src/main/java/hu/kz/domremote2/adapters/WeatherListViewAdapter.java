/*
 * Shows one row per WeatherForecastCondition. Each row has the forecast icon, a line of the form
 * "day: min / max" in Celsius, and the condition text. The row and its children are tagged with
 * the row position.
 */
package hu.kz.domremote2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.kz.domremote2.R;
import hu.kz.domremote2.weather.WeatherForecastCondition;

import java.util.List;

public class WeatherListViewAdapter<T> extends ArrayAdapter<T> {

	public WeatherListViewAdapter(Context context, int layout) {
		super(context, layout);
	}

	public WeatherListViewAdapter(Context context, int layout, int textViewResourceId, List<T> initList) {
		super(context, layout, textViewResourceId, initList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WeatherForecastCondition fc = (WeatherForecastCondition)getItem(position);
		final View v = super.getView(position, convertView, parent);

		((ImageView)v.findViewById(R.id.weather_listlayout_image)).setImageBitmap(fc.getIconPic());
		((TextView)v.findViewById(R.id.weather_listlayout_text)).setText(fc.getDayofWeek() + ": " + fc.getTempMinCelsius() + " / " + fc.getTempMaxCelsius());
		((TextView)v.findViewById(R.id.weather_listlayout_infotext)).setText(fc.getCondition());
		
		// Tagging every child with the position lets a listener on any sub-view find the forecast
		// through getItem.
		setViewTag(v, new Integer(position));
		
		return v;
	}
	
	private void setViewTag(View view, Object data) {
	    view.setTag(data);
	    if(view instanceof ViewGroup) {
	        for(int x = 0; x < ((ViewGroup)view).getChildCount(); x++) {
	            setViewTag(((ViewGroup)view).getChildAt(x), data);
	        }
	    }
	}

}

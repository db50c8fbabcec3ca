/*
 * Lets the user pick one device in two steps and hands it back through Constants.chooseModule with
 * RESULT_OK. onCreate loads the shared device lists and shows the category keys whose names fit
 * fixed patterns. Tapping a category swaps the list to its devices and shows a search box that
 * filters them, and tapping a device stores it and finishes. modulelist records which level is
 * shown, so Back returns from devices to categories before it cancels.
 */
package hu.kz.domremote2.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.ModuleListViewAdapter;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.utils.SettingsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class ChooseComingHomeModule extends Activity 
{
	private ModuleListViewAdapter<DomintellDevice> moduleAdapter;
	private Context context;
	private ListView list;	
	private EditText search;
	private LinearLayout searchbox;
	/**
	 * False while categories are shown, true while a device list is; onBackPressed uses it to
	 * choose between stepping back and leaving.
	 */
	private boolean modulelist = false;
	private TextWatcher textWatcher;
	private ArrayList<String> categories;
	/**
	 * The map loaded in onCreate, compared by identity, not contents, in onDestroy.
	 */
	private HashMap<String, ArrayList<DomintellDevice>> loadedByCategory;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;
		
		SettingsProvider msp = SettingsProvider.getInstance(this);
		
		// Loads the shared device lists that onDestroy clears again, so each new create loads them
		// afresh.
		Constants.loadModuleDevices(context);
		loadedByCategory = Constants.devicesbyCategory;
		
		Locale locale = new Locale(msp.getLanguage());
        Locale.setDefault(locale);
        // The saved language is applied before setContentView, so the layout and the view-all
        // label compared in onItemClick use it.
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.choosemodule);
		
		searchbox = (LinearLayout)findViewById(R.id.searchpanel);
		search = (EditText)findViewById(R.id.choosemodule_search);
		textWatcher = new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable arg0) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence seq, int arg1, int arg2,
					int arg3) 
			{
				// moduleAdapter is only set once a category is opened; the watcher is attached only
				// at that point, so moduleAdapter is never null when this runs.
				moduleAdapter.getFilter().filter(seq);				
				
			}
		};
		
		searchbox.setVisibility(View.GONE);
		
		list = (ListView)findViewById(R.id.choosemodule_list);
		
		// The TreeSet sorts the keys alphabetically, and Pattern.matches must match the whole key:
		// IS5 and BU1 pass, IS12 does not, and keys fitting none of the patterns are left out;
		// each key is added at most once even where patterns overlap.
		TreeSet<String> orderedSet = new TreeSet<String>(Constants.devicesbyCategory.keySet());
		
		categories = new ArrayList<String>();
		
        for(String key:orderedSet)
        {
        	if( Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH",key))
        		categories.add(key);
        	else if( Pattern.matches("SYS|VAR|PBL|BPL|BRL",key))
        		categories.add(key);
        	else
        	{
        		if( Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH",key))
        			categories.add(key);
        	}
        }

		ModuleListViewAdapter<String> cat = new ModuleListViewAdapter<String>(this.context,R.layout.listitem_layout,R.id.listitem_label ,categories);
		
		list.setAdapter(cat);
		list.setTextFilterEnabled(true);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
			{
				// The row's tag tells the level: a String is a category key or the view-all label,
				// a DomintellDevice is a device row.
				Object o = v.getTag();				
				if(o instanceof String)
				{
					if(o.equals(getResources().getString(R.string.l_viewall)))
					{
						modulelist = true;
						searchbox.setVisibility(View.VISIBLE);
						// The box is cleared before the watcher is attached, so the clearing
						// itself filters nothing.
						search.setText("");
						moduleAdapter = new ModuleListViewAdapter<DomintellDevice>(context,R.layout.listitem_layout_text,R.id.listitem_label ,Constants.devicesAll);
						list.setAdapter(moduleAdapter);
						search.addTextChangedListener(textWatcher);
					}
					else 
					{
						modulelist = true;
						searchbox.setVisibility(View.VISIBLE);
						search.setText("");
						ArrayList<DomintellDevice> devices = Constants.devicesbyCategory.get(o);
						moduleAdapter = new ModuleListViewAdapter<DomintellDevice>(context,R.layout.listitem_layout_text,R.id.listitem_label ,devices);
						list.setAdapter(moduleAdapter);
						search.addTextChangedListener(textWatcher);		    	
					}
				}
				else 
					if(o instanceof DomintellDevice)
					{
						// The choice is passed back through the shared field, not in a result
						// intent.
						Constants.chooseModule = (DomintellDevice)o; 
						setResult(RESULT_OK);
						finish();
					}
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		if(!modulelist)
		{
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			// Clearing the search while the watcher is still attached resets the device adapter's
			// filter; the watcher is then removed so the next category attaches it only once.
			searchbox.setVisibility(View.GONE);
			search.setText("");
			search.removeTextChangedListener(textWatcher);
			ModuleListViewAdapter<String> cat = new ModuleListViewAdapter<String>(this.context,R.layout.listitem_layout,R.id.listitem_label ,categories);
			list.setAdapter(cat);
			modulelist = false;
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		// The shared lists are dropped so the next onCreate has to reload them; lists that a screen
		// opened since has loaded stay for it.
		if (Constants.devicesbyCategory == loadedByCategory) {
			Constants.devicesAll = null;
			Constants.devicesbyCategory = null;
		}
		super.onDestroy();
	}
}

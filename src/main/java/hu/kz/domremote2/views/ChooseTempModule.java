/*
 * Deprecated variant of the same two-level picker, with these differences: it lists only category
 * keys that fully match a fixed pattern, has no view-all row, no key check and no service binding,
 * and sets its language in onCreate. A device tap returns the device through
 * Constants.chooseModule with RESULT_OK; back on the category list gives RESULT_CANCELED. The
 * static device tables are cleared when the screen is destroyed, unless they were replaced in the
 * meantime.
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

@Deprecated
public class ChooseTempModule extends Activity {

	private Context context;
	private ArrayList<String> categories;
	private ListView list;
	private ModuleListViewAdapter<DomintellDevice> moduleAdapter;
	private boolean modulelist = false;
	private LinearLayout searchbox;
	private EditText search;
	private TextWatcher textWatcher;
	/**
	 * Holds the map this screen loaded; onDestroy compares it by identity with the current static
	 * map.
	 */
	private HashMap<String, ArrayList<DomintellDevice>> loadedByCategory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;

		SettingsProvider sp = SettingsProvider.getInstance(this);
		
		Constants.loadModuleDevices(context);
		loadedByCategory = Constants.devicesbyCategory;
		
		// The locale is updated on the base context's resources before setContentView, so the
		// layout is inflated in the stored language.
		Locale locale = new Locale(sp.getLanguage());
		Locale.setDefault(locale);
		Configuration cfg = getBaseContext().getResources().getConfiguration();
		cfg.locale = locale;
		getBaseContext().getResources().updateConfiguration(cfg, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.choosemodule);

		searchbox = (LinearLayout) findViewById(R.id.searchpanel);
		search = (EditText) findViewById(R.id.choosemodule_search);
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters whichever device adapter is current; the watcher is added only after
				// moduleAdapter is set.
				moduleAdapter.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		searchbox.setVisibility(View.GONE);
		
		list = (ListView) findViewById(R.id.choosemodule_list);
		categories = new ArrayList<String>();
		TreeSet<String> sortedCategories = new TreeSet<String>(Constants.devicesbyCategory.keySet());
		for (String e : sortedCategories) {
			// Keys must match in full; for example, TE[0-9] lets "TE1" through but not "TE10".
			if (Pattern.matches("SYS|VAR|TE[0-9]|LT[0-9]|PBL|LC3|T35|TSB|I10|BRL", e)) {
				categories.add(e);
			}
		}

		ModuleListViewAdapter<String> adapter = new ModuleListViewAdapter<String>(context, R.layout.listitem_layout,
				R.id.listitem_label, categories);

		list.setAdapter(adapter);
		list.setTextFilterEnabled(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view.getTag() instanceof String) {
					if (view.getTag().equals(getResources().getString(R.string.l_viewall))) {
						modulelist = true;
						searchbox.setVisibility(View.VISIBLE);
						search.setText("");
						moduleAdapter = new ModuleListViewAdapter<DomintellDevice>(context,
								R.layout.listitem_layout_text, R.id.listitem_label, Constants.devicesAll);
						list.setAdapter(moduleAdapter);
						// The watcher is attached only while a device list is shown; onBackPressed
						// removes it again.
						search.addTextChangedListener(textWatcher);
					} else {
						modulelist = true;
						searchbox.setVisibility(View.VISIBLE);
						search.setText("");
						ArrayList<DomintellDevice> devices = Constants.devicesbyCategory.get(view.getTag());
						moduleAdapter = new ModuleListViewAdapter<DomintellDevice>(context,
								R.layout.listitem_layout_text, R.id.listitem_label, devices);
						list.setAdapter(moduleAdapter);
						search.addTextChangedListener(textWatcher);
					}
				} else if (view.getTag() instanceof DomintellDevice) {
					// The selection goes back to the caller through the static field, not the
					// result intent.
					Constants.chooseModule = (DomintellDevice) view.getTag();
					setResult(RESULT_OK);
					finish();
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		if (modulelist) {
			searchbox.setVisibility(View.GONE);
			search.setText("");
			// Removing the watcher keeps the next category tap from adding a second copy.
			search.removeTextChangedListener(textWatcher);
			ModuleListViewAdapter<String> adapter = new ModuleListViewAdapter<String>(context, R.layout.listitem_layout,
					R.id.listitem_label, categories);
			list.setAdapter(adapter);
			modulelist = false;
		} else {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the shared device tables, so later readers must call Constants.loadModuleDevices
		// again before use; tables that a screen opened since has loaded stay for it.
		if (Constants.devicesbyCategory == loadedByCategory) {
			Constants.devicesAll = null;
			Constants.devicesbyCategory = null;
		}
		super.onDestroy();
	}
}

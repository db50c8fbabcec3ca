/*
 * Lets the user edit an existing DomintellDevice, or build a new one, which another screen hands
 * over in Constants.deviceToEdit. On save the result goes back the same way, with NEWDEVICE and
 * MODULECHANGED extras. onCreate finds the widgets and copies the device's fields into working
 * fields such as deviceType, deviceAddr, glyph, roomPic and reference. It then shows or hides
 * panels by matching deviceType against regex lists, and onActivityResult runs much the same rules
 * again when a new module is picked. Module, ringtone, image and app pickers report back through
 * request codes handled in onActivityResult and onRequestPermissionsResult. saveData writes the
 * widget values and working fields back into the device and updates the shared maps in Constants.
 * Between onStart and onStop the activity binds NetworkService, but only to register a
 * notification receiver that ignores every event.
 */
package hu.kz.domremote2.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.theartofdev.edmodo.cropper.CropImage;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.adapters.ExpandableIconListViewAdapter;
import hu.kz.domremote2.adapters.PackageListViewAdapter;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.services.NetworkService;
import hu.kz.domremote2.utils.KeyValidator;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State lives in fields rather than in the device object until saveData runs, so cancelling or
 * pressing back leaves the original device untouched apart from clearing Constants.deviceToEdit.
 */
public class EditDevice extends Activity {

	private TextView label;
	private DomintellDevice device;
	/**
	 * Each button starts a picker or saves or cancels. The choose buttons all start ChooseModule
	 * but with different request codes (4, 15 and 17), so onActivityResult can tell which field
	 * the chosen module fills.
	 */
	private ImageButton chooseDev, save, cancel, sfeRefBtn, openDoorControllerBtn;
	/**
	 * The eight DMX checkboxes stand for bits 1, 2, 4 … 128 of the device's numseekbars mask;
	 * readonly mirrors DomintellDevice.isReadonly and may be disabled when the module itself is
	 * read-only.
	 */
	private CheckBox readonly, dmx1, dmx2, dmx3, dmx4, dmx5, dmx6, dmx7, dmx8;
	private CheckBox sfeReferenceInv;
	private EditText dmxLbl1, dmxLbl2, dmxLbl3, dmxLbl4, dmxLbl5, dmxLbl6, dmxLbl7, dmxLbl8;
	private LinearLayout dmxchannelnum;
	private TextView dmxchannelnumlabel;
	private TableLayout rgbChannels;
	private TextView rgbLabel;
	private TextView sfeRefText, openDoorSelectedDev;
	private LinearLayout sfeReference, openDoorController;
	private Spinner redChannel, greenChannel, blueChannel;
	/**
	 * These working copies start as "" in onCreate and are overwritten from the device or from a
	 * chosen module. reference and openDoorControllerDevice hold a module key built as type plus
	 * address.
	 */
	private String  deviceAddr, deviceType, deviceName, ringTone, reference, openDoorControllerDevice;
	private int deviceDisplayType;
	private TextView selectedDev, aux1Tw, aux2Tw, aux3Tw, aux4Tw;
	private ImageView icon, roomPicIcon;
	/**
	 * glyph is either a key of Constants.glyphMap for a built-in image or an absolute PNG path.
	 * roomPic is always a file path. In both, "" means no picture and the placeholder drawable is
	 * shown.
	 */
	private String glyph, roomPic;
	private Context context;
	private Resources resources;
	private TextView displayText;
	
	private LinearLayout chooseRoomPicLayout, chooseIconLayout, chooseSwitchIconLayout;
	private GridView chooseSwitchIconGrid;
	/**
	 * Lists the icons of the selected switch category; it is rebuilt each time the category
	 * spinner changes.
	 */
	private ArrayAdapter<SwitchIcon> switchIconAdapter;
	/**
	 * Icon id such as "switch1_background"; its prefix decides which category the spinner opens
	 * on.
	 */
	private String switchPicture;
	
	private LinearLayout displaynoti, auxsetup, displaynotiinfo;
	private LinearLayout shutterTypeLayout;
	private EditText aux1Lbl, aux2Lbl, aux3Lbl, aux4Lbl, notiMsg, i10min, i10max;
	/**
	 * Holds the picked image URI and the crop request code (21 or 22) while read-storage
	 * permission is being asked for, so onRequestPermissionsResult can resume the crop.
	 */
	private Uri mCropImageUri;
	private int mCropRequestCode;

	private String choosedevtext;
	private RadioButton notion, notioff;
	private CheckBox usenoti;
	private LinearLayout displayCamera;
	private Spinner displaySpinner, cameraType, shutterType;
	private TextView cameraUrl;
	private LinearLayout i10layout;
	/**
	 * Child devices copied from a chosen TPR module; stays null otherwise, and saveData only
	 * replaces the device's children when this is non-null.
	 */
	private List<DomintellDevice> deviceChildren;
	private String aux1lbl, aux2lbl, aux3lbl, aux4lbl;
	/**
	 * Package names of the apps tied to the four aux buttons of AMP and SOUND devices; "" or null
	 * means no app.
	 */
	private String aux1Sw, aux2Sw, aux3Sw, aux4Sw;

	/**
	 * One field serves both the icon chooser and the app chooser, so whichever dialog was opened
	 * last is the one later dismissed through it.
	 */
	private Dialog iconDialog = null;
    /**
     * Set only when the stored key checks as KEY_GOOD; it unlocks the entry-phone and RGB display
     * types and browsing for custom images.
     */
    private boolean isLicenced = false;
	/**
	 * Range shown and saved for I10 devices; the defaults 0 and 100 are also the fallbacks when
	 * the edit boxes do not parse.
	 */
	private int min = 0, max = 100;
	/**
	 * Adapter position of the highlighted switch icon, or -1 when none is highlighted; a grid tap
	 * on the highlighted icon toggles it back to -1.
	 */
	private int selectedSwitchPicture = -1;
	
	/**
	 * Grid item for a switch icon. Equality uses only iconId, so a throwaway SwitchIcon(id, "")
	 * can find an icon's position with ArrayAdapter.getPosition.
	 */
	private class SwitchIcon {
	    public String iconName;
	    public String iconId;
	    public SwitchIcon(		    String iconId, String iconName) {
	        this.iconId = iconId;
            this.iconName = iconName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SwitchIcon that = (SwitchIcon) o;

            return iconId.equals(that.iconId);

        }

        @Override
        public int hashCode() {
            return iconId.hashCode();
        }

        @Override
        public String toString() {
            return iconName;
        }
    }

	/**
	 * Spinner entry pairing a numeric display or shutter type id with its label. Equality and
	 * hashCode use only the id, so getPosition(new DisplayType(id, "")) finds the entry whatever
	 * its text.
	 */
	private class DisplayType {
		private int id;
		private String text;
		public DisplayType(int id, String text) {
			super();
			this.id = id;
			this.text = text;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DisplayType that = (DisplayType) o;

			return id == that.id;

		}
		@Override
		public int hashCode() {
			return id;
		}
		@Override
		public String toString() {
			return text;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		SettingsProvider prefs = SettingsProvider.getInstance(newBase);
		Locale locale = new Locale(prefs.getLanguage());
		Locale.setDefault(locale);
		Configuration config = newBase.getResources().getConfiguration();
		config.setLocale(locale);
		super.attachBaseContext(newBase.createConfigurationContext(config));
	}

	/**
	 * Once bound, registers the notification stub with the service; the stub's methods do nothing.
	 * A failed registration is only logged, and a disconnect drops the service reference so onStop
	 * skips the unregister call.
	 */
	class NetworkServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			service = IServiceMethods.Stub.asInterface(boundService);
			try {
				service.addNotificationRequester(notification.asBinder());

			} catch (Exception e) {
				Log.w("domRemote", e);
			}
			
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	
	private TabHost tabs;
	private TabHost.TabSpec tspec1, tspec2;
	/**
	 * True when the portrait resource flag is false and the screen is locked to landscape; it
	 * widens the crop size used for room pictures.
	 */
	private boolean tablet = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		conn = new NetworkServiceConnection();
		bindService(new Intent(this, NetworkService.class), conn,
				Context.BIND_AUTO_CREATE);
		Log.d("domRemote", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (service != null)
			try {
				service.removeNotificationRequester(notification.asBinder());
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		if (conn != null)
			try {
				unbindService(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		Log.d("domRemote", "onStop");
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A boolean resource picks the locked orientation; the landscape case is treated as a
		// tablet.
		if (getResources().getBoolean(R.bool.portrait))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			tablet = true;
		}

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;
		resources = getResources();

		SettingsProvider prefs = SettingsProvider.getInstance(context);

        // Reads key "LK" first and falls back to "LKO" when it is empty. A missing key leaves
        // isLicenced false and shows no dialog.
        String licenceKey  = PreferenceManager.getDefaultSharedPreferences(this).getString("LK","");
        if (licenceKey == null || "".equals(licenceKey))
            licenceKey  = PreferenceManager.getDefaultSharedPreferences(this).getString("LKO","");

        if (licenceKey != null && !licenceKey.equals("")) {
            KeyValidator.Status rc = KeyValidator.PKV_CheckKey(licenceKey);
            isLicenced = rc == KeyValidator.Status.KEY_GOOD;
            // Blacklisted, invalid and phony keys each show an error dialog, and KEY_PHONY reuses
            // the blacklisted message. Any status other than KEY_GOOD leaves the licensed features
            // off.
            if (rc == KeyValidator.Status.KEY_BLACKLISTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setTitle(R.string.d_error)
                        .setMessage(R.string.t_ackeyblacklisted);
                builder.show();
            }
            else if (rc == KeyValidator.Status.KEY_INVALID) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setTitle(R.string.d_error)
                        .setMessage(R.string.t_ackeyinvalid);
                builder.show();
            }
            else if (rc == KeyValidator.Status.KEY_PHONY) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.l_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setTitle(R.string.d_error)
                        .setMessage(R.string.t_ackeyblacklisted);
                builder.show();
            }
        }

		setContentView(R.layout.editdevice);

		chooseRoomPicLayout = (LinearLayout) findViewById(R.id.choose_roompic_layout);
		chooseIconLayout = (LinearLayout) findViewById(R.id.choose_icon_layout);
		chooseSwitchIconLayout = (LinearLayout) findViewById(R.id.choose_switch_icon_layout);
		chooseSwitchIconGrid = (GridView) findViewById(R.id.editdevice_switch_icon);
		// Inflates a fresh row for every position instead of reusing convertView. It tints the
		// highlighted icon with the accent colour and all others grey, and swallows any failure to
		// resolve or set the drawable.
		switchIconAdapter = new ArrayAdapter<SwitchIcon>(context, R.layout.editdevice_gridview_image, new ArrayList<SwitchIcon>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View v = inflater.inflate(R.layout.editdevice_gridview_image, null);

                if (v instanceof LinearLayout) {
                    SwitchIcon icon = getItem(position);
                    ImageView imv = (ImageView) v.findViewById(R.id.gridview_image);
                    try {
                        int icn = context.getResources().getIdentifier(icon.iconId, "drawable", context.getApplicationContext().getPackageName());
                        imv.setImageResource(icn);
                        if (position == selectedSwitchPicture)
                            imv.setColorFilter(context.getResources().getColor(R.color.colorAccent));
                        else
                            imv.setColorFilter(context.getResources().getColor(R.color.panel_gray));
                    }
                    catch (Exception e) {
                    }
                }
                return v;
            }
        };
		chooseSwitchIconGrid.setAdapter(switchIconAdapter);
		// Tapping the highlighted icon clears the choice and tapping another moves it. Either way
		// the whole grid redraws to update the tint.
		chooseSwitchIconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedSwitchPicture == position)
                    selectedSwitchPicture = -1;
                else
                    selectedSwitchPicture = position;
                switchIconAdapter.notifyDataSetChanged();
            }
        });

        // The category order here must match the switch cases in the listener below and the prefix
        // checks used when loading a device. For example, position 3 is the fan category and lists
        // the "fan…" icons.
        AppCompatSpinner spinnerSW = (AppCompatSpinner) findViewById(R.id.editdevice_switch_category);
        String[] categories = new String[] {
                getString(R.string.l_sw_category_bulbs),
                getString(R.string.l_sw_category_plug),
                getString(R.string.l_sw_category_watering),
                getString(R.string.l_sw_category_fan),
                getString(R.string.l_sw_category_pump),
                getString(R.string.l_sw_category_machines),
                getString(R.string.l_sw_category_lamp),
                getString(R.string.l_sw_category_alarm),
                getString(R.string.l_sw_category_camera),
                getString(R.string.l_sw_category_misc)
        };
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String> (context, R.layout.spinner_item, categories);
        spinnerSW.setAdapter(categoryAdapter);
        ((ArrayAdapter<String>)spinnerSW.getAdapter()).setDropDownViewResource(R.layout.spinner_item_dropdown);
        // Rebuilds the icon list for the chosen category and then highlights switchPicture if that
        // id is in the list. For example, with switchPicture "fan2_background", choosing position
        // 3 gives index 1; choosing position 0 gives -1 and no highlight.
        spinnerSW.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switchIconAdapter.clear();
                List<SwitchIcon> ilist = new ArrayList<SwitchIcon>();
                String swi = switchPicture;

                // A null switchPicture falls back to the first bulb icon, so that one is what gets
                // highlighted when the bulb category is shown.
                if (swi == null) swi = "switch1_background";

                switch (position) {
                    case 0:
                        ilist.add(new SwitchIcon("switch1_background", ""));
                        ilist.add(new SwitchIcon("switch2_background", ""));
                        ilist.add(new SwitchIcon("switch3_background", ""));
                        ilist.add(new SwitchIcon("switch4_background", ""));
                        ilist.add(new SwitchIcon("switch5_background", ""));
                        ilist.add(new SwitchIcon("switch6_background", ""));
                        ilist.add(new SwitchIcon("switch7_background", ""));
                        ilist.add(new SwitchIcon("switch8_background", ""));
                        ilist.add(new SwitchIcon("switch9_background", ""));
                        ilist.add(new SwitchIcon("switch10_background", ""));
                        break;
                    case 1:
                        ilist.add(new SwitchIcon("walloutlet1_background", ""));
                        ilist.add(new SwitchIcon("walloutlet2_background", ""));
                        ilist.add(new SwitchIcon("walloutlet3_background", ""));
                        break;
                    case 2:
                        ilist.add(new SwitchIcon("watering1_background", ""));
                        ilist.add(new SwitchIcon("watering2_background", ""));
                        ilist.add(new SwitchIcon("watering3_background", ""));
                        ilist.add(new SwitchIcon("watering4_background", ""));
                        ilist.add(new SwitchIcon("watering5_background", ""));
                        ilist.add(new SwitchIcon("watering6_background", ""));
                        ilist.add(new SwitchIcon("watering7_background", ""));
                        break;
                    case 3:
                        ilist.add(new SwitchIcon("fan1_background", ""));
                        ilist.add(new SwitchIcon("fan2_background", ""));
                        ilist.add(new SwitchIcon("fan3_background", ""));
                        break;
                    case 4:
                        ilist.add(new SwitchIcon("pump1_background", ""));
                        ilist.add(new SwitchIcon("pump2_background", ""));
                        ilist.add(new SwitchIcon("pump3_background", ""));
                        break;
                    case 5:
                        ilist.add(new SwitchIcon("machine1_background", ""));
                        ilist.add(new SwitchIcon("machine2_background", ""));
                        ilist.add(new SwitchIcon("machine3_background", ""));
                        ilist.add(new SwitchIcon("machine4_background", ""));
                        ilist.add(new SwitchIcon("machine5_background", ""));
                        ilist.add(new SwitchIcon("machine6_background", ""));
                        ilist.add(new SwitchIcon("machine7_background", ""));
                        ilist.add(new SwitchIcon("machine8_background", ""));
                        ilist.add(new SwitchIcon("machine9_background", ""));
                        ilist.add(new SwitchIcon("machine10_background", ""));
                        ilist.add(new SwitchIcon("machine11_background", ""));
                        ilist.add(new SwitchIcon("machine12_background", ""));
                        ilist.add(new SwitchIcon("machine13_background", ""));
                        ilist.add(new SwitchIcon("machine14_background", ""));
                        ilist.add(new SwitchIcon("machine15_background", ""));
                        ilist.add(new SwitchIcon("machine16_background", ""));
                        ilist.add(new SwitchIcon("machine17_background", ""));
                        break;
                    case 6:
                        ilist.add(new SwitchIcon("lamp1_background", ""));
                        ilist.add(new SwitchIcon("lamp2_background", ""));
                        ilist.add(new SwitchIcon("lamp3_background", ""));
                        ilist.add(new SwitchIcon("lamp4_background", ""));
                        ilist.add(new SwitchIcon("lamp5_background", ""));
                        ilist.add(new SwitchIcon("lamp6_background", ""));
                        ilist.add(new SwitchIcon("lamp7_background", ""));
                        break;
                    case 7:
                        ilist.add(new SwitchIcon("motion1_background", ""));
                        ilist.add(new SwitchIcon("motion2_background", ""));
                        break;
                    case 8:
                        ilist.add(new SwitchIcon("camera1_background", ""));
                        ilist.add(new SwitchIcon("camera2_background", ""));
                        ilist.add(new SwitchIcon("camera3_background", ""));
                        ilist.add(new SwitchIcon("camera4_background", ""));
                        break;
                    case 9:
                        ilist.add(new SwitchIcon("misc1_background", ""));
                        ilist.add(new SwitchIcon("misc2_background", ""));
                        ilist.add(new SwitchIcon("misc3_background", ""));
                        ilist.add(new SwitchIcon("misc4_background", ""));
                        ilist.add(new SwitchIcon("misc5_background", ""));
                        ilist.add(new SwitchIcon("misc6_background", ""));
                        ilist.add(new SwitchIcon("misc7_background", ""));
                        ilist.add(new SwitchIcon("misc8_background", ""));
                        ilist.add(new SwitchIcon("misc9_background", ""));
                        ilist.add(new SwitchIcon("misc10_background", ""));
                        break;
                }
                switchIconAdapter.addAll(ilist);
                selectedSwitchPicture = switchIconAdapter.getPosition(new SwitchIcon(swi, ""));
                switchIconAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
		
		displaySpinner = (Spinner) findViewById(R.id.editdevice_displaytype);
		displayText = (TextView) findViewById(R.id.editdevice_disptypetext);
		
		shutterTypeLayout = (LinearLayout) findViewById(R.id.editdevice_shuttertypelayout);
		shutterType = (Spinner) findViewById(R.id.editdevice_shuttertype);
		// Shutter type ids 0 to 3 are what DomintellDevice stores; the spinner is matched by id
		// when loading and read back by id when saving.
		List<DisplayType> items = new ArrayList<DisplayType>();
		items.add(new DisplayType(0, getString(R.string.type_shutter)));
		items.add(new DisplayType(1, getString(R.string.type_jalousie)));
		items.add(new DisplayType(2, getString(R.string.type_curtain)));
		items.add(new DisplayType(3, getString(R.string.type_garage)));
		ArrayAdapter<DisplayType> displaydata = new ArrayAdapter<DisplayType>(context, R.layout.spinner_item, android.R.id.text1, items);
		displaydata.setDropDownViewResource(R.layout.spinner_item_dropdown);
		shutterType.setAdapter(displaydata);
		
		// TabHost.setup is required before adding tabs when the host is found in a layout rather
		// than hosted by a TabActivity. The same two TabSpecs are re-added later whenever the tabs
		// are rebuilt.
		tabs = (TabHost) findViewById(R.id.editdevice_tabhost); 
		tabs.setup(); 
		tspec1 = tabs.newTabSpec("First Tab"); 
		tspec1.setIndicator(getString(R.string.tab_general)); 
		tspec1.setContent(R.id.editdevice_tab1); 
		tabs.addTab(tspec1); 
		tspec2 = tabs.newTabSpec("Second Tab"); 
		tspec2.setIndicator(getString(R.string.tab_devicespecific)); 
		tspec2.setContent(R.id.editdevice_tab2); 
		tabs.addTab(tspec2);
		((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setAllCaps(false);
		((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextSize(this.getResources().getBoolean(R.bool.portrait) ? 14.0f : 22.0f);
		((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setAllCaps(false);
		((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextSize(this.getResources().getBoolean(R.bool.portrait) ? 14.0f : 22.0f);
		((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		ImageButton rtbtn = (ImageButton)findViewById(R.id.editdevice_ringtonebtn);
		
		ImageButton rndbtn = (ImageButton)findViewById(R.id.editdevice_resetringtone);

		// Clearing to "" stores no ringtone for the entry phone; the picker result sets a URI
		// string instead.
		rndbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ringTone = "";
			}
		});
		
		// The ringtone picker answers with request code 16, and onActivityResult keeps the picked
		// URI as a string.
		rtbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,EditDevice.this.context.getResources().getString(R.string.l_chooseringtone));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
				startActivityForResult(intent, 16);
			}
		});
		

		displayCamera = (LinearLayout)findViewById(R.id.editdevice_displaycamera);
		cameraUrl = (TextView)findViewById(R.id.editdevice_cameraurl);
		cameraType = (Spinner)findViewById(R.id.editdevice_cameratype);

		openDoorController = (LinearLayout)findViewById(R.id.editdevice_opendoorcontroller);
		openDoorControllerBtn = (ImageButton)findViewById(R.id.editdevice_opendoorcontrollerbtn);
		openDoorSelectedDev = (TextView)findViewById(R.id.editdevice_opendoorselecteddev);
		
		sfeReference = (LinearLayout)findViewById(R.id.editdevice_sfereference);
		sfeReferenceInv = (CheckBox)findViewById(R.id.editdevice_sfeinvert); 
		sfeRefBtn = (ImageButton)findViewById(R.id.editdevice_choosesferef);
		sfeRefText = (TextView)findViewById(R.id.editdevice_selectedsfedev);
		
		// Code 17 means the chosen module becomes the SFE reference, stored as type plus address.
		sfeRefBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditDevice.this, ChooseModule.class);
				startActivityForResult(intent, 17);
			}
		});

		// Clears both the stored open-door controller key and its label.
		ImageButton odcdbtn = (ImageButton)findViewById(R.id.editdevice_resetodcdev);
		odcdbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openDoorSelectedDev.setText("");
				openDoorControllerDevice = "";
			}
		});

		ImageButton sferdbtn = (ImageButton)findViewById(R.id.editdevice_resetsferef);
		sferdbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sfeRefText.setText("");
				reference = "";
			}
		});
		
		
		dmxchannelnum = (LinearLayout)findViewById(R.id.editdevice_dmxchannels);
		rgbChannels = (TableLayout)findViewById(R.id.editdevice_rgbchannels);
		
		// Code 15 means the chosen module becomes the open-door controller of an entry-phone
		// device.
		openDoorControllerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditDevice.this, ChooseModule.class);
				startActivityForResult(intent, 15);
			}
		});
		
		i10layout = (LinearLayout)findViewById(R.id.editdevice_i10);
		i10min = (EditText)findViewById(R.id.editdevice_i10_min);
		i10max = (EditText)findViewById(R.id.editdevice_i10_max);

		auxsetup = (LinearLayout)findViewById(R.id.editdevice_auxsetup);
		
		aux1Tw = (TextView)findViewById(R.id.editdevice_aux1sw);
		aux2Tw = (TextView)findViewById(R.id.editdevice_aux2sw);
		aux3Tw = (TextView)findViewById(R.id.editdevice_aux3sw);
		aux4Tw = (TextView)findViewById(R.id.editdevice_aux4sw);

		aux1Lbl = (EditText)findViewById(R.id.editdevice_aux1lbl);
		aux2Lbl = (EditText)findViewById(R.id.editdevice_aux2lbl);
		aux3Lbl = (EditText)findViewById(R.id.editdevice_aux3lbl);
		aux4Lbl = (EditText)findViewById(R.id.editdevice_aux4lbl);
		
		redChannel = (Spinner)findViewById(R.id.editdevice_redchannel);
		greenChannel = (Spinner)findViewById(R.id.editdevice_greenchannel);
		blueChannel = (Spinner)findViewById(R.id.editdevice_bluechannel);
		rgbLabel = (TextView)findViewById(R.id.editdevice_rgb_label);
		
		redChannel.setSelection(0);
		greenChannel.setSelection(0);
		blueChannel.setSelection(0);

		dmxchannelnumlabel = (TextView)findViewById(R.id.editdevice_seekbarnum_label);
		dmx1 = (CheckBox)findViewById(R.id.editdevice_channel1);
		dmx2 = (CheckBox)findViewById(R.id.editdevice_channel2);
		dmx3 = (CheckBox)findViewById(R.id.editdevice_channel3);
		dmx4 = (CheckBox)findViewById(R.id.editdevice_channel4);
		dmx5 = (CheckBox)findViewById(R.id.editdevice_channel5);
		dmx6 = (CheckBox)findViewById(R.id.editdevice_channel6);
		dmx7 = (CheckBox)findViewById(R.id.editdevice_channel7);
		dmx8 = (CheckBox)findViewById(R.id.editdevice_channel8);
		dmxLbl1 = (EditText)findViewById(R.id.editdevice_channel1_label);
		dmxLbl2 = (EditText)findViewById(R.id.editdevice_channel2_label);
		dmxLbl3 = (EditText)findViewById(R.id.editdevice_channel3_label);
		dmxLbl4 = (EditText)findViewById(R.id.editdevice_channel4_label);
		dmxLbl5 = (EditText)findViewById(R.id.editdevice_channel5_label);
		dmxLbl6 = (EditText)findViewById(R.id.editdevice_channel6_label);
		dmxLbl7 = (EditText)findViewById(R.id.editdevice_channel7_label);
		dmxLbl8 = (EditText)findViewById(R.id.editdevice_channel8_label);
		notion = (RadioButton)findViewById(R.id.editdevice_radio_on);
		notioff = (RadioButton)findViewById(R.id.editdevice_radio_off);
		
		usenoti = (CheckBox)findViewById(R.id.editdevice_radio_usenoti);
		// Shows the message and on/off options only while notifications are enabled.
		// displaynotiinfo is assigned a few lines below, before this listener can fire.
		usenoti.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b)
					displaynotiinfo.setVisibility(View.VISIBLE);
				else
					displaynotiinfo.setVisibility(View.GONE);
			}
		});

		displaynoti = (LinearLayout)findViewById(R.id.editdevice_displaynotification);
		displaynotiinfo = (LinearLayout)findViewById(R.id.editdevice_displaynotification_info);
		notiMsg = (EditText)findViewById(R.id.editdevice_notificationmsg);


		displaynoti.setVisibility(View.VISIBLE);
		
		choosedevtext = getResources().getString(R.string.l_choosedevice);

		label = (TextView) findViewById(R.id.editdevice_label);
		chooseDev = (ImageButton) findViewById(R.id.editdevice_choosedev);
		selectedDev = (TextView) findViewById(R.id.editdevice_selectedev);
		icon = (ImageView) findViewById(R.id.editdevice_icon);
		icon.setAdjustViewBounds(true);
		roomPicIcon = (ImageView) findViewById(R.id.editdevice_roompic);
		roomPicIcon.setAdjustViewBounds(true);
    	save = (ImageButton) findViewById(R.id.editdevice_save);
    	cancel = (ImageButton) findViewById(R.id.editdevice_cancel);
    	readonly = (CheckBox) findViewById(R.id.editdevice_readonly);
    	
    	deviceType = "";
    	deviceDisplayType = 0;
    	deviceAddr = "";
    	deviceName = "";
    	openDoorControllerDevice = "";
    	ringTone = "";
    	glyph = "";
		roomPic="";
    	
    	// Shared hand-off object from the calling screen. It may be null, or a placeholder whose
    	// type is "CREATE" when a new device is wanted; a null one is replaced by a blank
    	// placeholder below, which the listeners read.
    	device = Constants.deviceToEdit;
		switchPicture = "switch1_background";

		// Editing path: every panel is set up from the stored device and its device type.
		if (device != null && !device.getDeviceType().equals("CREATE")) {
        	if (device.getDeviceType().equals("CUSTOM")) {
        		chooseRoomPicLayout.setVisibility(View.VISIBLE);
        		chooseIconLayout.setVisibility(View.VISIBLE);
        	} else {
        		chooseRoomPicLayout.setVisibility(View.GONE);
        		chooseIconLayout.setVisibility(View.GONE);
        	}

        	// Tells saveData to update this object in place rather than create a new one, and is
        	// reported back in the NEWDEVICE extra.
        	newDevice = false;
    		label.setText(device.getLabel());
    		aux1Sw = device.getAux1Sw();
    		aux2Sw = device.getAux2Sw();
    		aux3Sw = device.getAux3Sw();
    		aux4Sw = device.getAux4Sw();
    		aux1lbl = device.getAux1Lbl();
    		aux2lbl = device.getAux2Lbl();
    		aux3lbl = device.getAux3Lbl();
    		aux4lbl = device.getAux4Lbl();
    		
    		ringTone = device.getEntryPhoneRingTone();
    		
    		reference = device.getReference();
    		
    		deviceType = device.getDeviceType();
    		deviceAddr = device.getDeviceAddr();
    		deviceName = device.getDeviceName();
    		deviceDisplayType = device.getDeviceDisplayType();

    		// The icon id's prefix picks the category, for example "walloutlet2_background"
    		// selects position 1. An empty or null id selects the bulb category and highlights its
    		// first icon.
    		switchPicture = device.getSwitchPicture();
    		if (!TextUtils.isEmpty(switchPicture)) {
                if (switchPicture.startsWith("switch")) {
                    spinnerSW.setSelection(0);
                } else if (switchPicture.startsWith("walloutlet")) {
                    spinnerSW.setSelection(1);
                } else if (switchPicture.startsWith("watering")) {
                    spinnerSW.setSelection(2);
                } else if (switchPicture.startsWith("fan")) {
                    spinnerSW.setSelection(3);
                } else if (switchPicture.startsWith("pump")) {
                    spinnerSW.setSelection(4);
                } else if (switchPicture.startsWith("machine")) {
                    spinnerSW.setSelection(5);
                } else if (switchPicture.startsWith("lamp")) {
                    spinnerSW.setSelection(6);
                } else if (switchPicture.startsWith("motion")) {
                    spinnerSW.setSelection(7);
                } else if (switchPicture.startsWith("camera")) {
                    spinnerSW.setSelection(8);
                } else if (switchPicture.startsWith("misc")){
                    spinnerSW.setSelection(9);
                }
                // Calls the category listener directly so the icon adapter is filled now, since
                // Spinner reports a selection only later. switchPicture must already hold the
                // device's value because the listener reads it.
                spinnerSW.getOnItemSelectedListener().onItemSelected(spinnerSW,null,spinnerSW.getSelectedItemPosition(),0);
                selectedSwitchPicture = switchIconAdapter.getPosition(new SwitchIcon(switchPicture == null ? "switch1_background" : switchPicture, ""));

            } else {
    		    spinnerSW.setSelection(0);
    		    selectedSwitchPicture = 0;
    		    switchIconAdapter.notifyDataSetChanged();
            }

    		// Pattern.matches needs the whole type to match, so "BU[0-9]" accepts "BU1" but not
    		// "BU10". These four lists decide which types may choose a switch icon, and saveData
    		// repeats them before storing it.
    		if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType) ||
    		    Pattern.matches("DIM|D10|DIMMER|DMX|DAL", deviceType) ||
                Pattern.matches("I20|IS[0-9]|PBL", deviceType) ||
                Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType))
                chooseSwitchIconLayout.setVisibility(View.VISIBLE);
    		else
                chooseSwitchIconLayout.setVisibility(View.GONE);

    		// Finds the spinner entry by shutter type id. An id that is not in the list gives -1
    		// and falls back to the first entry.
    		if (Pattern.matches("TRV|TPV|V24|SHUTTER", deviceType)) {
    			shutterTypeLayout.setVisibility(View.VISIBLE);
    			int selected = ((ArrayAdapter<DisplayType>)shutterType.getAdapter()).getPosition(new DisplayType(device.getDeviceShutterType(), ""));
    			shutterType.setSelection(selected == -1 ? 0 : selected);
    		}
    		else
    			shutterTypeLayout.setVisibility(View.GONE);
    		
    		min = device.getMin();
    		max = device.getMax();
    		
    		i10min.setText(Integer.toString(min));
    		i10max.setText(Integer.toString(max));
    		
    		
    		sfeReferenceInv.setChecked(device.isReferenceInverted());
    		
    		// A name found in glyphMap is a built-in drawable. Anything else is treated as a file
    		// path, and a file that will not decode shows the placeholder instead.
    		glyph = device.getGlyph();
    		if (!glyph.equals("")) {
				if (Constants.glyphMap.get(glyph) != null) {
					icon.setImageResource(Constants.glyphMap.get(glyph));
					icon.setScaleType(ScaleType.CENTER_CROP);
					icon.setBackground(null);
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(glyph);
					if (bitmap != null) {
						icon.setImageBitmap(bitmap);
						icon.setScaleType(ScaleType.CENTER_CROP);
						icon.setBackground(null);
					} else {
						icon.setImageDrawable(null);
						icon.setScaleType(ScaleType.CENTER_CROP);
						icon.setBackgroundResource(R.drawable.place_photo);
					}
				}
    		}

			roomPic = device.getRoomPic();
			if (roomPic != null && !"".equals(roomPic)) {
				Bitmap bitmap = BitmapFactory.decodeFile(roomPic);
				if (bitmap != null) {
					roomPicIcon.setImageBitmap(bitmap);
					roomPicIcon.setScaleType(ScaleType.CENTER_CROP);
					roomPicIcon.setBackground(null);
				} else {
					roomPicIcon.setBackgroundResource(R.drawable.place_photo);
					roomPicIcon.setImageDrawable(null);
				}
			}

    		if (!deviceType.equals("CUSTOM")) {
        		selectedDev.setText("["+deviceType+"   "+Constants.convertDeviceAddr(deviceAddr)+"]");
    		}

    		// Must come before setRadios, because setRadios searches the adapter that this call
    		// installs for the stored display type.
    		setDisplayTypeSpinner(displaySpinner, deviceType);
        	
    		setRadios(deviceDisplayType);
    		
        	reference = device.getReference();

        	if (deviceType.equals("SFE")) {
        		if (reference != null && !reference.equals(""))
        				sfeRefText.setText("[" + reference + "]");
        		sfeReference.setVisibility(View.VISIBLE);
        	}
        	else
        		sfeReference.setVisibility(View.GONE);
        	
        	if ("I10".equals(deviceType))
        		i10layout.setVisibility(View.VISIBLE);
        	else
        		i10layout.setVisibility(View.GONE);
	    	
        	openDoorControllerDevice = device.getOpenDoorControl();
        	if (openDoorControllerDevice != null && !"".equals(openDoorControllerDevice)) {        		
        		openDoorSelectedDev.setText("["+openDoorControllerDevice+"]");
        	}
        	
    		// Display type 9 is the entry-phone option, which is offered only to licensed BU and
    		// IS devices. Only that type shows the open-door controller picker.
    		if (deviceDisplayType == 9) {
    			openDoorController.setVisibility(View.VISIBLE);
    		}
    		else
    			openDoorController.setVisibility(View.GONE);

			// Only VAR and IS types show the notification options; an alert value of 0 selects the
			// off radio and any other value selects on.
			if (Pattern.matches("VAR|IS[0-9]", deviceType)) {
	    		displaynoti.setVisibility(View.VISIBLE);
	    		if (device.isAlertOnStatus()) {
	    			usenoti.setChecked(true);
	            	displaynotiinfo.setVisibility(View.VISIBLE);
	        		notiMsg.setText(device.getAlertMsg());
	        		if (device.getAlertvalue() == 0) {
	        			notioff.setChecked(true);
	        		}
	        		else {
	        			notion.setChecked(true);
	        		}
	    		}
	    		else {
	    			displaynotiinfo.setVisibility(View.GONE);
	    		}
				
			}
			else {
	    		displaynoti.setVisibility(View.GONE);
	    		displaynotiinfo.setVisibility(View.GONE);
			}
    		
    		// Shows each aux slot's installed app name, or the no-app text when the package is
    		// empty or not installed.
    		if (Pattern.matches("AMP|SOUND", deviceType)) {
    			auxsetup.setVisibility(View.VISIBLE);
    			aux1Tw.setText(getPackageAppname(aux1Sw));
    			aux2Tw.setText(getPackageAppname(aux2Sw));
    			aux3Tw.setText(getPackageAppname(aux3Sw));
    			aux4Tw.setText(getPackageAppname(aux4Sw));
    			aux1Lbl.setText(aux1lbl);
    			aux2Lbl.setText(aux2lbl);
    			aux3Lbl.setText(aux3lbl);
    			aux4Lbl.setText(aux4lbl);
    		}
    		else
    			auxsetup.setVisibility(View.GONE);
    			
        	// Both DMX panels are hidden first and at most one is shown again: the channel
        	// checkboxes for display type 0, the RGB spinners otherwise.
        	dmxchannelnum.setVisibility(View.GONE);
    		dmxchannelnumlabel.setVisibility(View.GONE);
    		rgbLabel.setVisibility(View.GONE);
    		rgbChannels.setVisibility(View.GONE);
        	if (Pattern.matches("DMX", deviceType)) {
        		if (deviceDisplayType == 0) { 
            		dmxchannelnum.setVisibility(View.VISIBLE);
            		dmxchannelnumlabel.setVisibility(View.VISIBLE);
            		// Decodes the channel mask, for example numseekbars 5 (binary 101) checks
            		// channels 1 and 3.
            		if ((device.getNumseekbars() & 1) == 1) 
            			dmx1.setChecked(true);
            		if ((device.getNumseekbars() & 2) == 2) 
            			dmx2.setChecked(true);
            		if ((device.getNumseekbars() & 4) == 4) 
            			dmx3.setChecked(true);
            		if ((device.getNumseekbars() & 8) == 8) 
            			dmx4.setChecked(true);
            		if ((device.getNumseekbars() & 16) == 16) 
            			dmx5.setChecked(true);
            		if ((device.getNumseekbars() & 32) == 32) 
            			dmx6.setChecked(true);
            		if ((device.getNumseekbars() & 64) == 64) 
            			dmx7.setChecked(true);
            		if ((device.getNumseekbars() & 128) == 128) 
            			dmx8.setChecked(true);
            		
            		if (device.getChannelLbl1() != null)
            			dmxLbl1.setText(device.getChannelLbl1());
            		if (device.getChannelLbl2() != null)
            			dmxLbl2.setText(device.getChannelLbl2());
            		if (device.getChannelLbl3() != null)
            			dmxLbl3.setText(device.getChannelLbl3());
            		if (device.getChannelLbl4() != null)
            			dmxLbl4.setText(device.getChannelLbl4());
            		if (device.getChannelLbl5() != null)
            			dmxLbl5.setText(device.getChannelLbl5());
            		if (device.getChannelLbl6() != null)
            			dmxLbl6.setText(device.getChannelLbl6());
            		if (device.getChannelLbl7() != null)
            			dmxLbl7.setText(device.getChannelLbl7());
            		if (device.getChannelLbl8() != null)
            			dmxLbl8.setText(device.getChannelLbl8());
        		} else {
            		rgbLabel.setVisibility(View.VISIBLE);
            		rgbChannels.setVisibility(View.VISIBLE);
            		// The stored channel indexes are used directly as spinner positions; saveData
            		// stores the selected text minus 1. The two agree only while the entry at
            		// position i reads i+1.
            		redChannel.setSelection(device.getRedChannel());	
            		greenChannel.setSelection(device.getGreenChannel());	
            		blueChannel.setSelection(device.getBlueChannel());
        		}
        	}
        	
        	// The camera panel appears for CAM modules and for entry phones (display type 9),
        	// filled with the saved URL and camera type position.
        	if (Pattern.matches("CAM", deviceType) ||
        		deviceDisplayType == 9) {
        		displayCamera.setVisibility(View.VISIBLE);
        		cameraUrl.setText(device.getCameraURL());
        		cameraType.setSelection(device.getCameraType());
        	}
        	else
        		displayCamera.setVisibility(View.GONE);
        	
        	readonly.setChecked(device.isReadonly());
	    	if (device.isReadonly()) {
	    		// ellenőrizzük, hogy a mezőn vanak olvasásra képes
	    		// eszközök. Ha igen, akkor a readonly-t nem tudjuk
	    		// kikapcsolni....
	    		if (Constants.devicesbyCategory == null)
	    			Constants.loadModuleDevices(this);

	    		// Looks up the module list for this type and matches on type plus address. If that
	    		// module is read-only the checkbox is disabled, so the user cannot clear it.
	    		ArrayList<DomintellDevice> dlist = Constants.devicesbyCategory.get(device.getDeviceType());
	    		if (dlist != null) {
	    			for (DomintellDevice d : dlist) {
	    				if ((d.getDeviceType()+d.getDeviceAddr()).equals(device.getDeviceType()+device.getDeviceAddr())) {
	    					if (d.isReadonly())
		    					readonly.setEnabled(false);
	    					break;
	    				}
	    			}
	    		}
	    	}
		}
    	else {
    		if (device == null)
    			device = new DomintellDevice();
    		// new device: hide all device-specific settings
    		setDisplayTypeSpinner(displaySpinner, "CREATE");
    		// deviceDisplayType is still 0 here, so the spinner's first entry is selected.
    		setRadios(deviceDisplayType);
    		auxsetup.setVisibility(View.GONE);
	    	dmxchannelnum.setVisibility(View.GONE);
			dmxchannelnumlabel.setVisibility(View.GONE);
    		rgbLabel.setVisibility(View.GONE);
    		rgbChannels.setVisibility(View.GONE);
    		sfeReference.setVisibility(View.GONE);
    		i10layout.setVisibility(View.GONE);
    		displayCamera.setVisibility(View.GONE);
    		displaynoti.setVisibility(View.GONE);
    		displaynotiinfo.setVisibility(View.GONE);
    		openDoorController.setVisibility(View.GONE);
			chooseSwitchIconLayout.setVisibility(View.GONE);
			shutterTypeLayout.setVisibility(View.GONE);
	    	readonly.setEnabled(true);
    	}

		ImageButton resetdev = (ImageButton) findViewById(R.id.editdevice_resetdev);
		// Turns the entry into a free "CUSTOM" device with no address, shows the picture choosers
		// with placeholders, and resets the display type list. The tabs are then cleared and
		// re-added from the saved specs.
		resetdev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				deviceType = "CUSTOM";
				deviceAddr = "";
				chooseRoomPicLayout.setVisibility(View.VISIBLE);
				chooseIconLayout.setVisibility(View.VISIBLE);
				roomPicIcon.setImageDrawable(null);
				roomPicIcon.setBackgroundResource(R.drawable.place_photo);
				roomPic="";
				icon.setImageDrawable(null);
				icon.setBackgroundResource(R.drawable.place_photo);
				glyph="";
				displayCamera.setVisibility(View.GONE);
				setDisplayTypeSpinner(displaySpinner, deviceType);
				setRadios(0);
            	selectedDev.setText("");
            	tabs.setCurrentTab(0);
				tabs.clearAllTabs();
				tabs.addTab(tspec1);
				tabs.addTab(tspec2);
			}
		});

		// On Android M and later, asks for camera permission first with code 10018, whose result
		// handler starts the chooser. Otherwise the image chooser starts at once with code 19, and
		// that result goes through a crop (code 21) before being stored.
		roomPicIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (EditDevice.this.context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 10018);
						return;
					}
				}
				startActivityForResult(CropImage.getPickImageChooserIntent(EditDevice.this.context), 19);
			}
		});

		// A long press removes the room picture without opening any dialog.
		roomPicIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				roomPic = "";
				roomPicIcon.setImageDrawable(null);
				roomPicIcon.setBackgroundResource(R.drawable.place_photo);
				return true;
			}
		});

		// The icon chooser needs both storage and camera permission. If either is missing it asks
		// for both with code 10019 and opens the chooser only if the first one is granted.
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (EditDevice.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						EditDevice.this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 10019);
						return;
					}
				}
				selectControllerPicture();
			}
		});

		// A long press clears the glyph back to the placeholder.
		icon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				glyph = "";
				icon.setImageDrawable(null);
				icon.setBackgroundResource(R.drawable.place_photo);
				return true;
			}
		});

		// Clears the previous module's reference, open-door controller and inversion before
		// choosing, so they do not carry over to a different module.
		chooseDev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				reference = "";
				openDoorControllerDevice = "";
				sfeReferenceInv.setChecked(false);
				Intent intent = new Intent(EditDevice.this, ChooseModule.class);
				startActivityForResult(intent, 4);
			}
		});

		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveData();
			}
		});

		// Clears the shared hand-off so the caller does not see the device as still being edited.
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				Constants.deviceToEdit = null;
				finish();
			}
		});

		// Runs whenever the spinner's selection is set, including right after each adapter change.
		// Choosing entry phone (id 9) shows the camera and controller panels. For DMX it switches
		// between channel and RGB panels. For any other type it also clears
		// openDoorControllerDevice, including one loaded from the device.
		displaySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int which, long arg3) {
				if (((DisplayType)displaySpinner.getSelectedItem()).getId() == 9) {
					displayCamera.setVisibility(View.VISIBLE);
					openDoorController.setVisibility(View.VISIBLE);
					cameraUrl.setText(device.getCameraURL());
				} else if (Pattern.matches("DMX", deviceType)) {
					dmxchannelnum.setVisibility(View.GONE);
					dmxchannelnumlabel.setVisibility(View.GONE);
					rgbLabel.setVisibility(View.GONE);
					rgbChannels.setVisibility(View.GONE);

                	if (((DisplayType)displaySpinner.getSelectedItem()).getId() == 0) {
                		dmxchannelnum.setVisibility(View.VISIBLE);
                		dmxchannelnumlabel.setVisibility(View.VISIBLE);
                		if ((device.getNumseekbars() & 1) == 1) 
                			dmx1.setChecked(true);
                		if ((device.getNumseekbars() & 2) == 2) 
                			dmx2.setChecked(true);
                		if ((device.getNumseekbars() & 4) == 4) 
                			dmx3.setChecked(true);
                		if ((device.getNumseekbars() & 8) == 8) 
                			dmx4.setChecked(true);
                		if ((device.getNumseekbars() & 16) == 16) 
                			dmx5.setChecked(true);
                		if ((device.getNumseekbars() & 32) == 32) 
                			dmx6.setChecked(true);
                		if ((device.getNumseekbars() & 64) == 64) 
                			dmx7.setChecked(true);
                		if ((device.getNumseekbars() & 128) == 128) 
                			dmx8.setChecked(true);

                		if (device.getChannelLbl1() != null)
                			dmxLbl1.setText(device.getChannelLbl1());
                		if (device.getChannelLbl2() != null)
                			dmxLbl2.setText(device.getChannelLbl2());
                		if (device.getChannelLbl3() != null)
                			dmxLbl3.setText(device.getChannelLbl3());
                		if (device.getChannelLbl4() != null)
                			dmxLbl4.setText(device.getChannelLbl4());
                		if (device.getChannelLbl5() != null)
                			dmxLbl5.setText(device.getChannelLbl5());
                		if (device.getChannelLbl6() != null)
                			dmxLbl6.setText(device.getChannelLbl6());
                		if (device.getChannelLbl7() != null)
                			dmxLbl7.setText(device.getChannelLbl7());
                		if (device.getChannelLbl8() != null)
                			dmxLbl8.setText(device.getChannelLbl8());
                	}
                	else {
                		rgbLabel.setVisibility(View.VISIBLE);
                		rgbChannels.setVisibility(View.VISIBLE);
                		redChannel.setSelection(device.getRedChannel());	
                		greenChannel.setSelection(device.getGreenChannel());	
                		blueChannel.setSelection(device.getBlueChannel());
                	}
				}
				else {
					displayCamera.setVisibility(View.GONE);
					openDoorController.setVisibility(View.GONE);
					openDoorControllerDevice = "";
					openDoorSelectedDev.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// For switch-like types outside the SYS, VAR, PBL, BPL and BRL group, toggling read-only
		// changes which display types apply. When checked, setDisplayTypeSpinner offers default,
		// push, switch and indicator; when unchecked it hides the spinner. The tabs are rebuilt
		// and restyled in both cases.
		readonly.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
	    		if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType) &&
	    			b &&
	    			!Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType)) {
	    			tabs.setCurrentTab(0);
	    			tabs.clearAllTabs();
					tabs.addTab(tspec1);
					tabs.addTab(tspec2);
					((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setAllCaps(false);
					((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextSize(EditDevice.this.getResources().getBoolean(R.bool.portrait) ? 14.0f : 22.0f);
					((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

					((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setAllCaps(false);
					((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextSize(EditDevice.this.getResources().getBoolean(R.bool.portrait) ? 14.0f : 22.0f);
					((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	    			setDisplayTypeSpinner(displaySpinner, deviceType);
	    		}
	    		else
		    		if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType) &&
		    			!Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType)) {
		    			setDisplayTypeSpinner(displaySpinner, deviceType);
		    			tabs.setCurrentTab(0);
		    			tabs.clearAllTabs();
		    			tabs.addTab(tspec1);
		    			tabs.addTab(tspec2);
						((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setAllCaps(false);
						((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextSize(EditDevice.this.getResources().getBoolean(R.bool.portrait) ? 14.0f : 22.0f);
						((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

						((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setAllCaps(false);
						((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextSize(EditDevice.this.getResources().getBoolean(R.bool.portrait) ? 14.0f : 22.0f);
						((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		    		}
			}
		});

	}
	
	/**
	 * Builds and shows the icon chooser. Groups are "builtin", "uncategorized" and then one group
	 * per sub-folder of the SD card glyph folder, sorted by name. Children are looked up in a map
	 * keyed by the group's device name. A tap sets glyph and the preview, or clears it, or goes on
	 * to browse for an image.
	 */
	private void selectControllerPicture() {
		iconDialog = new Dialog(context);
		iconDialog.setTitle(R.string.l_chooseicon);
		iconDialog.setContentView(R.layout.icon_dialog);
		ExpandableListView lv = (ExpandableListView)iconDialog.findViewById(R.id.icondialog_list);
		final List<DomintellDevice> groups = new ArrayList<DomintellDevice>();
		final Map<String,List<DomintellDevice>> children = new HashMap<String, List<DomintellDevice>>();

		// builtin device images
		DomintellDevice builtinGroup = new DomintellDevice();
		builtinGroup.setDeviceType("CUSTOM");
		builtinGroup.setLabel(resources.getString(R.string.l_builtin));
		builtinGroup.setDeviceName("builtin");
		groups.add(builtinGroup);

		// custom device images
		DomintellDevice uncategorizedGroup = new DomintellDevice();
		uncategorizedGroup.setDeviceType("CUSTOM");
		uncategorizedGroup.setLabel(resources.getString(R.string.l_uncategorized));
		uncategorizedGroup.setDeviceName("uncategorized");
		groups.add(uncategorizedGroup);

		List<DomintellDevice> clist = new ArrayList<DomintellDevice>();
		List<DomintellDevice> list = new ArrayList<DomintellDevice>();

		// Two fixed entries come first in the built-in group; the click handler recognises them by
		// the device names "nopic" and "browseimage" rather than treating them as images.
		DomintellDevice d = new DomintellDevice();
		d.setDeviceType("CUSTOM");
		d.setLabel(resources.getString(R.string.l_nopic));
		d.setDeviceName("nopic");
		d.setGlyph("nopic");
		clist.add(d);

		d = new DomintellDevice();
		d.setDeviceType("CUSTOM");
		d.setLabel(resources.getString(R.string.l_browseimage));
		d.setDeviceName("browseimage");
		d.setGlyph("browseimage");
		clist.add(d);

		// Each built-in glyph's resource entry name becomes its label, name and glyph, so the
		// stored glyph is the key used later with Constants.glyphMap.
		for (int i=0;i<Constants.glyphs.length;i++) {
			d = new DomintellDevice();
			d.setDeviceType("CUSTOM");
			d.setLabel(resources.getResourceEntryName(Constants.glyphs[i]));
			d.setDeviceName(d.getLabel());
			d.setGlyph(d.getLabel());
			clist.add(d);
		}
		
		children.put("builtin", clist);

		int sdstate = SDCard.getSDCardState();
		// Only a writable or read-only SD card is scanned. Otherwise the uncategorized group has no
		// child list and taps in it do nothing.
		if (sdstate == SDCard.SD_CARD_WRITABLE || sdstate == SDCard.SD_CARD_READONLY) {
			String path = SDCard.getSDCardPath()+"domRemote/glyphs/";
			File custom = new File(path);
			custom.mkdirs();
			
			// uncategorized elements
			List<DomintellDevice> ulist = new ArrayList<DomintellDevice>();
			children.put("uncategorized", ulist);
			
			File[] files = custom.listFiles();
			for (int i=0;files != null && i<files.length;i++) {
				File f = files[i];
				// Directories whose names start with "." are skipped; every other directory
				// becomes a category listing only its ".png" files.
				if (f.isDirectory() && !f.getName().startsWith(".")) {
					// categories
					d = new DomintellDevice();
					d.setDeviceType("CUSTOM");
					d.setLabel(f.getName());
					d.setDeviceName(f.getName());
					list.add(d);

					clist = new ArrayList<DomintellDevice>();
					
					String[] iconFiles = f.list();
					for (int j=0;iconFiles != null && j<iconFiles.length;j++) {
						String iconFile = iconFiles[j];
						if (iconFile.endsWith(".png")) {
							d = new DomintellDevice();
							d.setDeviceType("CUSTOM");
							d.setLabel(iconFile);
							// Names from File.list contain no separator, so lastIndexOf gives -1
							// and the substring is the whole name. For example "lamp.png" stays
							// "lamp.png".
							d.setDeviceName(iconFile.substring(iconFile.lastIndexOf(File.separator)+1));
							d.setGlyph(path+f.getName()+File.separator+iconFile);
							clist.add(d);
						}
					}
					children.put(f.getName(), clist);
					
				} else {
					if (f.getName().endsWith(".png")) {
						// uncategorized image...
						d = new DomintellDevice();
						d.setDeviceType("CUSTOM");
						d.setLabel(f.getName());
						d.setDeviceName(f.getName().substring(f.getName().lastIndexOf(File.separator)+1));
						d.setGlyph(path+f.getName());
						ulist.add(d);
					}
				}
			}
			
			// Only the folder categories are sorted by name; "builtin" and "uncategorized" stay
			// first because they were added to groups earlier.
			Collections.sort(list, new Comparator<DomintellDevice>() {
				@Override
				public int compare(DomintellDevice object1, DomintellDevice object2) {
					return object1.getDeviceName().compareTo(object2.getDeviceName());
				}
			});

			groups.addAll(list);
		}
		
		
		ExpandableIconListViewAdapter adapter = new ExpandableIconListViewAdapter(context, R.layout.group_listitem_layout, R.layout.icon_listitem_layout, groups, children);
		lv.setAdapter(adapter);
		
		// Checks both positions against the lists so a stale or out-of-range index is ignored. It
		// always returns true so the list does not handle the click itself.
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView elv, View v, int groupPosition, int childPosition, long id) {
				Log.d("domRemote", "group index: "+groupPosition);
				Log.d("domRemote", "child index: "+childPosition);
				DomintellDevice group = null;
				if (groupPosition > -1 && groupPosition < groups.size())
					group = groups.get(groupPosition);
				
				DomintellDevice child = null;
				List<DomintellDevice> childList = null;
				if (group != null)
					childList = children.get(group.getDeviceName());

				if (childList != null && childPosition > -1 && childPosition < childList.size()) {
					child = childList.get(childPosition);
					if (child != null && "nopic".equals(child.getDeviceName())) {
						glyph = "";
						icon.setImageDrawable(null);
						icon.setBackgroundResource(R.drawable.place_photo);
						iconDialog.dismiss();
						iconDialog = null;
					} else
						if (child != null && "browseimage".equals(child.getDeviceName())) {
							// Browsing needs a licence and a writable SD card. The chooser result arrives
							// as code 6 and goes through a square crop (code 22), whose handler
							// also closes this dialog.
							if (isLicenced) {
								if (SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) 
									startActivityForResult(CropImage.getPickImageChooserIntent(context), 6);
								else
									Toast.makeText(EditDevice.this.context, R.string.l_sdcardnotwritable, Toast.LENGTH_LONG).show();
							}
							else 
								Toast.makeText(EditDevice.this.context, R.string.l_purchasetitle, Toast.LENGTH_LONG).show();
						}
						else if (child != null) {
						// The glyph is shown as a built-in drawable when glyphMap knows the name,
						// otherwise decoded from file. A file that will not decode leaves the
						// placeholder, but glyph still keeps the path.
						glyph = child.getGlyph();
						if (Constants.glyphMap.get(glyph) != null) {
							icon.setImageResource(Constants.glyphMap.get(glyph));
							icon.setBackground(null);
							icon.setScaleType(ScaleType.CENTER_CROP);
						} else {
							// custom glyph
							Bitmap bitmap = BitmapFactory.decodeFile(glyph);
							if (bitmap != null) {
								icon.setImageBitmap(bitmap);
								icon.setBackground(null);
								icon.setScaleType(ScaleType.CENTER_CROP);
							} else {
								icon.setImageDrawable(null);
								icon.setBackgroundResource(R.drawable.place_photo);
							}
						}
						iconDialog.dismiss();
						iconDialog = null;
					}
					else {
						Toast.makeText(EditDevice.this.context, R.string.t_generalerror, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
			
		});
		iconDialog.show();
	}
	/**
	 * Entry in the aux app list. pname is the package name saved into the aux slot; the first
	 * entry has pname "" and stands for no app.
	 */
	public class PInfo {
        public Drawable icon = null;
    	public String appname = "";
        private String pname = "";
        private String versionName = "";
        private int versionCode = 0;
        private void prettyPrint() {
            Log.v("domRemote", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
        }
	}

	NetworkServiceConnection conn; 						// Connection to the Main service
	IServiceMethods service;
	
	/**
	 * Returns the no-app text for null, "", any case of "null", or a package that is not
	 * installed; otherwise the installed app's label.
	 */
	public String getPackageAppname(String pkgname) {
		String appname = resources.getString(R.string.l_noselectedapp);
		if (pkgname != null && !pkgname.equals("") && !pkgname.equalsIgnoreCase("null")) {
			try {
				appname = getPackageManager().getPackageInfo(pkgname, 0).applicationInfo.loadLabel(getPackageManager()).toString();
			} catch (NameNotFoundException e) {
			}
		}
		return appname;
	}
	
	/**
	 * Shows packageList in a dialog. The clicked row's Integer tag is its index in that list, and
	 * buttonIndex (1 to 4) picks which aux slot gets the package. Afterwards buttonIndex is reset
	 * to 0.
	 */
	public void showPackageDialog() {
		
	        iconDialog = new Dialog(context);
	        iconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // A plain list: icon_dialog's list is the icon chooser's ExpandableListView, which
	        // refuses a ListAdapter.
	        ListView lv = new ListView(context);
	        iconDialog.setContentView(lv);
	        
			ListAdapter adapter = new PackageListViewAdapter
			(context, R.layout.icon_listitem_layout, R.id.listitem_label, packageList);

			// Assign adapter to ListView
			lv.setAdapter(adapter);
	        
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {					
					if (arg1!= null && arg1.getTag() instanceof Integer) {
						int index = (Integer)arg1.getTag();
						if (index > -1 && index < packageList.size()) {
							PInfo p = packageList.get(index);
							switch (buttonIndex) {
							case 1:
								aux1Sw = p.pname;
								aux1Tw.setText(getPackageAppname(aux1Sw));
								break;
							case 2:
								aux2Sw = p.pname;
								aux2Tw.setText(getPackageAppname(aux2Sw));
								break;
							case 3:
								aux3Sw = p.pname;
								aux3Tw.setText(getPackageAppname(aux3Sw));
								break;
							case 4:
								aux4Sw = p.pname;
								aux4Tw.setText(getPackageAppname(aux4Sw));
								break;
							}
							buttonIndex = 0;
							iconDialog.dismiss();
						}
					}
				}
				
			});  		
	        iconDialog.show();

	}
	
	/**
	 * Filled once by loadPackages and kept for the life of the activity, so later aux buttons open
	 * at once without a new scan.
	 */
	private ArrayList<PInfo> packageList = null;
	private int buttonIndex = 0;
	
	/**
	 * Runs on a worker thread because listing installed packages and loading their labels and
	 * icons can be slow. It skips packages with a null versionName and posts the follow-up to the
	 * UI thread through dataHandler.
	 */
	private Runnable loadPackages = new Runnable() {
		@Override
		public void run() {
			if (packageList == null) {
				packageList = new ArrayList<PInfo>();
				PInfo p = new PInfo();
				p.appname = resources.getString(R.string.l_noauxsw);
				p.pname = "";
				p.icon = resources.getDrawable(R.drawable.nopic);
				packageList.add(p);
				
				final List<PackageInfo> packList = context.getPackageManager().getInstalledPackages(0);
				for (int i=0; i < packList.size(); i++) {
				    PackageInfo packInfo = packList.get(i);
				    if (  (packInfo.versionName == null) ) {
				        continue;
				    }
				    p = new PInfo();
				    p.appname = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();
				    p.pname = packInfo.packageName;
				    p.icon = packInfo.applicationInfo.loadIcon(getPackageManager());
				    packageList.add(p);
				}
			}
			dataHandler.post(loadpackageFinished);
		}
	};
	
	/**
	 * Made while the activity object is built on the main thread, so posts through it run on the
	 * UI thread.
	 */
	final Handler dataHandler = new Handler();

	/**
	 * Dismisses the progress dialog started by AuxSwButtonClick and opens the app chooser.
	 */
	final Runnable loadpackageFinished = new Runnable() {
		public void run() {
				progressDialog.dismiss();
	    		progressDialog = null;
				showPackageDialog();
		}
	};	
	private ProgressDialog progressDialog = null;
	
	
	/**
	 * The clicked view's tag names the aux slot, so tag "3" sets buttonIndex 3 and later fills
	 * aux3Sw. Any older progress dialog is dismissed before a new one is shown while packages
	 * load.
	 */
	public void AuxSwButtonClick(View view) {
		String tag;
	    tag = (view.getTag() == null) ? "0" : view.getTag().toString();
	    buttonIndex = Integer.parseInt(tag);
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.l_pleasewait);
		progressDialog.show();
		Thread thread = new Thread(null, loadPackages);
        thread.start();
	}
	
	/**
	 * Registered with the service on connect and removed in onStop; this screen ignores all device
	 * and event notifications.
	 */
	private IClientNotification notification = new IClientNotification.Stub() {

		@Override
		public void notifyDeviceChanged(String deviceAddr) throws RemoteException {
			// not interested on events...
		}

		@Override
		public void notifyEvent(int eventid) throws RemoteException {
		}

		@Override
		public void notifyEventWarning(int eventid, String message)
				throws RemoteException {
		}
	};

	/**
	 * True until an existing device is loaded in onCreate.
	 */
	private boolean newDevice = true;
	
	/**
	 * Selects the spinner entry whose id equals displayType, or the first entry when none does.
	 * For example, with entries [0, 9], type 9 selects position 1 and type 3 selects position 0.
	 */
	private void setRadios(int displayType) {
		boolean found = false;
		if (displaySpinner != null) {
			SpinnerAdapter adapter = displaySpinner.getAdapter();
			for (int i=0;adapter != null && i<adapter.getCount();i++) {
				DisplayType type = (DisplayType)adapter.getItem(i);
				if (type.getId() == displayType) {
					displaySpinner.setSelection(i);
					found = true;
					break;
				}
			}
			if (!found)
				displaySpinner.setSelection(0);
		}
	}
	
	/**
	 * Does nothing but show a toast when the label is blank. When editing, it changes the same
	 * object the caller holds. The old address, type, reference, controller and label are compared
	 * before their setters run, so the order of the steps below must be kept.
	 */
	private void saveData() {
		int maxseek=0;
		if (label.getText() != null) {
			String labelStr = label.getText().toString().trim();
			if (!labelStr.equals("")) {
					if (device == null || newDevice)
						device = new DomintellDevice();

					// A hidden display spinner always saves display type 0.
					if (displaySpinner.getVisibility() != View.GONE)
						device.setDeviceDisplayType(getRadios());
					else
						device.setDeviceDisplayType(0);

			    	if (shutterTypeLayout.getVisibility() != View.GONE) {
						device.setDeviceShutterType(shutterType.getSelectedItem() == null ? 0 : ((DisplayType)shutterType.getSelectedItem()).getId());
					} else
						device.setDeviceShutterType(0);
			    	
					// The camera fields are only overwritten while the camera panel is visible, so
					// other devices keep whatever they had.
					if (displayCamera.getVisibility() != View.GONE) {
						device.setCameraURL(cameraUrl.getText().toString());
						device.setCameraType(cameraType.getSelectedItemPosition());
					}
					
					// For fans, and for temperature types shown as default or temperature, any
					// suffix from the first "-" on is dropped. For example "ABC-2" is saved as
					// "ABC".
					if (Pattern.matches("FAN", deviceType)) {
						// fan
						if (deviceAddr.indexOf("-") > -1)
							deviceAddr = deviceAddr.substring(0, deviceAddr.indexOf("-"));
					}
					
					else if ((Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP", deviceType) &&
							(device.getDeviceDisplayType() == 0 || device.getDeviceDisplayType() == 3)) || (Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType) && device.getDeviceDisplayType() == 3)) {
						// temp SENSOR
						if (deviceAddr.indexOf("-") > -1)
							deviceAddr = deviceAddr.substring(0, deviceAddr.indexOf("-"));
						
					}
					
					boolean moduleChanged=false;
					
					if (openDoorControllerDevice == null)
						openDoorControllerDevice = "";
					
					if (reference == null)
						reference = "";
					
					// The device counts as moved when its address, type or open-door controller
					// differs from the stored one, or when its reference does. Null controller and
					// reference were turned into "" above so these equals calls cannot fail.
					if (!(deviceAddr.equals(device.getDeviceAddr()) && deviceType.equals(device.getDeviceType()) && openDoorControllerDevice.equals(device.getOpenDoorControl()))
						|| !reference.equals(device.getReference())) {
						moduleChanged=true;
					}
					device.setReference(reference);					
					device.setReferenceInverted(sfeReferenceInv.isChecked());
					device.setOpenDoorControl(openDoorControllerDevice);
					
					if (moduleChanged) {
						// töröljük a mapból a régit
						ArrayList<DomintellDevice> dlist = Constants.deviceMap.get(device.getDeviceType()+device.getDeviceAddr());
						if (dlist != null)
							dlist.remove(device);
						// MEM and SFE devices are also registered by their reference
						if (deviceType.equals("MEM") || deviceType.equals("SFE")) {
							if (reference != null && !reference.equals("")) {
								ArrayList<DomintellDevice> list = Constants.getMemoByReference(reference);
								if (list == null)
									list = new ArrayList<DomintellDevice>();

									list.add(device);
								Constants.memoMap.put(reference,list);
							}
						}
					}

					if (Pattern.matches("AMP|SOUND", deviceType)) {
						device.setAux1Sw(aux1Sw);
						device.setAux2Sw(aux2Sw);
						device.setAux3Sw(aux3Sw);
						device.setAux4Sw(aux4Sw);
						device.setAux1Lbl(aux1Lbl.getText().toString());
						device.setAux2Lbl(aux2Lbl.getText().toString());
						device.setAux3Lbl(aux3Lbl.getText().toString());
						device.setAux4Lbl(aux4Lbl.getText().toString());
					}
					
					// BU devices are included, but their notification panel is hidden, so they
					// always save with alerts off. When neither radio is checked the stored alert
					// value is left as it was.
					if (Pattern.matches("VAR|IS[0-9]|BU[0-9]", deviceType)) {
						if (displaynoti.getVisibility() == View.VISIBLE && usenoti.isChecked()) {
							device.setAlertOnStatus(true);
							device.setAlertMsg(notiMsg.getText().toString());
							if (notioff.isChecked()) {
								device.setAlertvalue(0);
							}
							else {
								if (notion.isChecked()) {
									device.setAlertvalue(1);
								}
							}
						}
						else {
							device.setAlertOnStatus(false);
						}
					}
					
					// Text that is not a number falls back to 0 for min and 100 for max.
					try {
						min = Integer.parseInt(i10min.getText().toString());
					} catch (Exception e) {
						min = 0;
					}
					try {
						max = Integer.parseInt(i10max.getText().toString());
					} catch (Exception e) {
						max = 100;
					}
				
					device.setMin(min);
					device.setMax(max);
					device.setDeviceAddr(deviceAddr);					
					// An empty type, as for a new entry where no module was chosen, is saved as
					// "CUSTOM".
					if (deviceType.equals(""))
						device.setDeviceType("CUSTOM");
					else
						device.setDeviceType(deviceType);
					// Only custom devices keep a room picture; all others store "".
					if ("CUSTOM".equals(device.getDeviceType())) {
						device.setRoomPic(roomPic);
					} else
						device.setRoomPic("");
					// Must run before setLabel, because the old label is read from the device to
					// remove its entry from deviceLabelMap.
					if (device.getLabel() != null) {
						if (!device.getLabel().equals(label.getText().toString())) {
							// ha nem egyforma a régi az újjal, akkor vsz. a címke változott...
							// takarítsuk el a map-bol...
							if (!"CUSTOM".equalsIgnoreCase(deviceType)) {
								Constants.deviceLabelMap.put(Constants.removeSpaces(device.getLabel()), null);
								Constants.deviceLabelMap.put(Constants.removeSpaces(label.getText().toString()), device);
							}
						}
					}

					device.setDeviceName(deviceName);
					device.setLabel(label.getText().toString().trim());
					device.setGlyph(glyph);
					
					if (deviceChildren != null) {
						device.setChildDevices(deviceChildren);
					}
					if (Pattern.matches("DMX", deviceType)) {
						if (device.getDeviceDisplayType() == 0) { 
                    		// Builds the channel mask from the checkboxes, for example channels 1
                    		// and 3 give 1 | 4 = 5.
                    		if (dmx1.isChecked()) 
                    			maxseek |= 1;
                			if (dmx2.isChecked()) 
                    			maxseek |= 2;
                    		if (dmx3.isChecked()) 
                    			maxseek |= 4;
                    		if (dmx4.isChecked()) 
                    			maxseek |= 8;
                    		if (dmx5.isChecked()) 
                    			maxseek |= 16;
                    		if (dmx6.isChecked()) 
                    			maxseek |= 32;
                    		if (dmx7.isChecked()) 
                    			maxseek |= 64;
                    		if (dmx8.isChecked()) 
                    			maxseek |= 128;
                    		
	                		device.setChannelLbl1(dmxLbl1.getText().toString());
	                		device.setChannelLbl2(dmxLbl2.getText().toString());
	                		device.setChannelLbl3(dmxLbl3.getText().toString());
	                		device.setChannelLbl4(dmxLbl4.getText().toString());
	                		device.setChannelLbl5(dmxLbl5.getText().toString());
	                		device.setChannelLbl6(dmxLbl6.getText().toString());
	                		device.setChannelLbl7(dmxLbl7.getText().toString());
	                		device.setChannelLbl8(dmxLbl8.getText().toString());
	                		device.setNumseekbars(maxseek);
						}
						else if (device.getDeviceDisplayType() == 10) {
	                		// Display type 10 is the RGB option. The spinner text is 1-based and
	                		// is stored 0-based, so "3" is saved as channel 2.
	                		device.setRedChannel(Integer.parseInt(redChannel.getSelectedItem().toString())-1);	
	                		device.setGreenChannel(Integer.parseInt(greenChannel.getSelectedItem().toString())-1);
	                		device.setBlueChannel(Integer.parseInt(blueChannel.getSelectedItem().toString())-1);
						}
					}
					
					if ("I10".equals(deviceType))
						device.setReadonly(true);

					// Switch-like types save the highlighted icon unless shown as temperature
					// (display type 3). The getCount check keeps a stale index from reading past
					// the current category's list.
					if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", device.getDeviceType()) ||
			    		Pattern.matches("DIM|D10|DIMMER|DMX|DAL",device.getDeviceType()) ||
		                Pattern.matches("I20|IS[0-9]|PBL", device.getDeviceType()) ||
		                Pattern.matches("SYS|VAR|PBL|BPL|BRL", device.getDeviceType()))
		                if (device.getDeviceDisplayType() != 3) {
							String switchPic = "";
							if (selectedSwitchPicture != -1 && switchIconAdapter.getCount() > selectedSwitchPicture)
								switchPic = switchIconAdapter.getItem(selectedSwitchPicture).iconId;
							device.setSwitchPicture(switchPic);
						}
						else
		    				device.setSwitchPicture("");
	                else
	    				device.setSwitchPicture("");

					// For MEM devices the display type always comes from a bracketed tag in the
					// module name, overriding the spinner. The first tag found wins, so
					// "[SHUTTERS] Hall" gives 6 and a name with no tag gives 2.
					if (Pattern.matches("MEM", deviceType)) {
						if (deviceName.contains("[MIX]"))
							device.setDeviceDisplayType(4);
						else if (deviceName.contains("[DIMMERS]"))
							device.setDeviceDisplayType(1);
						else if (deviceName.contains("[DALI]"))
							device.setDeviceDisplayType(1);
						else if (deviceName.contains("[SHUTTERS]"))
							device.setDeviceDisplayType(6);
						else if (deviceName.contains("[SOUND]"))
							device.setDeviceDisplayType(7);
						else if (deviceName.contains("[FAN]"))
							device.setDeviceDisplayType(8);
						else
							device.setDeviceDisplayType(2);
					}

					device.setEntryPhoneRingTone(ringTone);
					device.setReference(reference);
					device.setReadonly(readonly.isChecked());
					// The edited or new object goes back through Constants.deviceToEdit. The
					// extras tell the caller whether it is new and whether its module key changed.
					Intent intent = new Intent();
					Constants.deviceToEdit = device;
					intent.putExtra("NEWDEVICE", newDevice);
					intent.putExtra("MODULECHANGED", moduleChanged);
					setResult(RESULT_OK, intent);
					finish();
			}
			else {
				Toast.makeText(context, R.string.t_labelmissing, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(context, R.string.t_labelmissing, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns 0 when the spinner is missing or not visible, otherwise the id of the selected
	 * entry.
	 */
	private int getRadios() {
		if (displaySpinner != null) {
			if (displaySpinner.getVisibility() == View.VISIBLE) {
				DisplayType displayType = (DisplayType) displaySpinner.getSelectedItem();
				return displayType.getId();
			}
		}
		return 0;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Save and cancel in the menu behave the same as the two image buttons.
		MenuInflater inflater = new MenuInflater(context);
		inflater.inflate(R.menu.menu_editdevice, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_editdevice_save:
    		saveData();
    		break;
		case R.id.menu_editdevice_cancel:
			setResult(RESULT_CANCELED);
			Constants.deviceToEdit = null;
			finish();
			break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Constants.deviceToEdit = null;
	}
	

	@SuppressWarnings("unchecked")
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		
		if (requestCode == 4 && resultCode == RESULT_OK) {
			// The module picker leaves its choice in Constants.chooseModule; this branch clears it
			// when done.
			DomintellDevice m = Constants.chooseModule;
			if (m != null) {
				deviceType = m.getDeviceType();
				deviceAddr = m.getDeviceAddr();
				deviceName = m.getDeviceName();

				// A read-only module forces the checkbox on and locks it; otherwise the box is
				// cleared and unlocked.
				if (m.isReadonly()) {
					readonly.setChecked(true);
					readonly.setEnabled(false);
				}
				else {
					readonly.setChecked(false);
					readonly.setEnabled(true);
				}
				
			
			    // I10 addresses keep only their first six characters, so an address like
			    // "ABCDEF-1" becomes "ABCDEF".
			    if (deviceType.equals("I10"))
			    	deviceAddr = deviceAddr.substring(0, 6);
			    
				min = m.getMin();
				max = m.getMax();
				
				deviceChildren = null;
				tabs.setCurrentTab(0);
				// Rebuilds the display types for the new module; setRadios(0) below then selects
				// the first one.
				setDisplayTypeSpinner(displaySpinner, deviceType);
				
				if (Pattern.matches("AMP|SOUND", deviceType)) {
	    			auxsetup.setVisibility(View.VISIBLE);
	    			aux1Tw.setText(getPackageAppname(aux1Sw));
	    			aux2Tw.setText(getPackageAppname(aux2Sw));
	    			aux3Tw.setText(getPackageAppname(aux3Sw));
	    			aux4Tw.setText(getPackageAppname(aux4Sw));
	    		}
	    		else
	    			auxsetup.setVisibility(View.GONE);
				
	    		if (deviceType.equals("SFE")) {
	    			if (reference != null && !reference.equals(""))
	    				sfeRefText.setText("[" + reference + "]");
		    		sfeReference.setVisibility(View.VISIBLE);
	    		}
	    		else
	    			sfeReference.setVisibility(View.GONE);

				if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType) ||
					Pattern.matches("DIM|D10|DIMMER|DMX|DAL", deviceType) ||
					Pattern.matches("I20|IS[0-9]|PBL", deviceType) ||
					Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType))
					chooseSwitchIconLayout.setVisibility(View.VISIBLE);
				else
					chooseSwitchIconLayout.setVisibility(View.GONE);

				if (Pattern.matches("TRV|TPV|V24|SHUTTER", deviceType)) {
					shutterTypeLayout.setVisibility(View.VISIBLE);
					shutterType.setSelection(0);
				}
				else
					shutterTypeLayout.setVisibility(View.GONE);

	    		if (deviceType.equals("I10")) {
	    			i10layout.setVisibility(View.VISIBLE);
	    			i10min.setText(Integer.toString(min));
	    			i10max.setText(Integer.toString(max));
	    		}
	    		else
	    			i10layout.setVisibility(View.GONE);
		    	
		    	// Uses the deviceDisplayType field loaded in onCreate, not a value from the new
		    	// module. Camera type 1 fills the JPEG URL, other types fill the stream URL.
		    	if (Pattern.matches("CAM", deviceType) ||
		    		deviceDisplayType == 9) {
		    		displayCamera.setVisibility(View.VISIBLE);
		    		cameraType.setSelection(m.getCameraType());
		    		if (m.getCameraType() == 1)
		    			cameraUrl.setText(m.getJpegURL());
		    		else
		    			cameraUrl.setText(m.getCameraURL());
		    	}
		    	else
		    		displayCamera.setVisibility(View.GONE);
		    	
		        setRadios(0);
				if (Pattern.matches("VAR|IS[0-9]", deviceType)) {
		    		displaynoti.setVisibility(View.VISIBLE);
				}
				else
		    		displaynoti.setVisibility(View.GONE);
				
				if (Pattern.matches("TPR", deviceType)) {
					if (label.getText().toString().equals("")) {
						// Fills an empty label from the module name, cutting it at a bracketed
						// group of three "|"-separated fields. For example "Kitchen [a|b|c]" gives
						// "Kitchen", and a name with no such group is used whole.
						Pattern MY_PATTERN = Pattern.compile("\\[.*\\|.*\\|.*\\].*");
						Matcher matcher = MY_PATTERN.matcher(m.getDeviceName());
						if (matcher.find()) {  
							label.setText(m.getDeviceName().substring(0,matcher.start()).trim());
						} else {
							label.setText(m.getDeviceName());
						}
					}
					
					// ArrayList.clone makes a shallow copy, so later edits to the module's list do
					// not change deviceChildren, though both lists hold the same child objects.
					deviceChildren = (List<DomintellDevice>)((ArrayList<DomintellDevice>)m.getChildDevices()).clone();						
				}
				else {
					if (label.getText().toString().equals("")) {
						Pattern MY_PATTERN = Pattern.compile("\\[.*\\|.*\\|.*\\].*");
						Matcher matcher = MY_PATTERN.matcher(m.getDeviceName());
						if (matcher.find()) {  
							label.setText(m.getDeviceName().substring(0,matcher.start()).trim());
						} else {
							label.setText(m.getDeviceName());
						}						
					}
				}
				
				
				if (!deviceType.equals("CUSTOM"))
	        		selectedDev.setText("["+deviceType+"   "+Constants.convertDeviceAddr(deviceAddr)+"]");
				
	        	dmxchannelnum.setVisibility(View.GONE);
	    		dmxchannelnumlabel.setVisibility(View.GONE);
	    		rgbChannels.setVisibility(View.GONE);
	    		rgbLabel.setVisibility(View.GONE);
	        	
	        	if (Pattern.matches("DMX", deviceType)) {
            		dmxchannelnum.setVisibility(View.VISIBLE);
            		dmxchannelnumlabel.setVisibility(View.VISIBLE);
            		
            		// Checks channels from the mask stored on the edited device, not the chosen
            		// module, and only sets boxes; it never clears them.
            		if ((device.getNumseekbars() & 1) == 1) 
            			dmx1.setChecked(true);
            		if ((device.getNumseekbars() & 2) == 2) 
            			dmx2.setChecked(true);
            		if ((device.getNumseekbars() & 4) == 4) 
            			dmx3.setChecked(true);
            		if ((device.getNumseekbars() & 8) == 8) 
            			dmx4.setChecked(true);
            		if ((device.getNumseekbars() & 16) == 16) 
            			dmx5.setChecked(true);
            		if ((device.getNumseekbars() & 32) == 32) 
            			dmx6.setChecked(true);
            		if ((device.getNumseekbars() & 64) == 64) 
            			dmx7.setChecked(true);
            		if ((device.getNumseekbars() & 128) == 128) 
            			dmx8.setChecked(true);
            		
	        	}
				
				if (deviceType.equals("MEM"))
					reference = m.getReference();
				
			       	// Only custom devices keep the room picture and glyph; choosing a real module
			       	// clears both back to placeholders.
			       	if ("CUSTOM".equals(deviceType)) {
		        		chooseRoomPicLayout.setVisibility(View.VISIBLE);
		        		chooseIconLayout.setVisibility(View.VISIBLE);
		        	} else {
		        		chooseRoomPicLayout.setVisibility(View.GONE);
		        		chooseIconLayout.setVisibility(View.GONE);
						roomPic="";
						roomPicIcon.setImageDrawable(null);
						roomPicIcon.setBackgroundResource(R.drawable.place_photo);
						glyph="";
						icon.setImageDrawable(null);
						icon.setBackgroundResource(R.drawable.place_photo);
		        	}


			}
			Constants.chooseModule = null;
		}
		else
		if (requestCode == 15 && resultCode == RESULT_OK) {
			DomintellDevice m = Constants.chooseModule;
			// The controller key is type plus address joined with no separator, the same form used
			// for deviceMap keys.
			openDoorControllerDevice = m.getDeviceType()+m.getDeviceAddr();
			openDoorSelectedDev.setText("["+openDoorControllerDevice+"]");
		}
		else
		if (requestCode == 17 && resultCode == RESULT_OK) {
			DomintellDevice m = Constants.chooseModule;
			reference = m.getDeviceType()+m.getDeviceAddr();
			sfeRefText.setText("["+reference+"]");
		}
		else
		if ((requestCode == 6 || requestCode == 9) && resultCode == RESULT_OK) {
			// Glyph images go to a square crop with code 22. If the picked URI needs read-storage
			// permission, the URI and code wait in fields until onRequestPermissionsResult resumes
			// with code 201.
			Uri imageUri = CropImage.getPickImageResultUri(this, data);
			if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
				mCropImageUri = imageUri;
				mCropRequestCode = 22;
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
			} else {
				startCropImageActivity(imageUri, 22);
			}
		}
		else
			if (requestCode == 19 && resultCode == RESULT_OK) {
				// Room pictures follow the same route with crop code 21, which gives a wide banner
				// shape instead of a square.
				Uri imageUri = CropImage.getPickImageResultUri(this, data);
				if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
					mCropImageUri = imageUri;
					mCropRequestCode = 21;
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
				} else {
					startCropImageActivity(imageUri, 21);
				}
			} else if (requestCode == 21 && resultCode == RESULT_OK) {
				// Copies the cropped file into the backgrounds folder under a random hex name,
				// retrying until the name is unused. For example a draw of 4096 gives "1000.png",
				// and names never exceed "270f.png".
				if (SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
					String path = SDCard.getSDCardPath() + "domRemote/backgrounds/";
					File customDir = new File(path);
					customDir.mkdirs();
					String fname;
					do {
						fname = Integer.toHexString((int) (Math.random() * 10000.0)) + ".png";
					} while ((new File(customDir, fname)).exists());
					try {
						Constants.copyFile(CropImage.getActivityResult(data).getUri().getPath(), path + fname);
						roomPic =  path+fname;
						roomPicIcon.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(roomPic)));
						roomPicIcon.setBackground(null);
						roomPicIcon.setScaleType(ScaleType.CENTER_CROP);
					} catch (Exception e) {
						Log.w("domRemote", e);
					}
				} else
					Toast.makeText(this, R.string.l_sdcardnotwritable, Toast.LENGTH_LONG).show();
			}
			else if (requestCode == 22 && resultCode == RESULT_OK) {
	            // Decodes the crop, rounds its corners, and asks for a category before storing it.
	            // The category list is the glyph folder's visible sub-folders, sorted, with a "new
	            // category" entry put first.
	            CropImage.ActivityResult result = CropImage.getActivityResult(data);
	            if (result != null) {
	            	Bitmap bitmap = BitmapFactory.decodeFile(result.getUri().getPath());
					if (bitmap != null) {
		
						if (SDCard.getSDCardState() == SDCard.SD_CARD_WRITABLE) {
							final Bitmap rbmp = Constants.getRoundedCornerBitmap(bitmap);
							final String path = SDCard.getSDCardPath()+"domRemote/glyphs/";
							File customDir = new File(path);
							customDir.mkdirs();
							List<String> categories = new ArrayList<String>();
							File[] files = customDir.listFiles();
							for (File f : files != null ? files : new File[0]) 
								if (f.isDirectory() && !f.getName().startsWith(".")) {
									categories.add(f.getName());
								}

							Collections.sort(categories);

							// lets create a new category item
							categories.add(0, context.getString(R.string.l_new_category));
							
							final Dialog d = new Dialog(context);
							d.requestWindowFeature(Window.FEATURE_NO_TITLE);
							d.setContentView(R.layout.dialog_categoryselector);
							ImageButton save = (ImageButton)d.findViewById(R.id.dialog_category_ok);
							ImageButton cancel = (ImageButton)d.findViewById(R.id.dialog_category_cancel);
							final Spinner cat = (Spinner)d.findViewById(R.id.dialog_category);
							ArrayAdapter<String> catlist = new ArrayAdapter<String> (context, R.layout.spinner_item, android.R.id.text1, categories);
							catlist.setDropDownViewResource(R.layout.spinner_item_dropdown);
							cat.setAdapter(catlist);

							save.setOnClickListener(new OnClickListener() {

								// filename already ends with a separator, so path+filename is the
								// category folder and the random PNG name is appended directly.
								// The bitmap is written at quality 100 and only then set as glyph
								// and shown.
								private void saveFile(String path, String filename) {
									File customDir = new File(path+filename);
									customDir.mkdirs();
									String fname;
									do {
										fname = Integer.toHexString((int) (Math.random() * 10000.0)) + ".png";
									} while ((new File(path+filename+fname)).exists());
									if (rbmp != null) {
										FileOutputStream fout;
										try {
											fout = new FileOutputStream(path+filename+fname);
											rbmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
											fout.flush();
											fout.close();
											glyph = path+filename+fname;
											icon.setImageBitmap(rbmp);
											icon.setBackground(null);
											icon.setScaleType(ScaleType.CENTER_CROP);
										} catch (Exception e) {
											Log.w("domRemote", e);
										}
									}
								}
								
								
								@Override
								public void onClick(View view) {
									// Position 0 asks for a new category name in a second dialog,
									// while the category dialog is dismissed right away; any other
									// position saves straight into that folder.
									int cati = cat.getSelectedItemPosition();
									if (cati == 0) {
										// ha pont nulla, akkor beíratjuk...
										final Dialog fd = new Dialog(EditDevice.this.context);
										fd.requestWindowFeature(Window.FEATURE_NO_TITLE);
										fd.setContentView(R.layout.dialog_filename);
										ImageButton save = (ImageButton)fd.findViewById(R.id.dialog_filename_ok);
										ImageButton cancel = (ImageButton)fd.findViewById(R.id.dialog_filename_cancel);

										TextView lbl = (TextView) fd.findViewById(R.id.waypointname_label);
										lbl.setText(R.string.l_entercategoryname);
										
										final EditText fname = (EditText)fd.findViewById(R.id.dialog_filename_filename);

										save.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View view) {
												if (fname.getText() != null && !fname.getText().toString().trim().equals("")) {
													String category = fname.getText().toString().trim()+File.separator;
													String path = SDCard.getSDCardPath()+"domRemote/glyphs/";
													saveFile(path, category);
													fd.dismiss();
												}
												else {
													Toast.makeText(EditDevice.this.context, R.string.l_entervalidcategory, Toast.LENGTH_LONG).show();
												}
											}
										});

										cancel.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View view) {
												fd.dismiss();
											}
										});
										fd.show();
									}
									else
										if (cati > 0) {
											String category = (String)cat.getSelectedItem()+File.separator;
											String path = SDCard.getSDCardPath()+"domRemote/glyphs/";
											saveFile(path, category);
										}
									d.dismiss();
								}
							});
							cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									d.dismiss();
								}
							});
							d.show();
						} else {
							Toast.makeText(context, R.string.l_sdcardnotready, Toast.LENGTH_LONG).show();
							icon.setImageDrawable(null);
							icon.setBackgroundResource(R.drawable.place_photo);
						}
					}
	             }
				 // The icon chooser is closed once the glyph crop returns, whether or not an image
				 // was saved.
				 if (iconDialog != null){
					 iconDialog.dismiss();
					 iconDialog = null;
				 }
			 } else if (requestCode == 16 && resultCode == RESULT_OK) {
				// Only a non-null picked URI replaces ringTone; if the picker returns no URI, the
				// earlier value is kept.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null)
					ringTone = uri.toString();
			}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 201) {
			if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCropImageActivity(mCropImageUri, mCropRequestCode);
				mCropImageUri = null;
			} else {
				Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == 10018) {
			startActivityForResult(CropImage.getPickImageChooserIntent(EditDevice.this.context), 19);
		}
		else if (requestCode == 10019) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				selectControllerPicture();
			}
		}
	}

	/**
	 * The output is always the same "glyph.png" in the external cache, which the crop handlers
	 * then copy or decode. Glyphs get a 1:1 crop of 122 by 122 pixels. Room pictures use full
	 * screen width by 120 dp on phones, or 60% of the width by 200 dp on tablets; for example a
	 * 1080-pixel phone at density 3 gives 1080 by 360.
	 */
	private void startCropImageActivity(Uri imageUri, int requestCode) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		CropImage.ActivityBuilder builder = CropImage.activity(imageUri)
				.setFixAspectRatio(true)
				.setOutputCompressFormat(Bitmap.CompressFormat.PNG)
				.setOutputUri(Uri.fromFile(new File(context.getExternalCacheDir().getPath(), "glyph.png")));

		if (requestCode == 22) {
			builder
				.setAspectRatio(1, 1)
				.setRequestedSize(122, 122);
		}
		else {
			builder
				.setAspectRatio(tablet ? (int) (metrics.widthPixels * 0.6) : metrics.widthPixels, ((int) Math.ceil(tablet ? 200 * metrics.density : 120 * metrics.density)))
				.setRequestedSize(tablet ? (int) (metrics.widthPixels * 0.6) : metrics.widthPixels, ((int) Math.ceil(tablet ? 200 * metrics.density : 120 * metrics.density)));
		}

		startActivityForResult(builder.getIntent(this), requestCode);
	}

	/**
	 * Builds the display type choices for a type, always starting with default (0). Entry phone
	 * (9) for BU and IS and RGB (10) for DMX are added only when licensed. SYS, VAR, PBL, BPL and
	 * BRL get dimmer, push, temperature, switch and indicator, and I10 gets temperature and
	 * indicator. Installing the adapter makes the selection listener run again.
	 */
	private void setDisplayTypeSpinner(Spinner sp, String deviceType) {
		List<DisplayType> items = new ArrayList<DisplayType>();		
		items.add(new DisplayType(0,getResources().getString(R.string.r_default)));
		if (Pattern.matches("SYS|VAR|PBL|BPL|BRL|BU[0-9]|IS[0-9]|DMX", deviceType)) {
			if (Pattern.matches("BU[0-9]|IS[0-9]", deviceType)) {
                if (isLicenced)
                    items.add(new DisplayType(9,getResources().getString(R.string.r_entryphone)));
            }
            else if (Pattern.matches("DMX", deviceType)) {
                if (isLicenced)
				    items.add(new DisplayType(10,getResources().getString(R.string.r_rgbdmx)));
            }
            else {
				items.add(new DisplayType(1,getResources().getString(R.string.r_dimmer)));
				items.add(new DisplayType(2,getResources().getString(R.string.r_push)));
				items.add(new DisplayType(3,getResources().getString(R.string.r_temp)));
				items.add(new DisplayType(4,getResources().getString(R.string.r_switch)));
				items.add(new DisplayType(5,getResources().getString(R.string.r_indicator)));
			}
			sp.setVisibility(View.VISIBLE);
			displayText.setVisibility(View.VISIBLE);
		}
		else {
			if ("I10".equals(deviceType)) {
				items.add(new DisplayType(3,getResources().getString(R.string.r_temp)));
                items.add(new DisplayType(5,getResources().getString(R.string.r_indicator)));
				sp.setVisibility(View.VISIBLE);
				displayText.setVisibility(View.VISIBLE);
			}
			else {
				sp.setVisibility(View.GONE);
				displayText.setVisibility(View.GONE);
			}
		}
		
		// For switch-like types outside the SYS group the read-only box overrides the list.
		// Checked, it becomes default, push, switch and indicator and is shown. Unchecked, the
		// spinner is hidden, so a BU1 loses even its entry-phone choice.
		if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType) &&
				readonly.isChecked() &&
				!Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType)) {
			sp.setVisibility(View.VISIBLE);
			displayText.setVisibility(View.VISIBLE);
			items.clear();
			items.add(new DisplayType(0,getResources().getString(R.string.r_default)));
			items.add(new DisplayType(2,getResources().getString(R.string.r_push)));
			items.add(new DisplayType(4,getResources().getString(R.string.r_switch)));
			items.add(new DisplayType(5,getResources().getString(R.string.r_indicator)));
		}
		else
		if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType) &&
			!Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType)) {
			sp.setVisibility(View.GONE);
			displayText.setVisibility(View.GONE);
		}
		
		ArrayAdapter<DisplayType> displaydata = new ArrayAdapter<DisplayType>(context, R.layout.spinner_item, android.R.id.text1, items);
		displaydata.setDropDownViewResource(R.layout.spinner_item_dropdown);
		
		sp.setAdapter(displaydata);
	}
}

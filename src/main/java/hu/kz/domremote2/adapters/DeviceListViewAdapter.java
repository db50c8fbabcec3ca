/*
 * Shows home-automation devices as rows of a filterable Android list, choosing a row layout and
 * widget state from each device's type. The constructors load the localized labels once. The name
 * filter swaps the list that getCount and getItem read, and then asks the list to redraw. getView
 * sends each device down a chain of pattern checks in which the first match wins, inflates that
 * layout and fills it from the device's value, range, picture and read-only flag. Last, it tags
 * the whole row tree with the position so that the shared seek-bar and long-click listeners can
 * tell which row fired.
 */
package hu.kz.domremote2.adapters;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.utils.SettingsProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Array adapter whose rows come from its own device lists, not from ArrayAdapter's storage,
 * because getCount and getItem are overridden to read filteredList.
 */
public class DeviceListViewAdapter<T> extends ArrayAdapter<T> {
	
	private LayoutInflater mInflater;
	
	/**
	 * Every device the adapter was built with; the filter reads it and locks on it while copying.
	 */
	private List<DomintellDevice> allList; 
	/**
	 * The devices currently shown. It starts as the same list object as allList and is replaced by
	 * each filter result.
	 */
	private List<DomintellDevice> filteredList;
	
	private static final int VIEWTYPE_NORMAL = 0;
	private static final int VIEWTYPE_COMPLEX = 1;
	private static final int VIEWTYPE_CUSTOM = 2;
	
	/**
	 * One seek-bar listener and one long-click listener are shared by every row; rows are told
	 * apart by the position tag that setViewTag puts on each view.
	 */
	private DiscreteSeekBar.OnProgressChangeListener seekListener;
	private OnLongClickListener longClickListener;
	private Filter filter;
	
	/**
	 * One decimal place for temperatures, so a reading of 21.46 is shown as "21.5".
	 */
	private DecimalFormat tempFormat = new DecimalFormat("###0.0");
	
	/**
	 * Localized labels, read once in the constructor and then used in the row text of the fan,
	 * clock and radio layouts.
	 */
	private String on; 
	private String off;
	private String unknown;
	private String cooling;
	private String heating;
	private String tempUnit;
	private Context context;	
	private SettingsProvider sp;
	
	private Resources resources;
	
	/**
	 * Main constructor. The generic list is cast to a list of DomintellDevice, so every element
	 * must be one, or getView fails when it casts the item.
	 */
	public DeviceListViewAdapter(Context context, int resource,
			int textViewResourceId, List<T> list, 
			DiscreteSeekBar.OnProgressChangeListener discreteSeekBarCallback,
			OnLongClickListener longClickListener)
	{
		
		super(context, resource, textViewResourceId, list);
		mInflater = LayoutInflater.from(context);
		this.seekListener = discreteSeekBarCallback;
		this.longClickListener=longClickListener;
		resources = context.getResources();
		on = resources.getString(R.string.l_on);
		off = resources.getString(R.string.l_off);
		unknown = resources.getString(R.string.l_unknown);
		cooling = resources.getString(R.string.l_cooling);
		heating = resources.getString(R.string.l_heating);
		tempUnit = resources.getString(R.string.l_tempunit);
		// Both references point at the caller's list, so until a filter runs, changes to that list
		// are seen directly by getCount.
		allList = (List<DomintellDevice>) list;
		filteredList = (List<DomintellDevice>) list;
		this.context = context;
		sp = SettingsProvider.getInstance(context);
	}
	
	/**
	 * Constructor that takes no list or listeners. Unlike the other one, it upper-cases the
	 * cooling and heating labels.
	 */
	public DeviceListViewAdapter(Context context, int resource)
	{
		super(context, resource);
		mInflater = LayoutInflater.from(context);
		resources = context.getResources();
		on = resources.getString(R.string.l_on);
		off = resources.getString(R.string.l_off);
		unknown = resources.getString(R.string.l_unknown);
		cooling = resources.getString(R.string.l_cooling).toUpperCase();
		heating = resources.getString(R.string.l_heating).toUpperCase();
		tempUnit = resources.getString(R.string.l_tempunit);
		this.context = context;
		sp = SettingsProvider.getInstance(context);
	}
	
	/**
	 * Creates the NameFilter on first use and reuses it afterwards, so later filter calls share
	 * one instance.
	 */
	public Filter getFilter() {
        if (filter == null){
        	filter = new NameFilter();
        }
        return filter;
    }
	
	/**
	 * Case-insensitive filter on the device label or on the device type joined to its address;
	 * performFiltering runs off the UI thread and publishResults runs on it.
	 */
	private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults(); 
            List<DomintellDevice> filteredItems = new ArrayList<DomintellDevice>();
            // A null or empty constraint skips matching and returns allList itself, which restores
            // the full list.
            if(constraint != null && constraint.toString().length() > 0){
                List<DomintellDevice> list;
                // Copies allList under its lock so the loop below works on a snapshot even if
                // allList changes meanwhile.
                synchronized (allList) {
                    list = new ArrayList<DomintellDevice>(allList);
                }
                DomintellDevice item;
                for (int i = 0; i < list.size(); i++) {
                    item = list.get(i);
                    // Type and address are joined with nothing between them. For example, type
                    // "DIM" with address "01" gives "dim01", which the constraint "m0" matches.
                    if (item.getLabel().toLowerCase().contains(constraint.toString().toLowerCase())
                    		|| (item.getDeviceType()+item.getDeviceAddr()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                    	filteredItems.add(item);
                    }
                }
                results.values = filteredItems;
                results.count = filteredItems.size();
            } else {
                synchronized(allList) {
                    results.values = allList;
                    results.count = allList.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {        
        	// Replaces the displayed list with the filter's result, which is either a new
        	// ArrayList or allList itself, and then redraws.
        	filteredList = (List<DomintellDevice>) results.values;
        	DeviceListViewAdapter.this.notifyDataSetChanged();
        }
    }
	
	@Override
	public int getCount() {
		// Counts the filtered list, so the list view only asks for positions inside the current
		// filter result.
		return filteredList.size();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T getItem(int position) {
		// The position refers to the filtered list, not to allList.
		return (T) filteredList.get(position);
	}
	
	@SuppressWarnings("deprecation")
	public View getView(int position,View convertView,ViewGroup parent)
	{

		View vi;
		DomintellDevice device = (DomintellDevice) getItem(position);
		
		// a non-default display type overrides the device type used to pick the layout
		String deviceType = device.getDeviceType();
		// Display type 10 is not listed here, so the raw device type is kept; the DMX branch later
		// checks for it to choose the RGB layout.
		if(device.getDeviceDisplayType()!=0)
		{
			switch(device.getDeviceDisplayType())
			{
			case 1:
				deviceType = "DIMMER";
				break;
			case 2:
				deviceType = "PUSH";
				break;
			case 3:
				deviceType = "TEMP";
				break;
			case 4:
				deviceType = "SWITCH";
				break;
			case 5:
				deviceType = "INDICATOR";
				break;
			case 6:
				deviceType = "SHUTTER";
				break;
			case 7:
				deviceType = "SOUND";
				break;
			case 8:
				deviceType = "FAN";
				break;
			case 9:
				deviceType = "ENTRYPHONE";
				break;
			}
		}
		// The first branch that matches wins, so the order matters. For example, an I10 device
		// with display type 5 becomes "INDICATOR" and goes to the LED branch, while without it I10
		// reaches the temperature branch.
		if(Pattern.matches("CUSTOM",deviceType))
		{
			vi = mInflater.inflate(R.layout.listitem_layout, null);
			TextView tv = (TextView) vi.findViewById(R.id.listitem_layout_activedevicecount);
			// The badge shows the count only when it is above zero and is hidden otherwise.
			int count = Constants.getActiveOutputCount(device);
			if(count>0)
			{
				tv.setText(Integer.toString(count));
				tv.setVisibility(View.VISIBLE);
			}
			else
			{
				tv.setVisibility(View.GONE);
			}
		}
		else if(Pattern.matches("TURNOFFALL", deviceType))
		{
			vi=mInflater.inflate(R.layout.listitem_layout_complex, null);
			// Complex row whose arrow is hidden.
			vi.findViewById(R.id.listitem_arrow).setVisibility(View.GONE);
		}
		else if(Pattern.matches("TPR",deviceType) || Pattern.matches("CAM",deviceType) || deviceType.equals("ENTRYPHONE"))
		{
			vi = mInflater.inflate(R.layout.listitem_layout_complex, null);
		}
		else if(Pattern.matches("DIM|D10|DIMMER|DMX|DAL", deviceType))
		{
			if(Pattern.matches("DMX", deviceType))
			{
				// Display type 10 shows one bulb tinted with the mixed colour of the device's red,
				// green and blue channels; other DMX devices show up to eight channel labels.
				if(device.getDeviceDisplayType()==10)
				{						
					vi = mInflater.inflate(R.layout.listitem_layout_dmx_rgb, null);						
					
					ImageView iv = (ImageView) vi.findViewById(R.id.listitem_dmx_rgb);
					
					int red = device.getDmxvalue(device.getRedChannel());
					int green = device.getDmxvalue(device.getGreenChannel());
					int blue = device.getDmxvalue(device.getBlueChannel());
					
					// Packs the channels as opaque ARGB. For example, red 255 with green and blue
					// 0 gives 0xFFFF0000. When all three are 0 the result equals 0xFF000000, and
					// the bulb is shown as off and gray.
					int colorValue = (int) (0xFF000000 + red*Math.pow(2, 16) + green *Math.pow(2, 8) + blue);
					if(colorValue != 0xFF000000)
					{
						iv.setImageResource(R.drawable.pic_lights_on);
						iv.setColorFilter(colorValue);
					}
					else
					{
						iv.setImageResource(R.drawable.pic_lights_off);
						iv.setColorFilter(context.getResources().getColor(R.color.panel_gray));
					}						
				}
				else
				{
					vi = mInflater.inflate(R.layout.listitem_layout_dmx, null);						
					TextView dmx1 = (TextView) vi.findViewById(R.id.listitem_dmx1);
					TextView dmx2 = (TextView) vi.findViewById(R.id.listitem_dmx2);
					TextView dmx3 = (TextView) vi.findViewById(R.id.listitem_dmx3);
					TextView dmx4 = (TextView) vi.findViewById(R.id.listitem_dmx4);
					TextView dmx5 = (TextView) vi.findViewById(R.id.listitem_dmx5);
					TextView dmx6 = (TextView) vi.findViewById(R.id.listitem_dmx6);
					TextView dmx7 = (TextView) vi.findViewById(R.id.listitem_dmx7);
					TextView dmx8 = (TextView) vi.findViewById(R.id.listitem_dmx8);
					
					// Each bit of the mask shows one label, with bit 0 for the first channel. For
					// example, 0x05 shows the first and third labels and hides the rest.
					int numSeekbars = device.getNumseekbars();
					if((numSeekbars & 0x01) != 0x01) dmx1.setVisibility(View.GONE); else dmx1.setVisibility(View.VISIBLE);
					if((numSeekbars & 0x02) != 0x02) dmx2.setVisibility(View.GONE); else dmx2.setVisibility(View.VISIBLE);
					if((numSeekbars & 0x04) != 0x04) dmx3.setVisibility(View.GONE); else dmx3.setVisibility(View.VISIBLE);
					if((numSeekbars & 0x08) != 0x08) dmx4.setVisibility(View.GONE); else dmx4.setVisibility(View.VISIBLE);
					if((numSeekbars & 0x10) != 0x10) dmx5.setVisibility(View.GONE); else dmx5.setVisibility(View.VISIBLE);
					if((numSeekbars & 0x20) != 0x20) dmx6.setVisibility(View.GONE); else dmx6.setVisibility(View.VISIBLE);
					if((numSeekbars & 0x40) != 0x40) dmx7.setVisibility(View.GONE); else dmx7.setVisibility(View.VISIBLE);
					if((numSeekbars & 0x80) != 0x80) dmx8.setVisibility(View.GONE); else dmx8.setVisibility(View.VISIBLE);
					
					// A channel with a value above 0 is shown in the accent colour and any other
					// channel in black, whether its label is visible or not.
					if(device.getDmxvalue(0)>0) dmx1.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx1.setTextColor(getContext().getResources().getColor(R.color.black));
					if(device.getDmxvalue(1)>0) dmx2.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx2.setTextColor(getContext().getResources().getColor(R.color.black));
					if(device.getDmxvalue(2)>0) dmx3.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx3.setTextColor(getContext().getResources().getColor(R.color.black));
					if(device.getDmxvalue(3)>0) dmx4.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx4.setTextColor(getContext().getResources().getColor(R.color.black));
					if(device.getDmxvalue(4)>0) dmx5.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx5.setTextColor(getContext().getResources().getColor(R.color.black));
					if(device.getDmxvalue(5)>0) dmx6.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx6.setTextColor(getContext().getResources().getColor(R.color.black));
					if(device.getDmxvalue(6)>0) dmx7.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx7.setTextColor(getContext().getResources().getColor(R.color.black));						
					if(device.getDmxvalue(7)>0) dmx8.setTextColor(getContext().getResources().getColor(R.color.colorAccent)); else dmx8.setTextColor(getContext().getResources().getColor(R.color.black));																				
				}
			}
			else
			{
				vi = mInflater.inflate(R.layout.listitem_layout_slider, null);
				DiscreteSeekBar seekBar = (DiscreteSeekBar) vi.findViewById(R.id.listitem_layout_slider);
				seekBar.setOnProgressChangeListener(seekListener);
				// Makes the seek bar unable to take focus so the list row itself can still get
				// item clicks, as a focusable child in a ListView row would block them.
				seekBar.setFocusable(false);
				seekBar.setFocusableInTouchMode(false);
				seekBar.setOnLongClickListener(longClickListener);
				// The bar's range is max minus min; it shows the value minus min.
				seekBar.setMax(device.getMax()-device.getMin());
				seekBar.setProgress(device.getValue()-device.getMin());
				seekBar.invalidate();
				// The slider layout may have no picture view, hence the null check.
				ImageView iv = (ImageView) vi.findViewById(R.id.listitem_layout_onoff);
				if(iv!=null)
				{									
					if(!TextUtils.isEmpty(device.getSwitchPicture()))
					{
						iv.setVisibility(View.VISIBLE);
						try
						{
							// Looks up the switch picture by name among the app's drawables. A
							// name that is not found gives id 0, getDrawable throws, and the catch
							// keeps the layout's default picture.
							@SuppressLint("NewApi") Drawable d = context.getDrawable(context.getResources().getIdentifier(device.getSwitchPicture(), "drawable", context.getApplicationContext().getPackageName()));
							if(d!=null)
							{
								iv.setImageDrawable(d);
							}
						}catch(Exception ignore){}										
						// A value of exactly 0 makes the picture gray; any other value is tinted
						// by where it lies in the range.
						if(device.getValue()==0)										
							iv.setColorFilter(context.getResources().getColor(R.color.panel_gray));
						else
						{
							// The fraction (value−min)/(max−min) blends from panel gray at 0 toward the
							// accent colour at 1. For example, value 50 with min 0 and max 100
							// gives 0.5, the midpoint colour.
							int newColor = ((Integer) new ArgbEvaluator().evaluate((float) (device.getValue()-device.getMin()) / ((float)device.getMax()-device.getMin()),
									context.getResources().getColor(R.color.panel_gray),
									context.getResources().getColor(R.color.colorAccent))).intValue();
							iv.setColorFilter(newColor-16777216);
						}
					}
					else
					{
						iv.setVisibility(View.GONE);
					}
					// A read-only device gets disabled controls but still shows its state.
					if(device.isReadonly())
					{
						iv.setEnabled(false);
					}
					else
					{
						iv.setEnabled(true);
					}
				}
				if(device.isReadonly())
				{
					seekBar.setEnabled(false);
				}
				else
				{
					seekBar.setEnabled(true);
				}
			}
		}
		else if(Pattern.matches("LED|DET|INDICATOR", deviceType))
		{
			// This compares the raw type, not the display override, so an I10 shown as an
			// indicator gets a text row instead of a toggle.
			if("I10".equals(device.getDeviceType()))
			{
				vi = mInflater.inflate(R.layout.listitem_layout_text, null);
				TextView infoText = (TextView) vi.findViewById(R.id.listitem_layout_infotext);	
				vi.findViewById(R.id.listitem_arrow).setVisibility(View.GONE);
				// Maps a percentage onto the min to max range. For example, min 0, max 40 and
				// value 50 give 0 + 40 × 0.5, shown as "[ 20.00 °C ]".
				infoText.setText("[ "+String.format("%.2f", device.getMin()+(device.getMax()-device.getMin())*((double)device.getValue()/100))+" °C ]");
			}
			else
			{
				// Indicator row: a toggle that is checked only when the value is exactly 1, with
				// an optional named background picture.
				vi = mInflater.inflate(R.layout.listitem_layout_led, null);
				ToggleButton button = (ToggleButton) vi.findViewById(R.id.listitem_layout_led);
				if(button!=null)
				{					
					if(!TextUtils.isEmpty(device.getSwitchPicture()))
					{
						try
						{
							@SuppressLint("NewApi") Drawable d = context.getDrawable(context.getResources().getIdentifier(device.getSwitchPicture(), "drawable", context.getApplicationContext().getPackageName()));
							if(d!=null)
							{
								button.setBackgroundDrawable(d);
							}
						}catch(Exception ignore){}
					}
					
					if(device.isReadonly())
					{
						button.setEnabled(false);
					}
					else
					{
						button.setEnabled(true);
					}
					if(device.getValue()==1)
						button.setChecked(true);
					else
						button.setChecked(false);
				}

			}
		}
		else if(Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType))
		{
			// BU devices use the LED layout and other types use the on/off layout. The same
			// condition then picks which toggle id to look up, because the two layouts name their
			// button differently.
			if(Pattern.matches("BU[0-9]", deviceType) || device.getDeviceDisplayType()==5)
				vi = mInflater.inflate(R.layout.listitem_layout_led, null);
			else
				vi = mInflater.inflate(R.layout.listitem_layout_onoff, null);
			if(!Pattern.matches("BU[0-9]", deviceType) && device.getDeviceDisplayType()!=5)
			{
				ToggleButton button = (ToggleButton) vi.findViewById(R.id.listitem_layout_onoff);
				if(button!=null)
				{
					if(!TextUtils.isEmpty(device.getSwitchPicture()))
					{
						try
						{
							@SuppressLint("NewApi") Drawable d = context.getDrawable(context.getResources().getIdentifier(device.getSwitchPicture(), "drawable", context.getApplicationContext().getPackageName()));
							if(d!=null)
							{
								button.setBackgroundDrawable(d);
							}
						}catch(Exception ignore){}
					}
					
					if(device.isReadonly())
					{
						button.setEnabled(false);
					}
					else
					{
						button.setEnabled(true);
					}
					// A long press goes to the shared listener, which can find the row from the
					// position tag set at the end of getView.
					button.setOnLongClickListener(longClickListener);
					if(device.getValue()==1)
						button.setChecked(true);
					else
						button.setChecked(false);
				}
			}
			else
			{
				ToggleButton button = (ToggleButton) vi.findViewById(R.id.listitem_layout_led);
				if(button!=null)
				{
					if(!TextUtils.isEmpty(device.getSwitchPicture()))
					{
						try
						{
							@SuppressLint("NewApi") Drawable d = context.getDrawable(context.getResources().getIdentifier(device.getSwitchPicture(), "drawable", context.getApplicationContext().getPackageName()));
							if(d!=null)
							{
								button.setBackgroundDrawable(d);
							}
						}catch(Exception ignore){}
					}
					
					if(device.isReadonly())
					{
						button.setEnabled(false);
					}
					else
					{
						button.setEnabled(true);
					}
					button.setOnLongClickListener(longClickListener);
					if(device.getValue()==1)
						button.setChecked(true);
					else
						button.setChecked(false);
				}
			}
			
		}
		else if(Pattern.matches("TRV|TPV|V24|SHUTTER", deviceType))
		{
			// Up/down row for shutters, where the shutter type picks the pair of pictures.
			vi = mInflater.inflate(R.layout.listitem_layout_updown, null);
			ToggleButton up = (ToggleButton) vi.findViewById(R.id.listitem_layout_up);
			ToggleButton down = (ToggleButton) vi.findViewById(R.id.listitem_layout_down);
			// Types 1, 2 and 3 choose jalousie, curtain and garage pictures; any other value, 0
			// included, falls back to the plain shutter pictures.
			switch(device.getDeviceShutterType())
			{
				case 1:
					up.setBackgroundResource(R.drawable.pic_jalousie_up);
					down.setBackgroundResource(R.drawable.pic_jalousie_down);
					break;
				case 2:
					up.setBackgroundResource(R.drawable.pic_curtains_up);
					down.setBackgroundResource(R.drawable.pic_curtains_down);
					break;
				case 3:
					up.setBackgroundResource(R.drawable.pic_garage_up);
					down.setBackgroundResource(R.drawable.pic_garage_down);
					break;
				default:
					up.setBackgroundResource(R.drawable.pic_shutter_up);
					down.setBackgroundResource(R.drawable.pic_shutter_down);
					break;							
			}
			
			if(device.isReadonly())
			{
				up.setEnabled(false);
				down.setEnabled(false);									
			}
			else
			{
				up.setEnabled(true);
				down.setEnabled(true);
			}

			// The value shows the direction of travel: 0 clears both buttons, 1 checks up and -1
			// checks down. Any other value leaves both buttons as the layout inflated them.
			if(device.getValue()==0)
			{
				up.setChecked(false);
				down.setChecked(false);
			}
			else
				if(device.getValue()==1)
				{
					up.setChecked(true);
					down.setChecked(false);
				}
				else
					if(device.getValue()==-1)
					{
						up.setChecked(false);
						down.setChecked(true);
					}
		}
		else if(Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH",deviceType))
		{
			// Push-button row. A non-empty switch picture name replaces the image; the name is
			// looked up among the app's drawables.
			vi = mInflater.inflate(R.layout.listitem_layout_push, null);
			ImageView iv = (ImageView) vi.findViewById(R.id.listitem_layout_pushbutton);
			if(!TextUtils.isEmpty(device.getSwitchPicture())) 
			{
				iv.setImageResource(context.getResources().getIdentifier(device.getSwitchPicture(), "drawable",  context.getApplicationContext().getPackageName()));
			}
			// Only SFE devices with a non-empty reference are tinted by state. A value of 1 gives
			// the accent colour, and inversion swaps the two, so value 1 with inversion shows
			// gray.
			if(deviceType.equalsIgnoreCase("SFE") && device.getReference()!=null && !device.getReference().equals(""))
			{
				if(device.getValue()==1)
				{
					if(device.isReferenceInverted())
						iv.setColorFilter(context.getResources().getColor(R.color.panel_gray));
					else
						iv.setColorFilter(context.getResources().getColor(R.color.colorAccent));
				}
				else
				{
					if(device.isReferenceInverted())
						iv.setColorFilter(context.getResources().getColor(R.color.colorAccent));
					else
						iv.setColorFilter(context.getResources().getColor(R.color.panel_gray));
				}
			}
			if(device.isReadonly())
			{
				iv.setEnabled(false);
			}
			else
			{
				iv.setEnabled(true);
			}
			iv.setOnLongClickListener(longClickListener);
		}
		else if(Pattern.matches("AMP|SOUND", deviceType))
		{
			// Radio row: the text shows the tuned station or the active input, and the toggle is
			// on for any value above 0.
			vi = mInflater.inflate(R.layout.listitem_layout_radio, null);
			TextView infoText = (TextView) vi.findViewById(R.id.listitem_layout_infotext);
			ToggleButton onOff = (ToggleButton) vi.findViewById(R.id.listitem_layout_radioonoff);
			
			String stationFreq;
			
			try
			{
				// The frequency is built as "freq.minfreq" and normalised through Float to form
				// the station lookup key. minfreq is one digit of tenths (NetworkService divides
				// the status line's last field by 100: 1F4 gives 5), as in the keys built from the
				// STA lines, so freq 101 and minfreq 5 give the key "101.5", which the display
				// below shows too. Unparsable
				// input falls back to "0.00".
				stationFreq = Float.toString(Float.parseFloat(device.getFreq()+"."+device.getMinfreq()));
			}
			catch(Exception ignore)
			{
				stationFreq = "0.00";
			}
			
			// The lookup works only if the key is formatted the same way as the keys in
			// stationNames.
			String stationName = Constants.stationNames.get(stationFreq);
			
			// "TUNE" is compared ignoring case; a known station shows its name with the frequency,
			// and an unknown one shows the output name and the raw frequency.
			if(device.getOutput()!=null && device.getOutput().equalsIgnoreCase("TUNE"))
			{
				if(!TextUtils.isEmpty(stationName))
				{
					infoText.setText(stationName+" ("+device.getFreq()+"."+device.getMinfreq()+" Mhz)");
				}
				else
				{
					infoText.setText("[ "+device.getOutput().toUpperCase()+" ] "+device.getFreq()+"."+device.getMinfreq()+" Mhz");
				}
			}
			else
			{
				if(!TextUtils.isEmpty(device.getOutput()))
				{
					// The switch on the output string is case-sensitive. AUX1 to AUX4 show their
					// custom label, or the upper-cased input name when the label is empty, and any
					// other output shows empty brackets.
					switch(device.getOutput())
					{
					case "AUX1":
						infoText.setText("[ "+(TextUtils.isEmpty(device.getAux1Lbl()) ? device.getOutput().toUpperCase() : device.getAux1Lbl())+" ]");				
						break;
					case "AUX2":
						infoText.setText("[ "+(TextUtils.isEmpty(device.getAux2Lbl()) ? device.getOutput().toUpperCase() : device.getAux2Lbl())+" ]");				
						break;
					case "AUX3":
						infoText.setText("[ "+(TextUtils.isEmpty(device.getAux3Lbl()) ? device.getOutput().toUpperCase() : device.getAux3Lbl())+" ]");				
						break;
					case "AUX4":
						infoText.setText("[ "+(TextUtils.isEmpty(device.getAux4Lbl()) ? device.getOutput().toUpperCase() : device.getAux4Lbl())+" ]");				
						break;
					default:
						infoText.setText("[  ]");
						break;
					}
				}
				else
				{
					// An empty or null output shows the localized unknown label.
					infoText.setText("["+unknown+"]");
				}
			}
			
			if(device.getValue()>0)
			{
				onOff.setChecked(true);
			}
			else
			{
				onOff.setChecked(false);
			}			
		}
		else if(Pattern.matches("CLK",deviceType))
		{
			// Clock row: an on/off state, the date, the time, and the seven weekday labels
			// highlighted from a bit mask.
			vi = mInflater.inflate(R.layout.listitem_layout_clock, null);
			
			TextView state = (TextView) vi.findViewById(R.id.listitem_clock_state);
			TextView monday = (TextView) vi.findViewById(R.id.listitem_clock_monday);
			TextView tuesday = (TextView) vi.findViewById(R.id.listitem_clock_tuesday);
			TextView wednesday = (TextView) vi.findViewById(R.id.listitem_clock_wednesday);
			TextView thursday = (TextView) vi.findViewById(R.id.listitem_clock_thursday);
			TextView friday = (TextView) vi.findViewById(R.id.listitem_clock_friday);
			TextView saturday = (TextView) vi.findViewById(R.id.listitem_clock_saturday);
			TextView sunday = (TextView) vi.findViewById(R.id.listitem_clock_sunday);
			
			TextView date = (TextView) vi.findViewById(R.id.listitem_clock_date);
			TextView time = (TextView) vi.findViewById(R.id.listitem_clock_time);
						
			// All days start black, so only the days whose bits are set below turn to the accent
			// colour.
			monday.setTextColor(getContext().getResources().getColor(R.color.black));
			thursday.setTextColor(getContext().getResources().getColor(R.color.black));
			tuesday.setTextColor(getContext().getResources().getColor(R.color.black));
			wednesday.setTextColor(getContext().getResources().getColor(R.color.black));
			friday.setTextColor(getContext().getResources().getColor(R.color.black));
			saturday.setTextColor(getContext().getResources().getColor(R.color.black));
			sunday.setTextColor(getContext().getResources().getColor(R.color.black));
			
			date.setText("");
			time.setText("");
			
			// Bit 0x80 set means the clock is off; when it is clear the state reads on in bold.
			// For example, days 0x03 is on, with Sunday and Monday highlighted.
			if((device.getDays() & 0x80) != 0x80)
			{
				state.setText("[ "+on+" ] ");
				state.setTypeface(null,Typeface.BOLD);
			}
			else
			{
				state.setText("[ "+off+" ] ");
				state.setTypeface(null,Typeface.NORMAL);
			}
			
			date.setText(device.getDate());
			// Keeps the first five characters of the time, so "07:30:00" shows as "07:30"; an
			// empty or null time shows nothing.
			time.setText(TextUtils.isEmpty(device.getTime()) ? "" : device.getTime().substring(0, 5));
			
			// Sunday is bit 0x01, and each following day takes the next bit up to Saturday at
			// 0x40.
			if((device.getDays() & 0x01) == 0x01)
			{
				sunday.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
			}
			if((device.getDays() & 0x02) == 0x02)
			{
			   monday.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
			}					
			if((device.getDays() & 0x04) == 0x04)
			{
				tuesday.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
			}
			if((device.getDays() & 0x08) == 0x08)
			{
				wednesday.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
			}
			if((device.getDays() & 0x10) == 0x10)
			{
				thursday.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
			}
			if((device.getDays() & 0x20) == 0x20)
			{
				friday.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
			}
			if((device.getDays() & 0x40) == 0x40)
			{
				saturday.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
			}
		}
		else if(Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP", deviceType))
		{
			// Temperature row: the current temperature, the setpoint, the mode and regulation
			// texts, and a heating or cooling icon.
			vi = mInflater.inflate(R.layout.listitem_layout_temp, null);
			TextView currTemp = (TextView) vi.findViewById(R.id.listitem_currtemp);
			TextView setPoint = (TextView) vi.findViewById(R.id.listitem_setpoint);
			ImageView updown = (ImageView) vi.findViewById(R.id.listitem_temp_updown);
			TextView mode = (TextView) vi.findViewById(R.id.listitem_temp_mode);
			TextView regulation = (TextView) vi.findViewById(R.id.listitem_temp_regulation);
		
			// Clears every field first, so parts that are left unset below stay blank.
			mode.setText("");
			regulation.setText("");
			currTemp.setText("");
			setPoint.setText("");
			updown.setImageDrawable(null);				
			
			float currTempFloat;
			float setPointFloat;
			
			try
			{
				currTempFloat = Float.parseFloat(device.getCurrtemp());
				setPointFloat = Float.parseFloat(device.getSetpoint());
				// A non-empty regulation mode other than HEATING uses the regulation setpoint
				// instead. If any of the parses fails, both values fall back to 0.
				if(!TextUtils.isEmpty(device.getRegulationmode()) && !"HEATING".equalsIgnoreCase(device.getRegulationmode()))
				{
					setPointFloat = Float.parseFloat(device.getRegsetpoint());
				}
			}
			catch(Exception ignore)
			{
				currTempFloat = 0;
				setPointFloat = 0;
			}
			
			// With a mode, one space goes between the value and the unit; without one, two spaces
			// are used.
			if(!TextUtils.isEmpty(device.getMode()))
			{
				mode.setText(device.getModeLocale(context));
				currTemp.setText(tempFormat.format(currTempFloat)+" "+tempUnit);		
			}
			else
			{
				currTemp.setText(tempFormat.format(currTempFloat)+"  "+tempUnit);
			}
			
			setPoint.setText(tempFormat.format(setPointFloat)+" "+tempUnit);
			
			if(!TextUtils.isEmpty(device.getRegulationmode()))
			{
				regulation.setText(device.getRegulationModeLocale(context));
				
				// The icon appears only when the room is away from the target. Heating shows it
				// below the setpoint and cooling above it, and MIXED shows either. For example,
				// 21.5 against 22.0 shows heating, and equal values show no icon.
				if(device.getRegulationmode().equals("HEATING"))
				{
					if(currTempFloat<setPointFloat)
						updown.setImageResource(R.drawable.pic_heating_room);
				}
				else if(device.getRegulationmode().equals("COOLING"))
				{
					if(currTempFloat>setPointFloat)
						updown.setImageResource(R.drawable.pic_cooling_room);
				}
				else if(device.getRegulationmode().equals("MIXED"))
				{
					if(currTempFloat<setPointFloat)
						updown.setImageResource(R.drawable.pic_heating_room);
					else if(currTempFloat>setPointFloat)
						updown.setImageResource(R.drawable.pic_cooling_room);
				}
			}
		}
		else if(Pattern.matches("TPL",deviceType))
		{
			vi = mInflater.inflate(R.layout.listitem_layout_complex, null);
		}
		else if(Pattern.matches("FAN",deviceType))
		{
			vi = mInflater.inflate(R.layout.listitem_layout_text_complex, null);
			TextView infoText = (TextView) vi.findViewById(R.id.listitem_layout_infotext);
			// Speed 0 shows off. Any other speed shows cooling when the cooling flag is 1, and
			// heating otherwise.
			if(device.getSpeed()==0)
			{					
				infoText.setText("[ "+off+" ]");
			}
			else
			{					
				infoText.setText("[ "+(device.getCooling()==1 ? cooling : heating)+" ] ");					
			}
		}
		else
		{
			vi = mInflater.inflate(R.layout.listitem_layout_text, null);
		}
		((TextView)vi.findViewById(R.id.listitem_label)).setText(device.getLabel());
		ImageView iv = (ImageView) vi.findViewById(R.id.listitem_layout_icon);
		// This checks the raw type, not the display override: only CUSTOM devices get a glyph and
		// an optional temperature panel, and every other row hides the icon.
		if("CUSTOM".equals(device.getDeviceType()))
		{
			DomintellDevice child = device.getTempChildDevice();
		
			LinearLayout tryTempLayout = (LinearLayout) vi.findViewById(R.id.listitem_layout_temp);
			// The panel is filled only when the layout has one and the device has a temperature
			// child; a layout with a panel but no child hides it.
			if(tryTempLayout!=null && child!=null)
			{
				tryTempLayout.setVisibility(View.VISIBLE);
				
				TextView currTemp = (TextView) vi.findViewById(R.id.listitem_currtemp);
				TextView setPoint = (TextView) vi.findViewById(R.id.listitem_setpoint);
				TextView mode = (TextView) vi.findViewById(R.id.listitem_temp_mode);
				
				float currTempFloat;
				float setPointFloat;
				
				try
				{
					currTempFloat = Float.parseFloat(child.getCurrtemp());
					setPointFloat = Float.parseFloat(child.getSetpoint());
					// As in the temperature row above, an empty regulation mode keeps the setpoint.
					if(!TextUtils.isEmpty(child.getRegulationmode()) && !"HEATING".equalsIgnoreCase(child.getRegulationmode()))
					{
						setPointFloat = Float.parseFloat(child.getRegsetpoint());
					}
				}
				catch(Exception ignore)
				{
					currTempFloat = 0;
					setPointFloat = 0;
				}
				
				// Joins the localized mode and regulation texts with " / " when both exist, or
				// shows whichever is present.
				String modeText = "";
				if(!TextUtils.isEmpty(child.getMode()))
				{
					modeText = child.getModeLocale(context);
				}														
				if(!TextUtils.isEmpty(child.getRegulationmode()))
				{
					if(!TextUtils.isEmpty(modeText)) 
						modeText+=" / ";					
					modeText+=child.getRegulationModeLocale(context);
				}
				
				mode.setText(modeText);
				
				currTemp.setText(tempFormat.format(currTempFloat)+" "+tempUnit);		
				setPoint.setText(tempFormat.format(setPointFloat)+" "+tempUnit);
				
			}
			else if(tryTempLayout!=null)
			{
				tryTempLayout.setVisibility(View.GONE);
			}
			
			
			// A non-empty glyph is either a key in glyphMap that holds a drawable id, or a file
			// path decoded to a bitmap and stored in bitmapCache under that path.
			if(!device.getGlyph().equals(""))
			{
				iv.setVisibility(View.VISIBLE);
				// try standard pictures first
				if(Constants.glyphMap.get(device.getGlyph())!=null)
				{
					iv.setImageResource(Constants.glyphMap.get(device.getGlyph()));
				}
				else
				{
					Bitmap bmp = Constants.bitmapCache.get(device.getGlyph());
					// Decodes the file only when the cache has no bitmap for this path. A path
					// that cannot be decoded hides the icon.
					if(bmp==null)
					{
						bmp = BitmapFactory.decodeFile(device.getGlyph());
						Constants.bitmapCache.put(device.getGlyph(), bmp);
					}
					if(bmp!=null)
					{
						iv.setImageBitmap(bmp);
					}
					else
					{
						iv.setImageBitmap(null);
						iv.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				iv.setVisibility(View.GONE);
				iv.setImageBitmap(null);
			}
		}
		else
		{
			iv.setVisibility(View.GONE);
			iv.setImageBitmap(null);			
		}
		
		// Tags the row and all its children with the position.
		setViewTag(vi,  new Integer(position));	
		return vi;	
	}
	
	/**
	 * Depth-first walk that puts the same tag on the view and on every view below it, so a
	 * listener that gets any inner widget can read the row position from getTag().
	 */
	private void setViewTag(View v, Object viewTag) 
	{
	  v.setTag(viewTag);
	  if (v instanceof ViewGroup) {
	    for (int i=0; i < ((ViewGroup)v).getChildCount(); i++) {
	   	setViewTag(((ViewGroup)v).getChildAt(i), viewTag);
	    }
	  }
	}
}

/*
 * Shows one clock device's time, date and weekday schedule in a dialog, and sends a text command
 * to a service each time the user changes one of them. onCreate fills the controls from the device
 * and wires every control to saveData. saveData rebuilds the whole command from what the controls
 * currently show. Between onStart and onStop a binder callback is registered with the service.
 * When a change for this clock arrives, the callback updates the device and posts listviewUpdater
 * to refresh the controls, with scrolling raised so that the refresh is not sent back.
 */
package hu.kz.domremote2.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.services.IServiceMethods;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.IClientNotification;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The constructor only stores the device and the service; all views are looked up in onCreate, so
 * the view fields are null until the dialog is first created.
 */
public class ChangeClock extends Dialog {
    private ToggleButton monday;
    private ToggleButton tuesday;
    private ToggleButton wednesday;
    private ToggleButton thursday;
    private ToggleButton friday;
    private ToggleButton saturday;
    private ToggleButton sunday;
    private ToggleButton alldays;
    private ToggleButton allmonths;
    private ToggleButton allyears;
    private TextView date;
    private TextView time;

    private String[] hours = new String[24];
    private String[] mins = new String[60];
    private String[] days = new String[31];
    private String[] months = new String[12];
    private String[] years = new String[20];
    /**
     * Pads to at least two digits: 5 gives "05" and 2024 gives "2024".
     */
    private DecimalFormat df = new DecimalFormat("##00");
    /**
     * True while code, not the user, is setting control states; only the switch listener checks
     * it, because the toggle buttons use click listeners, which setChecked does not fire.
     */
    private boolean scrolling = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    context = getContext();
	    SettingsProvider.getInstance(context);
	    setContentView(R.layout.change_clock);
	    monday = (ToggleButton)findViewById(R.id.change_clock_monday);
	    tuesday = (ToggleButton)findViewById(R.id.change_clock_tuesday);
	    wednesday = (ToggleButton)findViewById(R.id.change_clock_wednesday);
	    thursday = (ToggleButton)findViewById(R.id.change_clock_thursday);
	    friday = (ToggleButton)findViewById(R.id.change_clock_friday);
	    saturday = (ToggleButton)findViewById(R.id.change_clock_saturday);
	    sunday = (ToggleButton)findViewById(R.id.change_clock_sunday);
	    alldays = (ToggleButton)findViewById(R.id.change_clock_alldays);
	    allmonths = (ToggleButton)findViewById(R.id.change_clock_allmonths);
	    allyears = (ToggleButton)findViewById(R.id.change_clock_allyears);
	    date = (TextView)findViewById(R.id.change_clock_date);
	    ImageView datepic = (ImageView)findViewById(R.id.change_clock_date_pic);
	    time = (TextView)findViewById(R.id.change_clock_time);
	    ImageView timepic = (ImageView)findViewById(R.id.change_clock_time_pic);

	    TextView labeltext=(TextView)findViewById(R.id.change_clock_label); 
	    if (device!=null) {
		labeltext.setText(device.getLabel());
	    } else {
		labeltext.setText("");
	    }
	    enabledDisabled = (SwitchCompat)findViewById(R.id.change_clock_switch);

		if (device != null) {
			// Bit 0x80 set means the clock is disabled, so the switch is on only when that bit is
			// clear; for example, days 0x83 gives switch off, Sunday on and Monday on.
			boolean checked=((device.getDays() & 0x80)!=0x80);
			enabledDisabled.setChecked(checked);
			scrolling = true;
			String currentTime[] = device.getTime().split(":");
			// The device date is read as day, month and two-digit year, separated by slashes and
			// in that order.
			String currentDate[] = device.getDate().split("/");
			int currentDays = device.getDays();

				try
				{
					// Any parse failure, such as a missing field, jumps to the empty catch and
					// leaves the remaining controls at their layout defaults.
					int day = Integer.parseInt(currentDate[0]);
					int month = Integer.parseInt(currentDate[1]);
					int year = Integer.parseInt(currentDate[2]);

					String day_str;
					String month_str;
					String year_str;

					// 00 means every day
                    if (day==0) {
                        alldays.setChecked(true);
                        day_str = df.format(00);
                    } else {
                        alldays.setChecked(false);
                        day_str = df.format(day);
                    }

					// 00 means every month
                    if (month==0) {
                        allmonths.setChecked(true);
                        month_str = df.format(00) + "." + day_str;
                    } else {
                        allmonths.setChecked(false);
                        month_str = df.format(month) + "." + day_str;
                    }

					// 00 means every year
                    if (year==0) {
                        // A zero year is shown as "00", whereas the date picker and the all-years
                        // toggle write "0000"; saveData reads the year text only when allyears is
                        // unchecked.
                        allyears.setChecked(true);
                        year_str = df.format(00) + "." + month_str;
                    } else {
                        allyears.setChecked(false);
                        // The device holds a two-digit year, so 24 is shown as 2024.
                        year_str = df.format(year+2000) + "." + month_str;
                    }

                    date.setText(year_str);
					// Seconds are dropped from the display; saveData appends ":00" when it sends.
					time.setText(currentTime[0] + ":" + currentTime[1]);

					// Bit 0 is Sunday and bits 1 to 6 run from Monday to Saturday, the same layout
					// saveData uses to build the mask.
					if ((currentDays & 0x01) == 0x01) sunday.setChecked(true); else sunday.setChecked(false);
					if ((currentDays & 0x02) == 0x02) monday.setChecked(true); else monday.setChecked(false);
					if ((currentDays & 0x04) == 0x04) tuesday.setChecked(true); else tuesday.setChecked(false);
					if ((currentDays & 0x08) == 0x08) wednesday.setChecked(true); else wednesday.setChecked(false);
					if ((currentDays & 0x10) == 0x10) thursday.setChecked(true); else thursday.setChecked(false);
					if ((currentDays & 0x20) == 0x20) friday.setChecked(true); else friday.setChecked(false);
					if ((currentDays & 0x40) == 0x40) saturday.setChecked(true); else saturday.setChecked(false);
				}
				catch(Exception e)
				{
				}
			// Lowered after filling, so that later user changes of the switch are sent.
			scrolling = false;
		}
		
		// ToggleButton flips its checked state before it calls the click listener, so saveData
		// already sees the new state of the day.
		View.OnClickListener daysHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData();
			}
		};
		
		monday.setOnClickListener(daysHandler);
		tuesday.setOnClickListener(daysHandler);
		wednesday.setOnClickListener(daysHandler);
		thursday.setOnClickListener(daysHandler);
		friday.setOnClickListener(daysHandler);
		saturday.setOnClickListener(daysHandler);
		sunday.setOnClickListener(daysHandler);
		// The setChecked above runs before this listener is attached, so the initial fill does
		// not trigger a send; nor do later updates from listviewUpdater, which raise scrolling.
		enabledDisabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!scrolling) saveData();
			}
		});

		View.OnClickListener timeEvents = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the device's stored time, not from the shown text; a part
				// that cannot be parsed starts at 0.
				String[] currentTime = device.getTime().split(":");
				int currentHour = 0;
				try {currentHour = Integer.parseInt(currentTime[0]);} catch (Exception ex) {}
				int currentMin = 0;
				try {currentMin = Integer.parseInt(currentTime[1]);} catch (Exception ex) {}

				// The final true argument gives a 24-hour picker.
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

 					public void onTimeSet(TimePicker view,
							int hourOfDay, int minute) {
						// The text must be set before saveData, because saveData reads the time
						// from this view.
						time.setText(df.format(hourOfDay)+":"+df.format(minute));
						saveData();
					}
				}, currentHour, currentMin,true).show();

			}
		};
		
		time.setOnClickListener(timeEvents);
		timepic.setOnClickListener(timeEvents);

		View.OnClickListener dateEvents = new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				// The picker is seeded from the device's stored date; a zero ("every") field is
				// replaced by today's value, because the picker needs a real date.
				String[] currentDate = device.getDate().split("/");
				int currentYear = 0; 
				try {currentYear = Integer.parseInt(currentDate[2]);} catch (Exception ex) {}
				int currentMon = 0; 
				try {currentMon = Integer.parseInt(currentDate[1]);} catch (Exception ex) {}
				int currentDay = 0; 
				try {currentDay = Integer.parseInt(currentDate[0]);} catch (Exception ex) {}
				
				Date curDate = new Date();
				
				if(currentYear == 0){
					currentYear = curDate.getYear()+1900;
				}
				else{
					currentYear += 2000;
				}
				
				if(currentMon == 0){
					// Date.getMonth is zero-based, hence the +1 here; the value is then lowered by
					// one again for the picker, which also counts months from zero.
					currentMon = curDate.getMonth()+1;
				}
				
				if(currentDay == 0){
					currentDay = curDate.getDate();
				}
									
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String toDate="";
						// Checked "all" toggles override the picked parts; for example, with
						// allmonths on, picking 7 March 2024 gives "2024.00.07".
						if (alldays.isChecked()) {
							toDate="00";
						} else {
							toDate=df.format(dayOfMonth);
						}
						
						if (allmonths.isChecked()) {
							toDate="00."+toDate;
						} else {
							
							toDate=df.format(monthOfYear+1)+"."+toDate;
						}
						
						if (allyears.isChecked()) {
							toDate="0000."+toDate;
						} else {
							toDate=df.format(year)+"."+toDate;
						}
								
						date.setText(toDate);
						saveData();
					}
				}, currentYear,currentMon-1,currentDay).show();

			}
		};
		
		date.setOnClickListener(dateEvents);
		datepic.setOnClickListener(dateEvents);
		
		alldays.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				// Works on the shown "year.month.day" text: checking the toggle writes "00" as the
				// day ("2024.05.12" becomes "2024.05.00"), and unchecking puts in today's day of
				// the month.
				String[] currentDate = date.getText().toString().split("\\.");
				Date date_tmp =new Date();
				
				int currentYear = Integer.parseInt(currentDate[0]);
				int currentMon = Integer.parseInt(currentDate[1]);
				Integer.parseInt(currentDate[2]);
				String toDate="";
				if (alldays.isChecked()) {
					toDate=df.format(currentYear)+"."+df.format(currentMon)+".00";
				} else {
					toDate=df.format(currentYear)+"."+df.format(currentMon)+"."+df.format(date_tmp.getDate());
				}
				date.setText(toDate);
				saveData();
			}
			
		});
		
		allmonths.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				String[] currentDate = date.getText().toString().split("\\.");
				Date date_tmp =new Date();		
				
				int currentYear = Integer.parseInt(currentDate[0]);
				Integer.parseInt(currentDate[1]);
				int currentDay = Integer.parseInt(currentDate[2]);
				String toDate="";
				if (allmonths.isChecked()) {
					toDate=df.format(currentYear)+".00."+df.format(currentDay);
				} else {
					// Unchecking "all months" fills in the current month, since the real month was
					// lost when "00" was written.
					toDate=df.format(currentYear)+"."+df.format(date_tmp.getMonth()+1)+"."+df.format(currentDay);
				}
				date.setText(toDate);
				saveData();
			}
			
		});
		
		allyears.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				String[] currentDate = date.getText().toString().split("\\.");
				Date date_tmp =new Date();
				
				Integer.parseInt(currentDate[0]);
				int currentMon = Integer.parseInt(currentDate[1]);
				int currentDay = Integer.parseInt(currentDate[2]);
				String toDate="";
				if (allyears.isChecked()) {
					toDate="0000."+df.format(currentMon)+"."+df.format(currentDay);
				} else {
					// Unchecking "all years" fills in the current four-digit year; Date.getYear
					// counts from 1900.
					toDate=df.format(date_tmp.getYear()+1900)+"."+df.format(currentMon)+"."+df.format(currentDay);
				}
				date.setText(toDate);
				saveData();
			}
			
		});
	}
	
	/**
	 * The device and the service may be null: onCreate checks the device before filling, and
	 * onStart and onStop check the service.
	 */
	public ChangeClock(Context context,DomintellDevice device, IServiceMethods service) {
		super(context);
		this.device = device;
		this.service = service;
	}
	
	private SwitchCompat enabledDisabled;
	private Context context;
	private DomintellDevice device;
	private IServiceMethods service = null;
	/**
	 * Created without a looper argument, so it posts to the thread that built the dialog;
	 * notification callbacks use it to move control updates onto that thread.
	 */
	final Handler dataHandler = new Handler();
	/**
	 * Repeats the fill from onCreate; here the switch listener is already attached, so scrolling
	 * must be raised to keep this refresh from calling saveData.
	 */
	final Runnable listviewUpdater = new Runnable() {

		@Override
		public void run() {
			if (device != null) {
				scrolling = true;
				enabledDisabled.setChecked((device.getDays() & 0x80)!=0x80);
				String currentTime[] = device.getTime().split(":");
				String currentDate[] = device.getDate().split("/");
				int currentDays = device.getDays();
				try
				{
					int day = Integer.parseInt(currentDate[0]);
					int month = Integer.parseInt(currentDate[1]);
					int year = Integer.parseInt(currentDate[2]);

					String day_str;
					String month_str;
					String year_str;

					// 00 means every day
                    if (day==0) {
                        alldays.setChecked(true);
                        day_str = df.format(00);
                    } else {
                        alldays.setChecked(false);
                        day_str = df.format(day);
                    }

					// 00 means every month
                    if (month==0) {
                        allmonths.setChecked(true);
                        month_str = df.format(00) + "." + day_str;
                    } else {
                        allmonths.setChecked(false);
                        month_str = df.format(month) + "." + day_str;
                    }

                    // 00 means every year
                    if (year==0) {
                        allyears.setChecked(true);
                        year_str = df.format(00) + "." + month_str;
                    } else {
                        allyears.setChecked(false);
                        year_str = df.format(year+2000) + "." + month_str;
                    }

                    date.setText(year_str);
					time.setText(currentTime[0] + ":" + currentTime[1]);
					

					if ((currentDays & 0x01) == 0x01) sunday.setChecked(true); else sunday.setChecked(false);
					if ((currentDays & 0x02) == 0x02) monday.setChecked(true); else monday.setChecked(false);
					if ((currentDays & 0x04) == 0x04) tuesday.setChecked(true); else tuesday.setChecked(false);
					if ((currentDays & 0x08) == 0x08) wednesday.setChecked(true); else wednesday.setChecked(false);
					if ((currentDays & 0x10) == 0x10) thursday.setChecked(true); else thursday.setChecked(false);
					if ((currentDays & 0x20) == 0x20) friday.setChecked(true); else friday.setChecked(false);
					if ((currentDays & 0x40) == 0x40) saturday.setChecked(true); else saturday.setChecked(false);
				}
				catch(Exception e)
				{
				}
				scrolling = false;
			}
		}
		
	};

	/**
	 * Only device changes are handled; the other two notifications are ignored.
	 */
	private IClientNotification notification = new IClientNotification.Stub() {
		
		@Override
		public void notifyEventWarning(int id, String data) throws RemoteException {}
		
		@Override
		public void notifyEvent(int id) throws RemoteException {}
		
		@Override
		public void notifyDeviceChanged(String data) throws RemoteException {
			// Fixed-position message: characters 0-2 give the type, 3-8 the address, 10-17 the
			// time, 19-20 the day mask in hex and 22-29 the date.
			String deviceType = data.substring(0, 3);
			String deviceAddr = data.substring(3, 9);
			// Pattern.matches needs the whole input to match, so this is an exact test for the
			// type "CLK".
			if(Pattern.matches("CLK", deviceType)
					 && (device.getDeviceAddr().equals(deviceAddr))){
				String current_time = data.substring(10, 18);
				String day_mask = data.substring(19, 21);
				String current_date = data.substring(22, 30);

				device.setTime(current_time);
				device.setDate(current_date);
				// The mask is read as hex, so "83" becomes 131, which is 0x80 (disabled) plus
				// Sunday and Monday.
				device.setDays(Integer.parseInt(day_mask, 16));
				// The device fields are written on the callback thread; only the view refresh is
				// posted.
				dataHandler.post(listviewUpdater);					
			}
		}
	};
	/**
	 * Registers the same binder that onStop removes, so updates arrive only while the dialog is
	 * started.
	 */
	protected void onStart() {
		super.onStart();
	      if ( service != null ) {
	    	  try {
	    		  service.addNotificationRequester(notification.asBinder()); 
	    	  } catch (RemoteException e) { Log.e("domRemote", e.getMessage(), e); }
	      }
	};
	/**
	 * Sends the full state every time, not just the changed control. For example, time "07:30",
	 * date "2024.05.12", switch on, Monday and Friday on gives mask 0x22 and the command
	 * type+address+"%K07:30:00 22 12/05/24\r\n".
	 */
	private void saveData() {	
	    String toTime = time.getText().toString();
	    toTime += ":00";
	    
	    // Reads the "year.month.day" text produced by onCreate, the picker or the all-toggles;
	    // index 2 is the day and index 0 the year.
	    String dateArray[] = date.getText().toString().split("\\.");
	    String toDate = "";
	    
	    if (alldays.isChecked()) {
	    	toDate += "00";
		} else {
			toDate += dateArray[2];
		}
	    
	    if (allmonths.isChecked()) {
	    	toDate += "/00";
		} else {
			toDate += "/"+dateArray[1];
		}	    
	    
	    if (allyears.isChecked()) {
	    	toDate += "/00";
		} else {			
			// Drops the first two digits of the year, so "2024" is sent as "24".
			toDate += "/"+dateArray[0].substring(2);
		}

	    
	    int days_mask = 0;
	    
	    // The switch off sets the 0x80 disable bit; the weekday bits are then added on top, and
	    // since each bit is distinct, adding works like OR.
	    if (enabledDisabled.isChecked()) days_mask = 0; else days_mask = 0x80;
	    // bit 0 is sunday
		if (sunday.isChecked()) days_mask += 0x01;
		if (monday.isChecked()) days_mask += 0x02;
		if (tuesday.isChecked()) days_mask += 0x04;
		if (wednesday.isChecked()) days_mask += 0x08;
		if (thursday.isChecked()) days_mask += 0x10;
		if (friday.isChecked()) days_mask += 0x20;
		if (saturday.isChecked()) days_mask += 0x40;


	    boolean result=false;
	    try {
	    	// A mask below 16 gets a leading zero, so Sunday alone is sent as "01"; the largest
	    	// possible mask, 0xFF, already has two digits.
	    	String toSend=device.getDeviceType()+device.getDeviceAddr()+"%K"+
	    			toTime+" "+(days_mask<16?"0"+Integer.toHexString(days_mask).toUpperCase() : Integer.toHexString(days_mask).toUpperCase())+" "+
	    	toDate+"\r\n";
	    	// A false return and a RemoteException both leave result false, so the user sees the
	    	// failure toast in either case.
	    	result = service.sendData(toSend);
	    } catch (RemoteException e) {
	    	Log.w("domRemote", e);
	    }
	    
	    if (!result) {
	    	ShowError();
	    }
	}
	
	/**
	 * Back closes the dialog; any changes have already been sent as they were made.
	 */
	public void onBackPressed() {
	  	dismiss();
	}
	
	public void ShowError() {
		Toast toast = Toast.makeText(context, 
				R.string.t_failedtosendcommand, Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * Pairs with onStart; after this the dialog gets no more device updates.
	 */
	protected void onStop() {
		super.onStop();
	    if (service != null) {
	    	try {
	    		service.removeNotificationRequester(notification.asBinder());
	    	} catch (RemoteException e) {Log.e("domRemote", e.getMessage(), e);}
	    }
	}
}

/*
 * Content provider that serves app widgets one row per device: id, PNG icon bytes, label and a
 * value text. query accepts only data/<widgetId> URIs under this authority and hands the parsed
 * widget id to loadNewData. That method lists the root devices, or the children of the device
 * whose id is stored in settings for that widget. onCreate stores the context and resources in
 * static fields that every static method reads, so it must run before they are used.
 * notifyDatabaseModification signals a change on the same per-widget URI so observers can query
 * again; insert, update, delete and getType do nothing.
 */
package hu.kz.domremote2.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.utils.SettingsProvider;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.regex.Pattern;

public class AppWidgetDeviceProvider extends ContentProvider {

	/**
	 * Declaration order matches the row indexes 0 to 3 that loadNewData fills.
	 */
	public enum DataProviderColumns{
		_id,
		picture,
		label,
		value
	}

	public static final String AUTHORITY = "hu.kz.domremote.appwidgets.provider";
	/**
	 * With ".provider" appended this equals AUTHORITY, so the matcher and CONTENT_URI share one
	 * authority.
	 */
	private final static String AUTHORITY_BASE = "hu.kz.domremote.appwidgets";

	private final static int URI_DATA = 0;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("data").build();
	private static final UriMatcher URI_MATCHER;

	/**
	 * Shared by every static method; stays null until onCreate runs.
	 */
	private static Context ctx = null;
	private static Resources res;
	
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The "*" matches exactly one segment after data, which query reads as the widget id.
		URI_MATCHER.addURI(AUTHORITY_BASE + ".provider", "data/*", URI_DATA);
	}

	/* Projections */
	public static final String[] PROJECTION_APPWIDGETS = new String[] {DataProviderColumns._id.toString(), DataProviderColumns.picture.toString(), DataProviderColumns.label.toString(), DataProviderColumns.value.toString() };

	@Override
	public boolean onCreate() {
		// Only the first instance created stores its context and resources.
		if(ctx == null)
		ctx = getContext();
		if(res == null)
		res = ctx.getResources();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriType = URI_MATCHER.match(uri);
		Cursor cursor = null;

		switch (uriType) {
		case URI_DATA:
			List<String> path = uri.getPathSegments();
			// A non-numeric last segment throws NumberFormatException.
			int widgetId = Integer.parseInt(path.get(path.size() - 1)); //appwidgetId is on the end

			cursor = loadNewData(this, projection, widgetId);
			break;

		default:
			// Any other URI is rejected instead of returning null.
			throw new IllegalStateException("Unrecognized URI:" + uri);
		}
		return cursor;
	}

	public static void notifyDatabaseModification(int appWidgetId) {
		Uri widgetUri = CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
		Log.d("domRemote", "notifyDatabaseModification -> UPDATE widgetUri : " + widgetUri);
		// Throws NullPointerException if onCreate has not yet set ctx.
		ctx.getContentResolver().notifyChange(widgetUri, null);
	}

	/**
	 * Create a new {@link DeviceCursor}
	 */
	public static DeviceCursor loadNewData(ContentProvider cp, String[] projection, int widgetId) {
		// Rows write indexes 0 to 3, so the projection needs at least four columns in
		// PROJECTION_APPWIDGETS order.
		DeviceCursor cursor = new DeviceCursor(projection);
		
		Log.d("domRemote", "... loading data");
		List<DomintellDevice> listData = null;
		// The per-widget key is "appwidget_rootdevice_" plus the id, for example
		// appwidget_rootdevice_42.
		String value =  SettingsProvider.getInstance(ctx).getData("appwidget_rootdevice_" + widgetId);
		// Devices are loaded lazily on the first request.
		if(Constants.rootDevices == null)
			Constants.loadDevices(ctx);
		if (value == null)
			listData = Constants.rootDevices; // root
		else {
			DomintellDevice device = Constants.deviceIdMap.get(value);
			if (device != null)
				listData = device.getChildDevices(); // child
			else{
				listData = Constants.rootDevices; // fallback to root
				}
		}
		
		// With no devices the cursor is returned with no rows.
		if(listData == null)
			return cursor; // no devices to show yet
		for (DomintellDevice item : listData) {
			Object[] row = new Object[projection.length];
			row[0] = item.getId();
			String dataType = item.getDeviceType();
			String originalType = dataType;
			row[2] = item.getLabel();
			row[3] = "";

			// Pattern.matches must match the whole string, so "SYS" matches but "SYS1" does not.
			if (Pattern.matches("SYS|VAR|PBL|BPL|BRL", originalType)) {
				/* dataType is VAR/SYS but simulate the other types */
				int displayType = item.getDeviceDisplayType();
				// Any other display type keeps the original type: VAR or SYS then reach the switch
				// branch, BPL and BRL the temperature branch, PBL the push branch.
				switch (displayType) {
				case 1:
					/* DIMMER */
					dataType = "DIMMER";
					break;
				case 2:
					/* PUSHBUTTON */
					dataType = "PUSH";
					break;
				case 3:
					/* TEMPERATURE */
					dataType = "TEMP";
					break;
				case 4:
					/* SWITCH */
					dataType = "SWITCH";
					break;
				case 5:
					/* DIGITAL INDICATOR */
					dataType = "INDICATOR";
					break;
				}
			}

			// CUSTOM devices use their glyph string, resolved by getImg(String).
			if (dataType.equals("CUSTOM")) {
				row[1] = getImg(item.getGlyph());

			} else if (Pattern.matches("DIM|D10|DIMMER|DMX|DAL", dataType)) {
				if (dataType.equals("DMX")) {
					row[1] = getImg(R.drawable.pic_dmx_tp);
				} else {
					// Buckets: 0 gives 0%, 1 to 19 gives 20%, and so on; for example 55 falls
					// under 60 and shows the 60% icon.
					if (item.getValue() == 0) {
						row[1] = getImg(R.drawable.ic_percent_0);
					} else if (item.getValue() < 20) {
						row[1] = getImg(R.drawable.ic_percent_20);
					} else if (item.getValue() < 40) {
						row[1] = getImg(R.drawable.ic_percent_40);
					} else if (item.getValue() < 60) {
						row[1] = getImg(R.drawable.ic_percent_60);
					} else if (item.getValue() < 80) {
						row[1] = getImg(R.drawable.ic_percent_80);
					} else if (item.getValue() <= 100){
						row[1] = getImg(R.drawable.ic_percent_100);

					}
				}

			} else if (Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", dataType)) {

				// A display type of 5 here comes from types that were not remapped, such as DMV; a
				// value of 0 shows green, anything else red.
				if (Pattern.matches("BU[0-9]", dataType)
						|| item.getDeviceDisplayType() == 5) {
					if (item.getValue() == 0) {
						row[1] = getImg(R.drawable.ic_led_green);
					} else {
						row[1] = getImg(R.drawable.ic_led_red);
					}
				} else {
					if (item.getValue() == 0) {
						row[1] = getImg(R.drawable.ic_switch_dn);
					} else {
						row[1] = getImg(R.drawable.ic_switch_up);
					}
				}

			} else if (Pattern.matches("AMP|SOUND", dataType)) {
				// Stays "0.00" if parsing fails; otherwise the float round trip turns 98 and 50
				// into "98.5".
				String freq = "0.00";
				try {
					freq = Float.toString(Float.parseFloat(item.getFreq()
							+ "."
							+ item.getMinfreq()));
				} catch (Exception e1) {
				}
				String stationName = Constants.stationNames
						.get(freq);
				// TUNE is compared ignoring case; without a station name the raw text is shown, so
				// 98 and 50 displays "98.50".
				if (item.getOutput() != null
						&& item.getOutput().equalsIgnoreCase("TUNE")) {
					if (stationName == null || "".equals(stationName)) {
						// The minor part is in tenths, e.g. 98 and 5 give "98.5", as the lookup key above.
						StringBuffer freqBuf = new StringBuffer()
								.append(item.getFreq())
								.append(".")
								.append(item.getMinfreq());
						row[3] = freqBuf.toString();
					} else {
						row[3] = stationName;
					}

				} else if (item.getOutput() != null
						&& !item.getOutput().equals("")) {
					// Any other non-empty output is shown in upper case between brackets, for
					// example "[ AUX ]".
					StringBuffer output = new StringBuffer()
					.append("[ ")
					.append(item.getOutput().toUpperCase())
					.append(" ]");
					row[3] = output.toString();
				} else {
					// A null or empty output shows the localized unknown label in brackets.
					StringBuffer sb = new StringBuffer()
					.append("[").append(res.getString(R.string.l_unknown))
					.append("]");
					row[3] = sb.toString();
				}

				row[1] = getImg(R.drawable.pic_amplifier_tp);

			} else if (Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP", dataType)) {
				row[1] = getImg( R.drawable.pic_temperature_tp);
				// Current temperature followed by the localized unit string.
				row[3] = "" + item.getCurrtemp() + ctx.getResources().getString(R.string.l_tempunit);

			} else if (Pattern.matches("FAN", dataType)) {
				if (item.getSpeed() == 0) {
					row[1] = getImg(R.drawable.ic_fan_off);

				} else {
					row[1] = getImg(R.drawable.ic_fan_on);

				}

			} else if (Pattern.matches("CLK", dataType)) {

				String clktext = null;
				// Bit 0x80 of the day mask clear shows the "on" label, set shows "off".
				if ((item.getDays() & 0x80) != 0x80) {
					if (item.getTime().lastIndexOf(":") > -1) {
						// Cuts at the last colon, so "07:30:00" shows as "07:30" on a second line.
						clktext = ctx.getResources().getString(R.string.l_on) + "\n" + item.getTime().substring(0, item.getTime().lastIndexOf(":"));
					} else {
						clktext = ctx.getResources().getString(R.string.l_on);
					}
				} else { 
					if (item.getTime().lastIndexOf(":") > -1) {
						clktext = ctx.getResources().getString(R.string.l_off) + "\n" + item.getTime().substring(0, item.getTime().lastIndexOf(":"));
					} else {
						clktext = ctx.getResources().getString(R.string.l_off);
					}
				}
				row[1] = getImg(R.drawable.pic_clock_tp);
				row[3] = clktext;

			} else if (Pattern.matches("SFE|I20|IS[0-9]|PBL|PUSH", dataType)) {
				row[1] = getImg(R.drawable.ic_pushbtn_off);

			} else if (Pattern.matches("CAM", dataType)) {
				row[1] = getImg(R.drawable.pic_webcam);

			} else if (Pattern.matches("TRV|TPV|V24|SHUTTER", dataType)) {
				//dn, stop, up
				switch (item.getValue()) {
				// Values other than -1, 0 and 1 leave the picture column null.
				case -1:
					row[1] = getImg(R.drawable.ic_switch_dn);
					break;
				case 0:
					row[1] = getImg(R.drawable.ic_switch_center);
					break;
				case 1:
					row[1] = getImg(R.drawable.ic_switch_up);
					break;
				}
			} else if (Pattern.matches("TPR", dataType)) {
				row[1] = getImg(R.drawable.pic_temperature);

			} else if (Pattern.matches("LED|DET|INDICATOR", dataType)) {
				if (item.getValue() == 0) {
					row[1] = getImg(R.drawable.ic_led_green);
				} else {
					row[1] = getImg(R.drawable.ic_led_red);
				}

			} else {
				// Types matching no branch get the no-picture icon.
				row[1] = getImg(R.drawable.nopic);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String s, String[] strings) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {

		return 0;
	}

	/**
	 * Treats the string as a glyph key first, otherwise as a file path, and returns PNG bytes.
	 */
	public static byte[] getImg(String path) {

		// Glyph keys map to drawable resource ids; this branch has no fallback, so a failure here
		// propagates to the caller.
		if (Constants.glyphMap.get(path) != null) {
			Drawable drw = ctx.getResources().getDrawable(
					Constants.glyphMap.get(path));
			Bitmap bm = ((BitmapDrawable) drw).getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] image = stream.toByteArray();
			return image;

		} else {		
			try {
				// Decoded file bitmaps are cached by path so later rows skip decoding.
				Bitmap b = Constants.bitmapCache.get(path); //get cached
				if(b == null){
					b = BitmapFactory.decodeFile(path);
					Constants.bitmapCache.put(path, b); //cache it
				}
				// An undecodable or missing file falls back to the no-picture icon.
				if(b == null){
					b = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.nopic)).getBitmap();
				}

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] image = stream.toByteArray();
				return image;

			} catch (Exception e) {
				// Any exception is logged and answered with the no-picture icon.
				Log.w("domRemote", e);
				Bitmap b = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.nopic)).getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] image = stream.toByteArray();
				return image;
			}
		}
	}
	
	/**
	 * Encodes a drawable resource as PNG; the quality argument does not affect PNG output.
	 */
	public static byte[] getImg(int resId) {
		Drawable drw = ctx.getResources().getDrawable(resId);
		Bitmap bm = ((BitmapDrawable) drw).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] image = stream.toByteArray();
		return image;
	}
}

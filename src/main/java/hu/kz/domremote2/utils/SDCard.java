/*
 * Reports external storage as one of three int codes, and returns the storage root with a trailing
 * separator so that file names can be appended directly.
 */
package hu.kz.domremote2.utils;

import android.os.Environment;

import java.io.File;

public class SDCard {
	public static final int SD_CARD_WRITABLE = 1;
	public static final int SD_CARD_READONLY = 2;
	public static final int SD_CARD_UNAVAILABLE = 3;
	
	public static int getSDCardState(){
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // Can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		}
		
		// A mounted state maps to writable and a read-only mount to read-only. Every other state,
		// such as removed or shared, maps to unavailable.
		if(mExternalStorageAvailable && !mExternalStorageWriteable)
			return SD_CARD_READONLY;
		else if (mExternalStorageWriteable)
			return SD_CARD_WRITABLE;
		else
			return SD_CARD_UNAVAILABLE;
	}
	
	public static String getSDCardPath(){
		File path = Environment.getExternalStorageDirectory();
		if(path!=null){
			String sPath = path.getPath();
			// For example, /sdcard becomes /sdcard/, while a path already ending in the separator
			// is left as it is.
			if(!sPath.endsWith(File.separator))
				sPath+=File.separator;
			return sPath;
		} else return "";
	}
}

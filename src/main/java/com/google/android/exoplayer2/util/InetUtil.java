/*
 * Decides whether the first dotted quad found anywhere in a string lies in the 10, 172.16 to
 * 172.31, 192.168 or 169.254 ranges.
 */
package com.google.android.exoplayer2.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InetUtil {
	
	private static final Pattern regexIpv4 = Pattern.compile("(?:\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})",Pattern.CASE_INSENSITIVE);
	

	public static boolean isPrivateIpAddress(String address) {
		Matcher matcher = regexIpv4.matcher(address);
		if (matcher.find()){
			String ipStr = matcher.group(0);
			String[] snumbers = ipStr.split("\\.");
			short[] numbers = new short[4];
			for (int i = 0; i < 4; i++){
				numbers[i] = Short.parseShort(snumbers[i]);
			}
			boolean isPrivate = false;
			if (numbers[0] == 10){
				isPrivate = true;
			}else if ((numbers[0] == 172) && ((numbers[1] >= 16) && (numbers[1] <= 31))){ 
				isPrivate = true;
			}else if ((numbers[0] == 192) && (numbers[1] == 168)){ 
				isPrivate = true;
			}else if ((numbers[0] == 169) && (numbers[1] == 254)){ 
				isPrivate = true;
			}
			return isPrivate;
		}else{
			return false;
		}
	}
}

/*
 * Produces the MD5 digest of a string as 32 lowercase hex characters, either from text held by an
 * instance or from a string passed to the static method. The text is converted with the platform
 * default charset, so non-ASCII input may hash differently on different platforms. Both forms
 * return an empty string if MD5 is unavailable or the input cannot be read, as with a null
 * argument to the static method.
 */
package hu.kz.domremote2.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private StringBuffer valueBeforMD5 = null;

	public MD5(final String valueBeforeMD5) {
		this.valueBeforMD5 = new StringBuffer(valueBeforeMD5);
	}

	public String encodeValue() {
		MessageDigest md = null;
		String valueAfterMD5 = "";
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			return valueAfterMD5;
		}
		try {
			final String valueBeforeMD5 = this.valueBeforMD5.toString();
			md.reset();
			md.update(valueBeforeMD5.getBytes());
		} catch (Exception e) {
			return valueAfterMD5;
		}

		// Get the crypted hash value
		final byte[] result = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			// Each byte is masked to 0..255 and padded to two digits, so 7 becomes "07".
			String thisDigitStr = Integer.toHexString(result[i] & 0xFF);
			if (thisDigitStr.length() == 1) {
				sb.append('0');
			}
			sb.append(thisDigitStr);
		}
		return sb.toString();
	}


	/**
	 * Encode a given string with MD5
	 */
	public static String encodeValue(String valueBeforeMD5) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			return "";
		}
		try {
			md.reset();
			md.update(valueBeforeMD5.getBytes());
		} catch (Exception e) {
			return "";
		}


		// Get the crypted hash value
		final byte[] result = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			String thisDigitStr = Integer.toHexString(result[i] & 0xFF);
			if (thisDigitStr.length() == 1) {
				sb.append('0');
			}
			sb.append(thisDigitStr);
		}
		return sb.toString();
	}

}

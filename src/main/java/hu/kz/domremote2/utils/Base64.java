package hu.kz.domremote2.utils;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding) for data written into XML attributes and JSON
 * strings: encoding never breaks lines, decoding skips whitespace such as the line breaks of older
 * wrapped exports or the spaces XML attribute normalisation leaves in their place.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Malformed input is reported as an IOException, which every caller already handles.
	 */
	public static byte[] decode(String s) throws IOException {
		if (s == null)
			throw new IOException("No Base64 data");
		try {
			// DEFAULT skips characters outside the alphabet, whitespace included.
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 data", e);
		}
	}
}

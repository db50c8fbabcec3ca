package hu.kz.domremote2.utils;

import java.util.Locale;

public class BaseConverterUtil {

	private BaseConverterUtil() {
	}

	/**
	 * The byte is read as unsigned (0..255), so the result is "0".."73": at most two characters,
	 * digits then upper-case letters, with no padding.
	 */
	public static String toBase36(byte value) {
		return Integer.toString(value & 0xFF, 36).toUpperCase(Locale.ROOT);
	}
}

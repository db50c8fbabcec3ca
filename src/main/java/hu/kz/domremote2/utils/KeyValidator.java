/*
 * Validates a key code of 24 characters after dashes are removed and letters upper-cased. The last
 * four characters must be a checksum of the first twenty, and a blacklisted prefix rejects the
 * key. A random sample of character pairs is then compared with bytes derived from the first six
 * characters. Because the sample is random, a key with some wrong pairs can pass one call and fail
 * another.
 */
package hu.kz.domremote2.utils;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class KeyValidator {
	public enum Status {
		KEY_GOOD,			// Keycode is valid (checksum is valid and is not blacklisted
		KEY_INVALID,		// Keycode is not valid (checksum not valid or invalid charters
		KEY_BLACKLISTED,	// Keycode is blacklisted
		KEY_PHONY			// Keycode can not be 'fully' validated because the parameters are not known
	}
	/**
	 * Each row holds shift, swapRange and add for one two-character group of the key.
	 */
	private static final byte params[][] =
	{
		// shift, swapRange, add
		{24, 4, 127}, {10, 0, 56}, {1, 2, 91}, {7, 1, 100}, {4, 5, 88},
		{31, 9, -45}, {49, 2, -67}, {17, 7, -3}, {27, 8, 126}
	};
	private static final Set<String> blacklist = new TreeSet<String>();
	static {
		blacklist.add("11111111");
	}

    private static byte PKV_GetKeyByte(long keyF, byte shift, byte swapRange, byte add) {
        // The shift is reduced modulo 18 and the swap range modulo 3; an even shift combines with
        // OR, an odd one with AND, and a negative add is sign-extended to a long first.
        int compShift = shift % 18;
        int shiftLen = swapRange % 3;
        long part1;
        long part2;
        if (compShift % 2 == 0) {
            part1 = ((keyF >> compShift) & 0xFF);
            part2 = ((keyF >> shiftLen) | add);
        } else {
            part1 = ((keyF >> compShift) & 0xFF);
            part2 = ((keyF >> shiftLen) & add);
        }
        return (byte) (part2 ^ part1);
    }

    private static String PKV_GetChecksum(String key){
        int sum1 = 86;
        int sum2 = 175;
        for (byte c : key.getBytes()) {
            // Sums wrap by subtracting 255. For "A" (65): sum2 = 240 and sum1 = 326 - 255 = 71, so
            // the result is 71*256+240 = 0x47F0, giving "47F0".
            sum2 += c; if (sum2 > 255) sum2-=255;
            sum1 += sum2; if (sum1 > 255) sum1-=255;
        }

        int sum = sum1*256+sum2;
        return intToHex(sum, 4).toUpperCase();
    }

    public static synchronized String getBytesAsHexString(byte[] bytes) {
        String hex = "";
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns negative bytes positive, and single digits get a leading
                // zero, so 10 becomes "0a".
                String s = Integer.toHexString(bytes[i] & 0xFF);
                if (s.length() == 1) {
                    s = "0" + s;
                }
                hex += s;
            }
        }
        return hex;
    }

	public static boolean PKV_CheckKeyChecksum(String key) {
		key = key.replaceAll("-", "");
		key = key.toUpperCase(Locale.UK);

		if (key.length() != 24) return false;

		// Characters 20 to 23 must equal the checksum of characters 0 to 19; the checksum is
		// upper-cased to match the upper-cased key.
		return key.substring(20).equals(PKV_GetChecksum(key.substring(0, 20)));
	}

	public static Status PKV_CheckKey(String key) {
		if (key == null || key.equals("")) return Status.KEY_INVALID;

		if (!PKV_CheckKeyChecksum(key)) {
			return Status.KEY_INVALID;
		}
		
		key = key.replaceAll("-", "");
		key = key.toUpperCase(Locale.UK);
		
		// blacklist
		for (String entry : blacklist) {
			if (key.startsWith(entry))
				return Status.KEY_BLACKLISTED;
		}
		
		long keyF;
		try {
			 // Six base-36 characters can reach 36^6 - 1 = 2,176,782,335, which is above
			 // Integer.MAX_VALUE, so the int cast below can wrap to a negative value. A character
			 // that is not a base-36 digit throws here and yields KEY_PHONY.
			 keyF = Long.valueOf(key.substring(0,6), 36);
		} catch (NumberFormatException e) {
			return Status.KEY_PHONY;
		} 
		// key bytes are computed from the value truncated to int
		int keyI = (int) keyF;

		// phonycheck
		int checks = (int) (Math.random() * 6 + 1);

		for (int i = 0; i < checks; i++) {
			int idx = (int) (Math.random() * 7);
			String keyChar = key.substring(6 + 2 * idx, 8+ 2 * idx);
			String keyFChar = BaseConverterUtil.toBase36(PKV_GetKeyByte(keyI, params[idx][0], params[idx][1], params[idx][2]));
			while (keyFChar.length() < 2) // pad with 0
				keyFChar = "0" + keyFChar;
			if (!keyChar.equals(keyFChar))
				return Status.KEY_PHONY;
		}
		return Status.KEY_GOOD;
	}

    protected static String intToHex(Number i, int pad) {
        return String.format("%0" + pad + "x",i);
    }
}

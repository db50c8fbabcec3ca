package hu.kz.domremote2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The licence key check refuses keys it cannot accept. No valid key is built here.
 */
public class KeyValidatorTest {

	@Test
	public void emptyKeyIsRefused() {
		assertEquals(KeyValidator.Status.KEY_INVALID, KeyValidator.PKV_CheckKey(""));
		assertEquals(KeyValidator.Status.KEY_INVALID, KeyValidator.PKV_CheckKey(null));
	}

	@Test
	public void keyWithWrongChecksumIsRefused() {
		// 24 characters once the dashes go; the checksum is never "0000", because its low byte
		// is at least 1.
		String key = "ABCDE-FGHIJ-KLMNO-PQRST-0000";
		assertFalse(KeyValidator.PKV_CheckKeyChecksum(key));
		assertEquals(KeyValidator.Status.KEY_INVALID, KeyValidator.PKV_CheckKey(key));
	}
}

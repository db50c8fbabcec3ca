/*
 * Stand-in for the native password library the app loads as "libdeth", not the real library.
 * The native code is not part of the project, so this Java class computes a login datagram of the
 * project's own choosing: "LOGINPSW@:" + lower-case hex of SHA-512 over the password's UTF-8 bytes.
 * The controller stand-in (stubs/hosts/hu/kz/domremote2/stubs/ControllerStub.java) accepts exactly
 * this datagram as a UDP password login.
 */
package hu.kz.domremote2.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class libdeth {

	/**
	 * Returns the whole UDP login datagram for the password, one char per byte (all below 0x80),
	 * with no line end. NetworkManager sends it as is.
	 */
	public static char[] deth_encryptpsw(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-512").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("LOGINPSW@:");
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString().toCharArray();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}

/*
 * Encrypts and decrypts strings with Triple DES in CBC mode, producing Base64 text, under a key
 * derived from the MD5 digest of a fixed passphrase. decrypt rebuilds exactly the key and
 * initialization vector that encrypt uses, so only text produced by encrypt can be restored. On
 * any exception both methods return their input unchanged, so a null input comes back as null.
 */
package hu.kz.domremote2.utils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncodingUtil {

	public static String encrypt(String text)
    {
        String encoded = text;
        try
        {
            //create 24 byte key from the MD5 digest of the passphrase
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] key = md.digest("ENCRYPTION_KEY_PLACEHOLDER".getBytes("utf-8"));
            key = Arrays.copyOf(key, 24);
            // Copies the first 8 digest bytes into positions 16 to 23, so the 24-byte key is laid
            // out as K1, K2, K1.
            for (int j = 0, k = 16; j < 8;) {
                  key[k++] = key[j++];
            }
            
            SecretKeySpec keySpec = new SecretKeySpec(key,"DESede");
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            //cipher is not thread safe
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            
            byte[] plainTextBytes = text.getBytes("utf-8");
            // PKCS5 padding always adds 1 to 8 bytes: a 5-byte input gives 8 cipher bytes, and an
            // 8-byte input gives 16.
            byte[] buf = cipher.doFinal(plainTextBytes);
            encoded = Base64.encodeBytes(buf);
            
        }
        catch (Exception ignored)
        {
        }
        return encoded;
    }

    public static String decrypt(String text)
    {
        String decoded = text;
        try
        {

            MessageDigest md = MessageDigest.getInstance("md5");

            byte[] digestOfPassword = md.digest("ENCRYPTION_KEY_PLACEHOLDER".getBytes("utf-8"));
            byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
            // The key layout must match encrypt exactly; any difference makes decryption fail, and
            // the input is then returned.
            for (int j = 0, k = 16; j < 8;) {
                keyBytes[k++] = keyBytes[j++];
            }

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DESede");
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte[] encData = Base64.decode(text);
            byte[] plainText = decipher.doFinal(encData);
            decoded = new String(plainText, "UTF-8");
        }
        catch (Exception ignored) {
        }
        return decoded;
    }	
}

/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode and carries the ciphertext as Base64
 * without line breaks. Both directions build the key from a string secret through buildAesKey.
 * Both return null after logging any exception, so callers must check for null rather than catch
 * errors. The Base64 helpers are public and also work on their own.
 */
package com.syvonix.lib.applet.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    private static final String TAG = "";
    /**
     * Plaintext and key bytes both use UTF-8, so the same key string gives the same key bytes when
     * encrypting and decrypting.
     */
    private static final Charset charset = StandardCharsets.UTF_8;

    /**
     * Undoes encryptAes: Base64-decodes the input, decrypts it, strips the padding and reads the
     * bytes as UTF-8. Malformed Base64, a wrong key or corrupt ciphertext all end in the catch and
     * yield null.
     */
    public static String decryptAes(String content, String secretKey) {
        try {
            byte[] encrypted = base64Decode(content);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, buildAesKey(secretKey));
            byte[] original = cipher.doFinal(encrypted);
            return new String(original, charset);
        } catch (Exception e) {
            logError(e);
        }
        return null;
    }

    public static String encryptAes(String content, String secretKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, buildAesKey(secretKey));
            // The ciphertext is the UTF-8 length rounded up to the next 16-byte block, with a
            // whole extra block when it is already aligned, and Base64 then grows it by about a
            // third. For example, 5 bytes become 16 bytes and then 24 characters.
            return base64Encode(cipher.doFinal(content.getBytes(charset)));
        } catch (Exception e) {
            logError(e);
        }
        return null;
    }

    /**
     * The key is the UTF-8 bytes of the padRight result taken as they are. AES accepts only 16, 24
     * or 32 bytes, so any other length makes Cipher.init throw, and both callers then return null.
     */
    public static SecretKeySpec buildAesKey(String secretKey) {
        String keyStr = padRight(secretKey, 32, "");
        byte[] enCodeFormat = keyStr.getBytes(charset);
        return new SecretKeySpec(enCodeFormat, "AES");
    }

    /**
     * Returns s unchanged when it already has n or more characters. Otherwise it appends c once
     * per missing character, so the final length also depends on how long c is.
     */
    private static String padRight(String s, int n, String c) {
        int len = s.length();
        if (len >= n) {
            return s;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(s);
        for (int i = 0; i < n - len; i++) {
            builder.append(c);
        }
        return builder.toString();
    }

    public static byte[] base64Decode(String content) {
        return Base64.decode(content, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Sends the exception both to standard error as a stack trace and to the Android log at error
     * level.
     */
    private static void logError(Exception e) {
        e.printStackTrace();
        Log.e(TAG, TAG + e);
    }

}

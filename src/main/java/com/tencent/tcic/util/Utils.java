/*
 * Decodes base64 text to a string with Android's Base64, using the URL-safe alphabet and no line
 * wrapping.
 */
package com.tencent.tcic.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Utils {
    /**
     * Decodes base64url text (a token segment, padding optional) as UTF-8.
     */
    public static String base64ToString(String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}

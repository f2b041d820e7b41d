/*
 * Computes a file's MD5 digest as hex text, streaming the file in 8 KB blocks.
 */
package com.tencent.tcic.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {
    /**
     * Upper-case hex MD5 of the file, or "" when it cannot be read.
     */
    public static String getFileMd5ToString(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Writes two digits per byte, so the 16-byte digest always gives 32 characters;
                // for example, byte 0x0A gives 0A.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

/*
 * Tells the device maker from the build's manufacturer and brand strings, ignoring case; in
 * isHuawei, a match on either one counts.
 */
package com.tencent.tcic.common.notch;

import android.os.Build;

public class RomUtils {
    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

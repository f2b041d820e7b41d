/*
 * Detects a notch from a system property read by reflection, where only the value 1 counts and any
 * failure means no notch. It sets window flags through a hidden Window method, and the call is
 * skipped wherever that method does not exist.
 */
package com.tencent.tcic.common.notch;

import android.content.Context;
import android.view.Window;

/**
 * MIUI's notch switches before Android P: the ro.miui.notch property and the window's extra flags.
 */
public class XiaomiNotchUtils {
    public static final int FLAG_NOTCH = 0x00000100 | 0x00000200 | 0x00000400;

    public static boolean hasNotch(Context context) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (Integer) properties.getMethod("getInt", String.class, int.class).invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        try {
            Window.class.getMethod("addExtraFlags", int.class).invoke(window, FLAG_NOTCH);
        } catch (Exception ignored) {
            // not MIUI
        }
    }
}

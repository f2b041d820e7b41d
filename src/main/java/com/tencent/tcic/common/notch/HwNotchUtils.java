/*
 * Asks the ROM whether the screen has a notch and lets a window draw into it. Both go through
 * reflection on ROM-only classes, so the code runs on any device and simply answers false or does
 * nothing where those classes are absent.
 */
package com.tencent.tcic.common.notch;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Huawei's notch API before Android P, reached by reflection; absent classes mean no notch.
 */
public class HwNotchUtils {
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    public static boolean hasNotch(Context context) {
        try {
            Class<?> util = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            return (Boolean) util.getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        try {
            WindowManager.LayoutParams params = window.getAttributes();
            Class<?> paramsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Object ex = paramsEx.getConstructor(WindowManager.LayoutParams.class).newInstance(params);
            paramsEx.getMethod("addHwFlags", int.class).invoke(ex, FLAG_NOTCH_SUPPORT);
            // The flag is added through a wrapper built around params. updateViewLayout then
            // re-applies params to the decor view.
            window.getWindowManager().updateViewLayout(window.getDecorView(), params);
        } catch (Exception ignored) {
            // not a Huawei ROM
        }
    }
}

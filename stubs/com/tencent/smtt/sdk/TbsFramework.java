/* Stand-in for the X5 engine's licence set-up: it keeps the key and confirms nothing. */
package com.tencent.smtt.sdk;

import android.content.Context;

public class TbsFramework {
    public static String licenceKey;

    public static void setUp(Context context, String key) {
        licenceKey = key;
    }
}

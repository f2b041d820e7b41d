// Stand-in for the Baijiayun utilities (not served): logs through android.util.Log.
package com.baijiayun.bjyutils.log;

import android.util.Log;

public class LPLogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

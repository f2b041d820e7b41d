// Stand-in for the Baijiayun live SDK (not served): keeps the environment the host chose; no
// live-room service behind it.
package com.baijiayun.livecore;

import android.app.Application;

public class LiveSDK {
    /** Prefix of the customer's private environment, set before init. */
    public static String customEnvironmentPrefix = "";
    private static Application application;

    public static void init(Application app) {
        application = app;
    }
}

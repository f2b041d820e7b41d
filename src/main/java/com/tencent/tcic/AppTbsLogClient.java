/*
 * Routes the TBS web engine's log output into the app's own Logger under one tag instead of the
 * base client. While useAppLogger is true, error, info and warning calls go to Logger with tag
 * "TbsLogger" plus the correlation string. When it is false they fall through to TbsLogClient, and
 * debug calls always use the base client.
 */
package com.tencent.tcic;

import android.content.Context;

import com.tencent.smtt.utils.TbsLogClient;
import com.tencent.tcic.common.log.Logger;

public class AppTbsLogClient extends TbsLogClient {

    public static final String TBS_LOG_TAG = "TbsLogger";
    /**
     * Static, so changing it switches routing for every instance at once.
     */
    public static boolean useAppLogger = true;

    public AppTbsLogClient(Context context) {
        super(context);
    }

    @Override
    public void d(String correlation, String content) {
        super.d(correlation, content);
    }

    @Override
    public void e(String correlation, String content) {
        if (useAppLogger) {
            Logger.e(TBS_LOG_TAG, correlation, content);
        } else {
            super.e(correlation, content);
        }
    }

    @Override
    public void i(String correlation, String content) {
        if (useAppLogger) {
            Logger.i(TBS_LOG_TAG, correlation, content);
        } else {
            super.i(correlation, content);
        }
    }

    @Override
    public void w(String correlation, String content) {
        if (useAppLogger) {
            Logger.w(TBS_LOG_TAG, correlation, content);
        } else {
            super.w(correlation, content);
        }
    }
}

// Stand-in for the Baijiayun player SDK (not served): a Bundle carrying one value under "value".
package com.baijiayun.videoplayer.event;

import android.os.Bundle;

public class BundlePool {
    public static Bundle obtain(boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("value", value);
        return bundle;
    }
}

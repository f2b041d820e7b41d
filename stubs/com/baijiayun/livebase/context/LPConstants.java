// Stand-in for the Baijiayun live SDK (livebase): constants the UI screens use.
package com.baijiayun.livebase.context;

public class LPConstants {
    public enum MediaNetworkQuality {
        EXCELLENT, GOOD, BAD, TERRIBLE, UNKNOWN
    }
}

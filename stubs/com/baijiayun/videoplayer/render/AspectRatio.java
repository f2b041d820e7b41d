// Stand-in for the Baijiayun player SDK (not served).
package com.baijiayun.videoplayer.render;

public enum AspectRatio {
    AspectRatio_FILL_PARENT, AspectRatio_FIT_PARENT
}

// Stand-in for the Baijiayun player UI (not served): the player screen's settings.
package com.baijiayun.videoplayer.ui.bean;

import java.io.Serializable;

public class VideoPlayerConfig implements Serializable {
    public boolean supportBackgroundAudio;
    public boolean supportLooping;
    public boolean supportBreakPointPlay = true;
    public boolean supportSeek = true;
    public boolean supportVideoRate = true;
    /** Null when the caller leaves the orientation open. */
    public Boolean isLandscape;
    public boolean enableToggleScreen = true;
    public String userName;
    public String userId;
}

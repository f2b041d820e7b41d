// Stand-in for the Baijiayun download SDK (not served).
package com.baijiayun.download.constant;

public enum DownloadType {
    VIDEO, PLAYBACK
}

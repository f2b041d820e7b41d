// Stand-in for the Baijiayun download SDK (not served): what a task downloads and where it lies.
package com.baijiayun.download;

import com.baijiayun.download.constant.VideoDefinition;

import java.io.File;
import java.io.Serializable;

public class DownloadModel implements Serializable {
    public long videoId;
    public long roomId;
    public long sessionId;
    public VideoDefinition definition = VideoDefinition.Standard;
    public int videoDuration;
    public String targetFolder;
    public String targetName;

    public File getFile() {
        return new File(targetFolder, targetName);
    }
}

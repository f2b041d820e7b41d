// Stand-in for the Baijiayun live SDK (livecore): the room's media link statistics; -1 means not measured.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.context.LPConstants;

public class LPNetworkStatsModel {
    public double upLossRate = -1;
    public double downLossRate = -1;
    public double upVideoBitrate = -1;
    public double upAudioBitrate = -1;
    public double downVideoBitrate = -1;
    public double downAudioBitrate = -1;
    public LPConstants.MediaNetworkQuality upLinkQuality = LPConstants.MediaNetworkQuality.UNKNOWN;
    public LPConstants.MediaNetworkQuality downLinkQuality = LPConstants.MediaNetworkQuality.UNKNOWN;
}

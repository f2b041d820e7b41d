// Stand-in for the Baijiayun player SDK (not served): the states the stand-in player reports.
package com.baijiayun.videoplayer.player;

public enum PlayerStatus {
    PREPARED, ERROR
}

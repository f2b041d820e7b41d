// Stand-in for the Baijiayun playback room (not served): plays a downloaded playback like
// VideoPlayActivity; an online playback gets the stand-in player's "no video service" error.
package com.baijiayun.videoplayer.ui.activity;

public class PBRoomActivity extends VideoPlayActivity {
}

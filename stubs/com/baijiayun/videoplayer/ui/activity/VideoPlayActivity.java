// Stand-in for the Baijiayun player UI (not served): a screen with the stand-in player, set up
// from its extras, reporting to CallbackManager's listener.
package com.baijiayun.videoplayer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baijiayun.download.DownloadModel;
import com.baijiayun.videoplayer.IBJYVideoPlayer;
import com.baijiayun.videoplayer.VideoPlayerFactory;
import com.baijiayun.videoplayer.ui.listener.CallbackManager;
import com.baijiayun.videoplayer.ui.widget.BJYVideoView;

public class VideoPlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        IBJYVideoPlayer player = new VideoPlayerFactory.Builder().setContext(this).build();
        CallbackManager.OuterPlayerListener listener = CallbackManager.getInstance().getOuterPlayerListener();
        if (listener != null) {
            player.addOnPlayerStatusChangeListener(listener::onPlayerStatusChanged);
            player.addOnPlayingTimeChangeListener(listener::onPlayTimeChanged);
            player.addOnPlayerErrorListener(listener::onPlayerError);
        }
        BJYVideoView videoView = new BJYVideoView(this);
        videoView.initPlayer(player, true, 0);
        setContentView(videoView);
        if (intent.getBooleanExtra("isOffline", false)) {
            player.setupLocalVideoWithDownloadModel((DownloadModel) intent.getSerializableExtra("videoDownloadModel"));
        } else {
            videoView.setupOnlineVideoWithId(intent.getLongExtra("videoId", 0), intent.getStringExtra("token"));
        }
    }
}

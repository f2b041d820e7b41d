// Stand-in for the Baijiayun player UI (not served): an empty view for the player; a tap on it is
// its screen-toggle control, sent as component event -80006 with the wanted orientation.
package com.baijiayun.videoplayer.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.baijiayun.videoplayer.IBJYVideoPlayer;
import com.baijiayun.videoplayer.event.BundlePool;
import com.baijiayun.videoplayer.render.AspectRatio;

public class BJYVideoView extends FrameLayout {
    private static final int EVENT_TOGGLE_SCREEN = -80006;

    public interface OnComponentEventListener {
        void onReceiveEvent(int eventCode, Bundle data);
    }

    private IBJYVideoPlayer player;
    private OnComponentEventListener componentEventListener;
    private AspectRatio aspectRatio = AspectRatio.AspectRatio_FIT_PARENT;
    private boolean landscape;

    public BJYVideoView(Context context) {
        super(context);
        setOnClickListener(v -> {
            landscape = !landscape;
            if (componentEventListener != null) {
                componentEventListener.onReceiveEvent(EVENT_TOGGLE_SCREEN, BundlePool.obtain(landscape));
            }
        });
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void initPlayer(IBJYVideoPlayer player, boolean withComponents, int renderType) {
        this.player = player;
    }

    /** Tells the view's components of an event; the stand-in keeps the screen orientation. */
    public void sendCustomEvent(int eventCode, Bundle data) {
        if (eventCode == EVENT_TOGGLE_SCREEN) {
            landscape = data.getBoolean("value");
        }
    }

    public void setComponentEventListener(OnComponentEventListener listener) {
        componentEventListener = listener;
    }

    public void setupOnlineVideoWithId(long videoId, String token) {
        player.setupOnlineVideoWithId(videoId, token);
    }

    public void onDestroy() {
        player = null;
        componentEventListener = null;
    }
}

// Stand-in for the Baijiayun player UI (not served): the listener its player screens report to.
package com.baijiayun.videoplayer.ui.listener;

import com.baijiayun.livebase.context.LPError;
import com.baijiayun.videoplayer.player.PlayerStatus;

public class CallbackManager {
    private static final CallbackManager INSTANCE = new CallbackManager();
    private OuterPlayerListener outerPlayerListener;

    public interface OuterPlayerListener {
        void onPlayerStatusChanged(PlayerStatus playerStatus);

        void onPlayTimeChanged(int current, int duration);

        void onPlayerError(LPError error);
    }

    public static CallbackManager getInstance() {
        return INSTANCE;
    }

    public OuterPlayerListener getOuterPlayerListener() {
        return outerPlayerListener;
    }

    public void setOuterPlayerListener(OuterPlayerListener listener) {
        outerPlayerListener = listener;
    }
}

// Stand-in for the Baijiayun player SDK (not served). No decoder or renderer: the player built
// here opens downloaded files only (reporting PREPARED and the playing time 0 of the video's
// duration) and answers an online video with an error, as there is no video service here.
package com.baijiayun.videoplayer;

import android.content.Context;

import com.baijiayun.download.DownloadModel;
import com.baijiayun.livebase.context.LPError;
import com.baijiayun.videoplayer.player.PlayerStatus;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerFactory {

    public static class Builder {
        private Context context;
        private String userId;
        private String userName;
        private boolean supportBackgroundAudio;
        private boolean supportLooping;
        private boolean supportBreakPointPlay;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setUserInfo(String userId, String userName) {
            this.userId = userId;
            this.userName = userName;
            return this;
        }

        public Builder setSupportBackgroundAudio(boolean support) {
            supportBackgroundAudio = support;
            return this;
        }

        public Builder setSupportLooping(boolean support) {
            supportLooping = support;
            return this;
        }

        public Builder setSupportBreakPointPlay(boolean support) {
            supportBreakPointPlay = support;
            return this;
        }

        /**
         * Every setting given to this builder (context, user info, background audio, looping,
         * break-point play) is dropped here and never reaches the player it returns, so none of
         * them changes playback in this stub, whereas the Baijiayun builder applies them to the
         * player it builds.
         */
        public IBJYVideoPlayer build() {
            return new Player();
        }
    }

    private static class Player implements IBJYVideoPlayer {
        private final List<OnPlayerStatusChangeListener> statusListeners = new ArrayList<>();
        private final List<OnPlayingTimeChangeListener> timeListeners = new ArrayList<>();
        private final List<OnPlayerErrorListener> errorListeners = new ArrayList<>();

        @Override
        public void addOnPlayerStatusChangeListener(OnPlayerStatusChangeListener listener) {
            statusListeners.add(listener);
        }

        @Override
        public void addOnPlayingTimeChangeListener(OnPlayingTimeChangeListener listener) {
            timeListeners.add(listener);
        }

        @Override
        public void addOnPlayerErrorListener(OnPlayerErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void setupOnlineVideoWithId(long videoId, String token) {
            fail(new LPError(-1, "no video service for video " + videoId));
        }

        @Override
        public void setupLocalVideoWithDownloadModel(DownloadModel model) {
            if (model == null || !model.getFile().isFile()) {
                fail(new LPError(-2, "no downloaded file"));
                return;
            }
            for (OnPlayerStatusChangeListener listener : statusListeners) {
                listener.onStatusChange(PlayerStatus.PREPARED);
            }
            for (OnPlayingTimeChangeListener listener : timeListeners) {
                listener.onPlayingTimeChange(0, model.videoDuration);
            }
        }

        private void fail(LPError error) {
            for (OnPlayerStatusChangeListener listener : statusListeners) {
                listener.onStatusChange(PlayerStatus.ERROR);
            }
            for (OnPlayerErrorListener listener : errorListeners) {
                listener.onError(error);
            }
        }
    }
}

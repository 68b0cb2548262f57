// Stand-in for the web YouTube player library's LegacyYouTubePlayerView. No web player runs here:
// initialize() hands the listener a player that is ready at once, and loading or cueing a video
// reports PLAYING or VIDEO_CUED to the listeners.
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;
import java.util.ArrayList;

public class LegacyYouTubePlayerView extends FrameLayout {
    public boolean isUsingCustomUi;
    private final ArrayList<YouTubePlayerListener> listeners = new ArrayList<>();
    private final YouTubePlayer youTubePlayer = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            // Only tells listeners PLAYING; nothing is played or buffered, unlike the library's
            // web player.
            dispatch(videoId, PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            dispatch(videoId, PlayerConstants.PlayerState.VIDEO_CUED);
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return listener != null && listeners.add(listener);
        }
    };
    private final PlayerUiController playerUiController = new PlayerUiController() {
        @Override
        public PlayerUiController showUi(Boolean show) {
            setVisibility(show ? View.VISIBLE : View.GONE);
            return this;
        }
    };

    public LegacyYouTubePlayerView(Context context) {
        super(context);
        addView(new View(context));
    }

    public YouTubePlayer getYouTubePlayer() {
        return youTubePlayer;
    }

    public PlayerUiController getPlayerUiController() {
        return playerUiController;
    }

    /**
     * Options and the network flag are ignored; onReady is posted to the main thread at once, not
     * after a web page loads.
     */
    public void initialize(YouTubePlayerListener listener, boolean handleNetworkEvents, IFramePlayerOptions playerOptions) {
        youTubePlayer.addListener(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onReady(youTubePlayer);
        });
    }

    public void enterFullScreen() {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dispatch(String videoId, PlayerConstants.PlayerState state) {
        for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
            l.onVideoId(youTubePlayer, videoId);
            l.onStateChange(youTubePlayer, state);
        }
    }
}

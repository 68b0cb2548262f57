// Stand-in for the web YouTube player library's YouTubePlayerView: a frame around the legacy
// player view, observing its host's lifecycle.
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.lifecycle.LifecycleObserver;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final LegacyYouTubePlayerView legacyTubePlayerView;
    /**
     * Never set here, so it stays false; the library's view reads it from the layout attributes,
     * where it defaults to true.
     */
    private boolean enableAutomaticInitialization;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        legacyTubePlayerView = new LegacyYouTubePlayerView(context);
        addView(legacyTubePlayerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public LegacyYouTubePlayerView getLegacyTubePlayerView() {
        return legacyTubePlayerView;
    }

    public boolean getEnableAutomaticInitialization() {
        return enableAutomaticInitialization;
    }

    public PlayerUiController getPlayerUiController() {
        return legacyTubePlayerView.getPlayerUiController();
    }

    public YouTubePlayer getYouTubePlayer() {
        return legacyTubePlayerView.getYouTubePlayer();
    }
}

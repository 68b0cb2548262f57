// Stand-in for the web YouTube player library's YouTubePlayer: loads or cues a video and tells
// its listeners.
package com.prilerex.androidyoutubeplayer.player;

import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void cueVideo(String videoId, float startSeconds);

    boolean addListener(YouTubePlayerListener listener);
}

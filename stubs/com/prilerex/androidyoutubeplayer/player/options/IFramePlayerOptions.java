// Stand-in for the web YouTube player library's IFramePlayerOptions: the player parameters as JSON.
package com.prilerex.androidyoutubeplayer.player.options;

import org.json.JSONObject;

public final class IFramePlayerOptions {
    private final JSONObject playerOptions;

    public IFramePlayerOptions(JSONObject playerOptions) {
        this.playerOptions = playerOptions;
    }

    @Override
    public String toString() {
        return playerOptions.toString();
    }
}

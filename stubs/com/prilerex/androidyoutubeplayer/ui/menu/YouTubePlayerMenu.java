// Stand-in for the web YouTube player library's YouTubePlayerMenu (the player's options menu).
package com.prilerex.androidyoutubeplayer.ui.menu;

public interface YouTubePlayerMenu {
}

// Stand-in for the web YouTube player library's PlayerUiController: shows or hides the player UI.
package com.prilerex.androidyoutubeplayer.ui;

public interface PlayerUiController {
    PlayerUiController showUi(Boolean show);
}

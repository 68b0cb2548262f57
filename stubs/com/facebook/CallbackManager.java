// Stand-in for the Facebook SDK's CallbackManager: the stand-in's login and dialogs answer their
// callbacks at once, so no activity result is ever waiting for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Handles nothing, unlike the SDK, which routes activity results to the registered
            // callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}

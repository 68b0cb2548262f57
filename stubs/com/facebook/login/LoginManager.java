// Stand-in for the Facebook SDK's LoginManager: a plain sign-in that answers at once. The first
// login makes the device's Facebook user; each login issues a new token for the app id that
// FacebookSdk holds (no app id: the login fails) and makes it the current one; logOut drops it.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private String userId;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Ignores the activity and the permissions and shows no login screen, and the callback fires
     * before this returns. The SDK instead opens a login UI and answers through
     * CallbackManager.onActivityResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String appId = FacebookSdk.getApplicationId();
        if (appId == null || appId.isEmpty()) {
            callback.onError(new FacebookException("A valid Facebook app id must be set."));
            return;
        }
        if (userId == null) {
            userId = String.valueOf(100_000_000_000_000L + (UUID.randomUUID().getMostSignificantBits() >>> 20));
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), appId, userId);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

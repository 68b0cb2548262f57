// Stand-in for the Facebook SDK's ShareDialog. No Facebook app is present here, so canShow is
// false for every content type; show() posts as the user of the current token (no token: an
// error) and answers the registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /**
     * Always false here, whereas the SDK reports whether it can show a dialog for that content
     * type.
     */
    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(Object content) {
        if (callback == null) return;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            callback.onError(new FacebookException("No signed-in user to post as."));
            return;
        }
        callback.onSuccess(new Sharer.Result());
    }
}

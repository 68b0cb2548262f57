// Stand-in for the Facebook SDK's GameRequestDialog: sends the request as the user of the current
// token (no token or no message: an error) to the content's recipients, or, when it names none,
// to the friends the Graph gives for that user (as if the user picked them all), and answers the
// registered callback with its recipients.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    /**
     * Ignores the activity and never shows a dialog, unlike the SDK.
     */
    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || content.getMessage() == null || content.getMessage().isEmpty()) {
            callback.onError(new FacebookException(token == null ? "No signed-in user to send as." : "A message is required."));
            return;
        }
        List<String> recipients = new ArrayList<>();
        if (content.getRecipients() != null) recipients.addAll(content.getRecipients());
        if (recipients.isEmpty()) {
            // This works only because this stub's GraphRequest calls back before executeAsync
            // returns. With an asynchronous request the list would still be empty at the next
            // check.
            GraphRequest.newGraphPathRequest(token, "me/friends", response -> {
                JSONArray friends = response.getJSONObject() == null ? new JSONArray() : response.getJSONObject().optJSONArray("data");
                for (int i = 0; friends != null && i < friends.length(); i++) recipients.add(friends.optJSONObject(i).optString("id"));
            }).executeAsync();
        }
        if (recipients.isEmpty()) {
            callback.onCancel();
            return;
        }
        callback.onSuccess(new Result(recipients));
    }

    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}

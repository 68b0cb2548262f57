/*
 * Runs every request through one of two paths. graph opens a session and then issues an
 * asynchronous Graph API call, while the dialog requests open a session and then show a share or
 * game-request dialog. openSession is the gate: it answers at once while accessToken is non-empty,
 * and otherwise starts a login whose result returns through callbackManager. The host activity
 * must pass its onActivityResult here, or no login or dialog callback ever fires. Public request
 * methods return 0 at once and answer their listener later; only isAuthorized and logout answer
 * before returning.
 */
package com.galvivo.social;

import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Facebook side of social and sign-in. It keeps one Facebook session: a login through the
 * Facebook SDK (app id from hive_config.xml's facebook entry, the read permissions set here) opens
 * it when a request needs it, and its access token serves the Graph requests (me, me/friends,
 * profile pictures, received requests) and the share and game-request dialogs. Every listener is
 * answered from the session and the SDK's answers.
 */
public class SocialFacebookImpl {

    private static final String TAG = "SocialFacebookImpl";

    private static SocialFacebookImpl instance;

    /**
     * Shared by the login and every dialog, and fed by onActivityResult.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * An empty value means there is no session. Only a successful login sets it, only disconnect
     * clears it, and isConnected tests nothing else.
     */
    private String accessToken = "";
    /**
     * Read from hive_config.xml at each login; it stays "" until the first login.
     */
    private String applicationId = "";
    /**
     * The read permissions for the next login; empty until setPermissions supplies a copy.
     */
    private List<String> permissions = new ArrayList<>();

    private interface SessionListener {
        void onSession(ResultAPI result);
    }

    /**
     * json is null whenever result is a failure.
     */
    private interface GraphListener {
        void onGraph(ResultAPI result, JSONObject json);
    }

    /**
     * A lazily made, synchronized singleton, so every caller shares the session state above.
     */
    public static synchronized SocialFacebookImpl getInstance() {
        if (instance == null) {
            instance = new SocialFacebookImpl();
        }
        return instance;
    }

    /**
     * Every login error, Graph error and dialog error is reported with this one code and the SDK's
     * message.
     */
    private ResultAPI fail(String message) {
        return new ResultAPI(ResultAPI.Code.SocialFacebookResponseFailGetProfile, message);
    }

    /**
     * Adds service, type and error_code to data in place, or to a new object when data is null,
     * plus error_msg only on failure. A failed invite request gives
     * {"service":"facebook","type":"social/received_invite","error_code":N,"error_msg":"..."}.
     */
    private String json(String type, ResultAPI result, JSONObject data) {
        JSONObject json = data == null ? new JSONObject() : data;
        try {
            json.put("service", "facebook");
            json.put("type", type);
            json.put("error_code", result.isSuccess() ? 0 : result.getErrorCode());
            if (!result.isSuccess()) json.put("error_msg", result.getErrorMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** Answers at once when the session is open, else after a login. */
    private void openSession(final SessionListener listener) {
        if (isConnected()) {
            listener.onSession(new ResultAPI());
            return;
        }
        // A missing facebook entry or @id gives an empty app id, which is still handed to the SDK.
        applicationId = ConfigurationImpl.INSTANCE.getProviderFromHiveConfig("facebook").optString("@id", "");
        FacebookSdk.setApplicationId(applicationId);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the token string is kept; graph reads the SDK's current AccessToken
                // instead.
                accessToken = loginResult.getAccessToken().getToken();
                listener.onSession(new ResultAPI());
            }

            @Override
            public void onCancel() {
                // A canceled login is reported with the cancel code, not with the code fail uses.
                listener.onSession(new ResultAPI(ResultAPI.Code.SocialFacebookCancelGetProfile, "Login is canceled."));
            }

            @Override
            public void onError(FacebookException error) {
                listener.onSession(fail(error.getMessage()));
            }
        });
        // The login dialog opens from the most recent activity, using the permissions set at this
        // moment.
        LoginManager.getInstance().logInWithReadPermissions(HiveActivity.INSTANCE.getRecentActivity(), permissions);
    }

    /**
     * Fails without sending a request when the session cannot open. Otherwise the listener gets
     * either the Graph error message or the response's JSON object.
     */
    private void graph(final String path, final GraphListener listener) {
        openSession(result -> {
            if (!result.isSuccess()) {
                listener.onGraph(result, null);
                return;
            }
            GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path, response -> {
                if (response.getError() != null) {
                    listener.onGraph(fail(response.getError().getErrorMessage()), null);
                } else {
                    listener.onGraph(new ResultAPI(), response.getJSONObject());
                }
            }).executeAsync();
        });
    }

    /**
     * id becomes uid, or "" when missing. name and email stay null when missing, and
     * profileImageUrl is set only when picture.data is present.
     */
    private static SocialFacebook.ProfileFacebook profile(JSONObject user) {
        SocialFacebook.ProfileFacebook profile = new SocialFacebook.ProfileFacebook();
        profile.uid = user.optString("id");
        profile.username = user.optString("name", null);
        profile.email = user.optString("email", null);
        JSONObject picture = user.optJSONObject("picture");
        if (picture != null && picture.optJSONObject("data") != null) {
            profile.profileImageUrl = picture.optJSONObject("data").optString("url", null);
        }
        return profile;
    }

    /** The game-request dialog; recipients null lets the user pick them. */
    private void gameRequest(final SocialFacebook.SocialFacebookMessage message, final List<String> recipients,
                             final FacebookCallback<GameRequestDialog.Result> callback) {
        // A session failure is turned into a FacebookException, so the caller's onError reports it
        // rather than onCancel, even for a canceled login.
        openSession(result -> {
            if (!result.isSuccess()) {
                callback.onError(new FacebookException(result.getErrorMessage()));
                return;
            }
            GameRequestDialog dialog = new GameRequestDialog(HiveActivity.INSTANCE.getRecentActivity());
            // The dialog's result comes back through callbackManager, just like the login's.
            dialog.registerCallback(callbackManager, callback);
            dialog.show(new GameRequestContent.Builder()
                    .setTitle(message.dialogTitle)
                    .setMessage(message.message)
                    .setData(message.data)
                    .setRecipients(recipients)
                    .build());
        });
    }

    /**
     * Forwards the activity result that ends a login or dialog; without it, no pending callback
     * completes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void setPermissions(List<String> permissions) {
        // Copied, so later changes to the caller's list don't change the next login.
        this.permissions = new ArrayList<>(permissions);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Depends only on the stored token string, not on whether the SDK still considers that token
     * valid.
     */
    public boolean isConnected() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public boolean isLogin() {
        return isConnected();
    }

    /**
     * Logs out of the SDK and clears the token; applicationId and permissions are kept.
     */
    public void disconnect() {
        LoggerImpl.INSTANCE.i(TAG, "disconnect");
        LoginManager.getInstance().logOut();
        accessToken = "";
    }

    public int getMyProfile(final SocialFacebook.ProfileListener listener) {
        // The list is empty on failure and holds one profile on success.
        graph("me", (result, me) -> {
            List<SocialFacebook.ProfileFacebook> profiles = new ArrayList<>();
            if (me != null) profiles.add(profile(me));
            listener.onProfile(result, profiles);
        });
        return 0;
    }

    public int getFriends(final SocialFacebook.ProfileListener listener) {
        // Friends come from the response's data array; a missing array gives an empty list.
        graph("me/friends", (result, friends) -> {
            List<SocialFacebook.ProfileFacebook> profiles = new ArrayList<>();
            JSONArray data = friends == null ? null : friends.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) profiles.add(profile(data.optJSONObject(i)));
            listener.onProfile(result, profiles);
        });
        return 0;
    }

    /**
     * Opens a session if needed, then shows the share dialog for contentUrl. Cancelling the share
     * uses the invitation-cancel code.
     */
    public int postFacebook(final String contentUrl, final SocialFacebook.PostFacebookListener listener) {
        openSession(result -> {
            if (!result.isSuccess()) {
                listener.onPostFacebook(result);
                return;
            }
            ShareDialog dialog = new ShareDialog(HiveActivity.INSTANCE.getRecentActivity());
            dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result posted) {
                    listener.onPostFacebook(new ResultAPI());
                }

                @Override
                public void onCancel() {
                    listener.onPostFacebook(new ResultAPI(ResultAPI.Code.SocialFacebookCancelShowInvitation, "Post is canceled."));
                }

                @Override
                public void onError(FacebookException error) {
                    listener.onPostFacebook(fail(error.getMessage()));
                }
            });
            dialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(contentUrl)).build());
        });
        return 0;
    }

    public void sendMessageFacebook(SocialFacebook.SocialFacebookMessage message, final SocialFacebook.SendMessageFacebookListener listener) {
        // The recipients array becomes a fixed-size list, and null leaves the choice of recipients
        // to the user.
        gameRequest(message, message.recipients == null ? null : Arrays.asList(message.recipients), new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result sent) {
                listener.onSendMessageFacebook(new ResultAPI());
            }

            @Override
            public void onCancel() {
                listener.onSendMessageFacebook(new ResultAPI(ResultAPI.Code.SocialFacebookCancelShowInvitation, "Message is canceled."));
            }

            @Override
            public void onError(FacebookException error) {
                listener.onSendMessageFacebook(fail(error.getMessage()));
            }
        });
    }

    public int showInvitationDialog(SocialFacebook.SocialFacebookMessage message, final SocialFacebook.ShowInvitationDialogListener listener) {
        gameRequest(message, null, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result sent) {
                // Success hands back the recipient ids the dialog reports.
                listener.onShowInvitationDialog(new ResultAPI(), sent.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                listener.onShowInvitationDialog(new ResultAPI(ResultAPI.Code.SocialFacebookCancelShowInvitation, "Invitation is canceled."), null);
            }

            @Override
            public void onError(FacebookException error) {
                listener.onShowInvitationDialog(fail(error.getMessage()), null);
            }
        });
        return 0;
    }

    /**
     * Answers synchronously from isConnected, without opening a session or touching the network.
     */
    public int isAuthorized(SocialFacebook.SocialRequestListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("service", "facebook");
            json.put("type", "social/is_authorized");
            json.put("error_code", 0);
            json.put("is_authorized", isConnected());
        } catch (Exception e) {
            e.printStackTrace();
        }
        listener.onComplete(new ResultAPI(), json.toString());
        return 0;
    }

    public int requestUserProfileImage(JSONObject jsonData, final SocialFacebook.SocialRequestListener listener) {
        // The Graph path is user_id followed by /picture, and the service, type and error fields
        // are added to its JSON response.
        graph(jsonData.optString("user_id") + "/picture",
                (result, picture) -> listener.onComplete(result, json("social/user_profile_image", result, picture)));
        return 0;
    }

    public int requestUserTokenWithResponseCallback(final SocialFacebook.SocialRequestListener listener) {
        // May start a login; token and appid are added only when the session opened.
        openSession(result -> {
            JSONObject token = new JSONObject();
            try {
                if (result.isSuccess()) token.put("token", accessToken).put("appid", applicationId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onComplete(result, json("social/request_user_token", result, token));
        });
        return 0;
    }

    public int requestReceivedInvite(JSONObject jsonData, final SocialFacebook.SocialRequestListener listener) {
        // Reads me/apprequests for the session user and returns the Graph response with the
        // service fields added.
        graph("me/apprequests", (result, invites) -> listener.onComplete(result, json("social/received_invite", result, invites)));
        return 0;
    }

    public int logout(SocialFacebook.SocialRequestListener listener) {
        // Clears the session, then answers success with fixed JSON that has no type field.
        disconnect();
        listener.onComplete(new ResultAPI(), "{\"service\":\"facebook\",\"error_code\":0}");
        return 0;
    }
}

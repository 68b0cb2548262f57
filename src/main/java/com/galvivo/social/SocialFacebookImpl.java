package com.galvivo.social;

import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.analytics.logger.LoggerImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Facebook side of social and sign-in. It keeps the Facebook session (access token, app id,
 * permissions). No Facebook app or SDK is on the device, so no session is ever opened here: every
 * request that needs one reports the failure to its listener at once, and the state queries say
 * "not connected".
 */
public class SocialFacebookImpl {

    private static final String TAG = "SocialFacebookImpl";

    private static SocialFacebookImpl instance;

    private String accessToken = "";
    private String applicationId = "";
    private List<String> permissions = new ArrayList<>();

    public static synchronized SocialFacebookImpl getInstance() {
        if (instance == null) {
            instance = new SocialFacebookImpl();
        }
        return instance;
    }

    private ResultAPI noSession() {
        return new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.SocialFacebookResponseFailGetProfile, "Facebook is not available.");
    }

    private String errorJson(ResultAPI result) {
        JSONObject json = new JSONObject();
        try {
            json.put("service", "facebook");
            json.put("error_code", result.getErrorCode());
            json.put("error_msg", result.getErrorMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isConnected() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public boolean isLogin() {
        return isConnected();
    }

    public void disconnect() {
        LoggerImpl.INSTANCE.i(TAG, "disconnect");
        accessToken = "";
    }

    public int getMyProfile(SocialFacebook.ProfileListener listener) {
        listener.onProfile(noSession(), null);
        return 0;
    }

    public int getFriends(SocialFacebook.ProfileListener listener) {
        listener.onProfile(noSession(), null);
        return 0;
    }

    public int postFacebook(String contentUrl, SocialFacebook.PostFacebookListener listener) {
        listener.onPostFacebook(noSession());
        return 0;
    }

    public void sendMessageFacebook(SocialFacebook.SocialFacebookMessage message, SocialFacebook.SendMessageFacebookListener listener) {
        listener.onSendMessageFacebook(noSession());
    }

    public int showInvitationDialog(SocialFacebook.SocialFacebookMessage message, SocialFacebook.ShowInvitationDialogListener listener) {
        listener.onShowInvitationDialog(noSession(), null);
        return 0;
    }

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

    public int requestUserProfileImage(JSONObject jsonData, SocialFacebook.SocialRequestListener listener) {
        ResultAPI result = noSession();
        listener.onComplete(result, errorJson(result));
        return 0;
    }

    public int requestUserTokenWithResponseCallback(SocialFacebook.SocialRequestListener listener) {
        ResultAPI result = noSession();
        listener.onComplete(result, errorJson(result));
        return 0;
    }

    public int requestReceivedInvite(JSONObject jsonData, SocialFacebook.SocialRequestListener listener) {
        ResultAPI result = noSession();
        listener.onComplete(result, errorJson(result));
        return 0;
    }

    public int logout(SocialFacebook.SocialRequestListener listener) {
        disconnect();
        listener.onComplete(new ResultAPI(), "{\"service\":\"facebook\",\"error_code\":0}");
        return 0;
    }
}

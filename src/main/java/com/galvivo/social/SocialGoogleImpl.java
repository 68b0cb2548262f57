package com.galvivo.social;

import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The Google side of social requests. It keeps whether a Google account is connected for social
 * use. No Google social service answers on this device, so it never connects: profile and friend
 * requests report the failure, connect reports a cancel, and the state queries say "not connected".
 */
public class SocialGoogleImpl {

    public interface SocialProfileGoogleListener {
        void onProfile(ResultAPI result, ArrayList<SocialGoogle.ProfileGoogle> profiles);
    }

    private static SocialGoogleImpl instance;

    private boolean connected = false;

    public static synchronized SocialGoogleImpl getInstance() {
        if (instance == null) {
            instance = new SocialGoogleImpl();
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    private String json(String type, int errorCode, String errorMsg, String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put("service", "googleplus");
            json.put("type", type);
            json.put("error_code", errorCode);
            if (errorMsg != null) json.put("error_msg", errorMsg);
            if (key != null) json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public int isAuthorized(SocialGoogle.SocialRequestListener listener) {
        listener.onComplete(new ResultAPI(), json("social/is_authorized", 0, null, "is_authorized", connected));
        return 0;
    }

    public int getMyProfile(SocialProfileGoogleListener listener) {
        listener.onProfile(new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.AuthV4GoogleNeedSignIn, "Google is not connected."), new ArrayList<SocialGoogle.ProfileGoogle>());
        return 0;
    }

    public int getFriends(SocialProfileGoogleListener listener) {
        return getMyProfile(listener);
    }

    public int requestSocialConnect(SocialGoogle.SocialRequestListener listener) {
        ResultAPI result = new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelConnect, "Google is not available.");
        listener.onComplete(result, json("social/connect", 2004, result.getErrorMessage(), null, null));
        return 0;
    }
}

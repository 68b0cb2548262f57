package com.galvivo.social;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The Google side of social requests, on Google Sign-In: connect signs a Google account in, the
 * profile comes from the signed-in account, connected means an account is signed in, and
 * disconnect signs it out. Google Sign-In knows no friends, so the friends list is empty.
 */
public class SocialGoogleImpl {

    public interface SocialProfileGoogleListener {
        void onProfile(ResultAPI result, ArrayList<SocialGoogle.ProfileGoogle> profiles);
    }

    private static SocialGoogleImpl instance;

    public static synchronized SocialGoogleImpl getInstance() {
        if (instance == null) {
            instance = new SocialGoogleImpl();
        }
        return instance;
    }

    private GoogleSignInClient client() {
        return GoogleSignIn.getClient(HiveActivity.INSTANCE.getRecentActivity(),
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestEmail().requestId().requestProfile().build());
    }

    private GoogleSignInAccount account() {
        return GoogleSignIn.getLastSignedInAccount(HiveActivity.INSTANCE.getRecentActivity());
    }

    private ResultAPI notConnected() {
        return new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.AuthV4GoogleNeedSignIn, "Google is not connected.");
    }

    public boolean isConnected() {
        return account() != null;
    }

    public void disconnect() {
        client().signOut();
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
        listener.onComplete(new ResultAPI(), json("social/is_authorized", 0, null, "is_authorized", isConnected()));
        return 0;
    }

    public int getMyProfile(SocialProfileGoogleListener listener) {
        GoogleSignInAccount account = account();
        ArrayList<SocialGoogle.ProfileGoogle> profiles = new ArrayList<>();
        if (account != null) {
            SocialGoogle.ProfileGoogle profile = new SocialGoogle.ProfileGoogle();
            profile.userId = account.getId();
            profile.email = account.getEmail();
            profile.displayName = account.getDisplayName();
            profile.profileImageUrl = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
            profiles.add(profile);
        }
        listener.onProfile(account != null ? new ResultAPI() : notConnected(), profiles);
        return 0;
    }

    public int getFriends(SocialProfileGoogleListener listener) {
        listener.onProfile(isConnected() ? new ResultAPI() : notConnected(), new ArrayList<SocialGoogle.ProfileGoogle>());
        return 0;
    }

    /** Signs in; the answer carries the account as /social/connect takes it (uid, email, screen_name, picture). */
    public int requestSocialConnect(final SocialGoogle.SocialRequestListener listener) {
        client().silentSignIn().addOnCompleteListener(task -> {
            GoogleSignInAccount account = task.isSuccessful() ? task.getResult() : null;
            if (account == null) {
                ResultAPI result = new ResultAPI(ResultAPI.Companion.getCANCELED(), ResultAPI.Code.SocialGoogleCancelConnect, "Google sign-in failed.");
                listener.onComplete(result, json("social/connect", 2004, result.getErrorMessage(), null, null));
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject(json("social/connect", 0, null, "uid", account.getId()))
                        .put("email", account.getEmail())
                        .put("screen_name", account.getDisplayName())
                        .put("picture", account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onComplete(new ResultAPI(), json.toString());
        });
        return 0;
    }
}

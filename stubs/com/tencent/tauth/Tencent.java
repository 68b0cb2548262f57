// Stand-in for the QQ SDK (com.tencent.tauth), called members only: a plain sign-in that answers
// at once with a stand-in open id and token for the app id.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        qqToken.openId = "qq-" + qqToken.appId;
        qqToken.accessToken = "qq-token-" + qqToken.appId;
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", qqToken.openId);
            response.put("access_token", qqToken.accessToken);
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.toString(), null));
        }
        return 0;
    }

    public void logout(Context context) {
        qqToken.openId = null;
        qqToken.accessToken = null;
    }

    /**
     * Never calls the listener in this stub; the QQ SDK passes the login result on to it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}

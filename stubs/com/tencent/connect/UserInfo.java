// Stand-in for the QQ SDK (com.tencent.connect), called members only: the signed-in user's
// profile, answered at once.
package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.QQToken;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * This stub ignores the token and sends no request, so every call gets the same fixed profile;
     * the QQ SDK asks its servers for the profile of the token's user.
     */
    public void getUserInfo(IUiListener listener) {
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("nickname", "Stand-in QQ");
            response.put("figureurl", "https://standin.invalid/qq/1.png");
            response.put("figureurl_qq_2", "https://standin.invalid/qq/2.png");
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.toString(), null));
        }
    }
}

// Stand-in for the VK SDK, called members only: a VK API call. j() runs it at once against the
// signed-in stand-in user: users.get answers the user's nickname and photo, friends.get an empty
// list, and without a token the call fails. g0 is its listener, j its parser, l0 its
// use-https flag.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class VKRequest {
    public enum VKProgressType {
        Download, Upload
    }

    public static abstract class b_2 {
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    private final String method;
    public m.j.a.h.h.b_2 j;
    public boolean l0;
    public VKRequest.b_2 g0;

    public VKRequest(String method, m.j.a.h.b_2 parameters, Class<?> modelClass) {
        this.method = method;
    }

    public void j() {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null) {
            g0.onError(new VKError(-101));
            return;
        }
        try {
            JSONObject json = new JSONObject();
            if ("users.get".equals(method)) {
                JSONObject user = new JSONObject();
                user.put("nickname", "Stand-in VK");
                user.put("photo_100", "https://standin.invalid/vk/" + token.userId + ".png");
                json.put("response", new JSONArray().put(user));
            } else {
                json.put("response", new JSONObject().put("count", 0).put("items", new JSONArray()));
            }
            g0.onComplete(new VKResponse(json));
        } catch (JSONException e) {
            g0.onError(new VKError(-103));
        }
    }
}

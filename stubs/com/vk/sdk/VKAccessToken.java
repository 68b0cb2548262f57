// Stand-in for the VK SDK, called members only: the signed-in user's token, kept in memory.
// b() tells whether it has expired; c(context, token) stores a token (null signs out).
package com.vk.sdk;

import android.content.Context;

public class VKAccessToken {
    private static VKAccessToken current;

    public final String accessToken;
    public final String userId;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    public boolean b() {
        return false;
    }

    public static void c(Context context, VKAccessToken token) {
        VKAccessToken old = current;
        current = token;
        m.j.a.e.notifyChanged(old, token);
    }
}

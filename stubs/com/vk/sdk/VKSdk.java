// Stand-in for the VK SDK, called members only: a plain sign-in. Waking the session signs the
// stand-in user of the app id in and answers LoggedIn; d() signs out. g holds the scope asked for.
package com.vk.sdk;

import android.content.Context;

import java.util.List;

import m.j.a.f;

public final class VKSdk {
    public enum LoginState {
        Unknown, Pending, LoggedIn, LoggedOut
    }

    public static List<String> g;
    private static int appId;

    private VKSdk() {
    }

    public static void initialize(Context context, int vkAppId, String apiVersion) {
        appId = vkAppId;
    }

    public static void wakeUpSession(Context context, f<LoginState> listener) {
        if (VKAccessToken.currentToken() == null) {
            VKAccessToken.c(context, new VKAccessToken("vk-token-" + appId, "vk-" + appId));
        }
        listener.onResult(LoginState.LoggedIn);
    }

    public static void d(Context context, Object unused) {
        VKAccessToken.c(context, null);
    }
}

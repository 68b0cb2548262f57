// Stand-in for the Facebook SDK's FacebookSdk class: the members the SDK calls, nothing more.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}

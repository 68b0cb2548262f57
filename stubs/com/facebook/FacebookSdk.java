// Stand-in for the Facebook SDK's FacebookSdk class: the members the SDK calls, nothing more.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Gives fixed text, not a version number as the SDK does.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    private static String applicationId;
    private static boolean autoLogAppEventsEnabled;
    private static boolean advertiserIDCollectionEnabled;

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }
}

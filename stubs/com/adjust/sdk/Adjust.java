// Stand-in for the Adjust SDK: keeps the session parameters and the tracked events in memory
// instead of reporting them to Adjust.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Adjust {
    public static final Map<String, String> sessionCallbackParameters = new HashMap<>();
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    private static AdjustConfig config;
    private static String pushToken;
    private static boolean resumed;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static void removeSessionCallbackParameter(String key) {
        sessionCallbackParameters.remove(key);
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config != null) {
            trackedEvents.add(event);
        }
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}

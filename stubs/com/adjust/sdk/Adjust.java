// Stand-in for the Adjust SDK: keeps the tracked events in memory instead of reporting them to
// Adjust.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void addSessionCallbackParameter(String key, String value) {
    }

    public static void removeSessionCallbackParameter(String key) {
    }

    public static void setPushToken(String token, Context context) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
        if (config != null) {
            trackedEvents.add(event);
        }
    }

    /**
     * Returns a fixed string in this stub, where the Adjust SDK returns its own version string.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }
}

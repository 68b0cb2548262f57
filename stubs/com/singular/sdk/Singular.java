// Stand-in for the Singular SDK: keeps the tracked events in memory instead of reporting them to
// Singular.
package com.singular.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Singular {
    public static final List<String> trackedEvents = new ArrayList<>();
    private static SingularConfig config;

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        return true;
    }

    public static boolean event(String name) {
        if (config == null || name == null || name.isEmpty()) return false;
        trackedEvents.add(name);
        return true;
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return event(name);
    }

    /**
     * Does nothing in this stub; the Singular SDK attaches this id to the user's later events.
     */
    public static void setCustomUserId(String id) {
    }

    public static void setFCMDeviceToken(String token) {
    }

    public static void trackingUnder13() {
    }
}

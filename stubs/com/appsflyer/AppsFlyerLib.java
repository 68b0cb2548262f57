// Stand-in for the AppsFlyer SDK: keeps the dev key and the logged events in memory instead of
// reporting them to AppsFlyer.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public final List<String> loggedEvents = new ArrayList<>();
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        return this;
    }

    /**
     * Does nothing here, whereas the SDK starts sending launch and session data to AppsFlyer.
     */
    public void start(Application application) {
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (devKey != null && eventName != null) {
            loggedEvents.add(eventName);
        }
    }

    public void updateServerUninstallToken(Context context, String token) {
    }

    public void setCustomerUserId(String id) {
    }

    public String getSdkVersion() {
        return "stand-in";
    }
}

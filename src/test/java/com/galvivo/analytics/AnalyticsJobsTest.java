/*
 * Checks that analytics events reach the tracking libraries and that logs reach the
 * SocialEndpoints log list after sign-in. Each test starts from emptied records and a signed-in
 * app. Tracker records are read right after sendEvent returns, so they must be filled
 * synchronously. Server logs arrive on another thread and are polled for with awaitLog.
 */
package com.galvivo.analytics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.singular.sdk.Singular;
import com.galvivo.Analytics;
import com.galvivo.social.SignedInApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import platformserver.SocialEndpoints;
import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    private AppStart app;

    @Before public void signIn() {
        // what earlier tests left in the stand-ins is not this test's
        synchronized (SocialEndpoints.receivedLogs) {
            SocialEndpoints.receivedLogs.clear();
        }
        Adjust.trackedEvents.clear();
        AppsFlyerLib.getInstance().loggedEvents.clear();
        Singular.trackedEvents.clear();
        app = SignedInApp.start();
    }

    @After public void stop() {
        SignedInApp.stop(app);
    }

    private static void awaitLog(Predicate<JSONObject> wanted) throws Exception {
        // Polls every 50 ms for up to 30 seconds, idling the main looper on each pass so posted
        // sending work runs.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (SocialEndpoints.receivedLogs) {
                for (JSONObject log : SocialEndpoints.receivedLogs) {
                    if (wanted.test(log)) return;
                }
            }
        }
        // The message lists every log received, to show what did arrive.
        fail("log not received: " + SocialEndpoints.receivedLogs);
    }

    @Test public void installEventReachesTheTrackerAndTheFirstOpenLogTheServer() throws Exception {
        Analytics.INSTANCE.sendEvent("Install");
        boolean tracked = false;
        // The install event must carry the token "install_token" on at least one recorded Adjust
        // event.
        for (AdjustEvent e : Adjust.trackedEvents) tracked |= "install_token".equals(e.eventToken);
        assertTrue("Adjust events: " + Adjust.trackedEvents, tracked);
        assertTrue("AppsFlyer events: " + AppsFlyerLib.getInstance().loggedEvents, AppsFlyerLib.getInstance().loggedEvents.contains("af_install"));
        assertTrue("Singular events: " + Singular.trackedEvents, Singular.trackedEvents.contains("install"));
        // The install event must also produce a server log of category hive_first_open whose
        // installType is install.
        awaitLog(log -> "hive_first_open".equals(log.optString("category")) && "install".equals(log.optString("installType")));
    }

    @Test public void analyticsLogReachesTheServer() throws Exception {
        // sendAnalyticsLog returns true when it accepts the log, and the log must then arrive with
        // its fields unchanged.
        assertTrue(Analytics.INSTANCE.sendAnalyticsLog(new JSONObject().put("category", "stage_clear").put("stage", 7)));
        awaitLog(log -> "stage_clear".equals(log.optString("category")) && log.optInt("stage") == 7);
    }
}

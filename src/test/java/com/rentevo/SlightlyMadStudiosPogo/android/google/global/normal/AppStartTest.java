/*
 * Robolectric tests of the app's full start through AppStart. One checks that the activity runs
 * under HydraApplication, is the static thisActivity and reaches RUNNING, and that a local HTTP
 * server answers on port 7712. The other destroys the activity and checks that the default
 * uncaught-exception handler is no longer the SDK's.
 */
package com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.base.helper.BaseNDKHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithOfflineServerThroughResume() throws Exception {
        AppStart app = AppStart.start();
        assertTrue(app.activity.getApplication() instanceof HydraApplication);
        assertSame(app.activity, HydraAndroidActivity.thisActivity);
        assertEquals(HydraAndroidActivity.AppStatus.RUNNING, HydraAndroidActivity.getAppStatus());
        // The engine's start set the helper up with the layout's edit field.
        assertNotNull(BaseNDKHelper.getInstance());

        // Any positive response code shows something is listening on 7712; the body is not
        // checked.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7712/").openConnection();
        assertTrue(c.getResponseCode() > 0);
        app.stop();
    }

    @Test
    public void destroyingTheActivityTakesTheSdksCrashHandlerOutAgain() {
        AppStart app = AppStart.start();
        // pause, stop and destroy run in the order Android uses when an activity goes away.
        app.controller.pause().stop().destroy();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The SDK's handler holds the activity it was installed for: it goes with that activity.
        assertFalse(String.valueOf(handler), handler != null && handler.getClass().getName().startsWith("com.galvivo.HiveSdkLifecycle"));
        app.stop();
    }
}

/*
 * Checks that parseXmlConfigurationFile reads the app's configuration, and that a server id set by
 * the app survives a second parse. The server id is changed on the shared Configuration instance,
 * so it is saved before each test and put back after.
 */
package com.galvivo.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvivo.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class CoreConfigurationTest {

    private AppStart app;
    /**
     * The server id found at start, restored in stop so that the "asia" set by the test does not
     * leak into other tests.
     */
    private String serverId;

    @Before public void start() {
        app = AppStart.start();
        serverId = Configuration.INSTANCE.getServerId();
    }

    @After public void stop() {
        Configuration.INSTANCE.setServerId(serverId);
        app.stop();
    }

    @Test public void hiveConfigIsReadAndWhatTheAppSetsOutlivesARead() {
        assertTrue(ConfigurationImpl.INSTANCE.parseXmlConfigurationFile());
        assertEquals(app.activity.getPackageName(), Configuration.INSTANCE.getAppId());
        assertEquals(com.prilerex.hivecore.Configuration.ZoneType.REAL, Configuration.INSTANCE.getZone());
        assertEquals("global", Configuration.INSTANCE.getServerId());
        assertEquals(10, Configuration.INSTANCE.getHttpConnectTimeout());
        // The Google provider entry read from the configuration must carry the @serverClientId
        // attribute.
        assertTrue(ConfigurationImpl.INSTANCE.getProviderFromHiveConfig("Google").has("@serverClientId"));

        Configuration.INSTANCE.setServerId("asia");
        assertTrue(ConfigurationImpl.INSTANCE.parseXmlConfigurationFile());
        assertEquals("asia", Configuration.INSTANCE.getServerId());
    }
}

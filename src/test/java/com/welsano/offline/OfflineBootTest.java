/*
 * One test starts the offline server the way the app does and talks to it through OfflineClient on
 * the default port. A heartbeat must answer OK and a profile init must report a new profile. The
 * server is stopped in finally, whether or not the checks pass.
 */
package com.welsano.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: Boot.start(context) serves the app's own assets on port 7712 (the event
 * clock export through android.system.Os does nothing here and must not stop it). */
@RunWith(RobolectricTestRunner.class)
public class OfflineBootTest {

    @Test public void bootStartsTheServerFromTheAppAssets() throws Exception {
        Boot.start(RuntimeEnvironment.getApplication());
        NynpServer server = NynpServer.start(null, null, 0); // the running one
        assertNotNull(server);
        try {
            OfflineClient c = new OfflineClient(server, NynpServer.DEFAULT_PORT);
            assertEquals("OK", c.call("NynpGlobal::HeartbeatRequest").val);
            assertEquals(Boolean.TRUE, c.call("NynpProfile::InitRequest").get("newProfile"));
        } finally {
            server.stop();
        }
    }
}

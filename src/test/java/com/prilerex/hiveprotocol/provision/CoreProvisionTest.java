/*
 * Robolectric tests of the provision integration request made through Protocol against the
 * PlatformServer from AppStart. integration() builds and runs the request; each test installs a
 * route first, to record what arrives or, in the second test, to tamper with the reply. The first
 * test checks that the request goes signed with the expected body and that its answer is read
 * back. The second checks that a signature not matching the body makes the response fail with an
 * empty did.
 */
package com.prilerex.hiveprotocol.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import app.hive.RequestKey;

import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.HiveCoreInitProvider;
import com.prilerex.hivecore.Result;
import com.prilerex.hiveprotocol.Protocol;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import platformserver.PlatformServer;
import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class CoreProvisionTest {

    private PlatformServer server;

    @Before public void start() throws Exception {
        HiveCoreInitProvider.Companion.setInitContext(RuntimeEnvironment.getApplication());
        server = AppStart.platform();
    }

    @After public void stop() {
        // The server is reset after each test, since each test installs its own route.
        server.reset();
    }

    private Integration integration() {
        Protocol<Integration> protocol = new Protocol<>(Integration::new);
        // With retries off, a refused reply ends the request after one attempt.
        protocol.setRetryEnabled(false);
        protocol.putParam(RequestKey.KEY_appid, "app.test");
        protocol.putParam(RequestKey.KEY_did, "");
        protocol.putParam(RequestKey.KEY_hive_country, "kr");
        return protocol.execute();
    }

    @Test public void integrationGoesSignedAndEncryptedAndItsAnswerIsReadBack() throws Exception {
        AtomicReference<JSONObject> seen = new AtomicReference<>();
        AtomicReference<PlatformServer.Envelope> envelope = new AtomicReference<>();
        server.route("/provision/integration", c -> {
            envelope.set(c.envelope);
            seen.set(c.json());
            // Returning null gives no reply of the route's own; the route only records the
            // envelope kind and the parsed body.
            return null;
        });

        Integration.IntegrationResponse response = integration().getResponse();

        assertEquals(PlatformServer.Envelope.SIGNED, envelope.get());
        assertEquals("app.test", seen.get().getString("appid"));
        // the request's registered keys are filled, a registered key with no value goes as null,
        // and a key it never named stays out
        assertEquals(Configuration.INSTANCE.getGameLanguage(), seen.get().getString("game_language"));
        assertEquals(Build.VERSION.SDK_INT, seen.get().getInt("os_api_level"));
        assertSame(JSONObject.NULL, seen.get().get("mdn"));
        assertFalse(seen.get().has("uid"));
        assertTrue(response.isSuccess());
        // The country sent as "kr" comes back upper-cased as "KR".
        assertEquals("KR", response.json.getJSONObject("data").getString("hive_country"));
        assertFalse(response.getDid().isEmpty());
    }

    @Test public void aReplyWhoseSignatureDoesNotMatchItsBodyIsRefused() {
        server.route("/provision/integration", c -> {
            PlatformServer.Reply reply = PlatformServer.Reply.signed(new JSONObject()
                    .put("result_code", 0).put("data", new JSONObject().put("did", "7")));
            String signature = reply.headers.get("SIGNATURE");
            // The first signature character is swapped between 0 and 1, so the header always
            // differs from the one signed over the body.
            reply.headers.put("SIGNATURE", (signature.charAt(0) == '0' ? "1" : "0") + signature.substring(1));
            return reply;
        });

        Integration.IntegrationResponse response = integration().getResponse();

        assertFalse(response.isSuccess());
        assertEquals(Result.ResultCode.DecryptionFailed, response.getResponse().getResult().getCode());
        // The did "7" in the tampered reply is not taken up, so the did stays empty.
        assertEquals("", response.getDid());
    }
}

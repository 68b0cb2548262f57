package lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Build;

import app.hive.RequestKey;

import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.HiveCoreInitProvider;
import com.prilerex.hiveprotocol.Protocol;
import com.prilerex.hiveprotocol.provision.Integration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class CoreRequestJsonTest {

    @Test public void buildingARequestFillsItsRegisteredKeysAndKeepsTheGivenOnes() throws Exception {
        HiveCoreInitProvider.Companion.setInitContext(RuntimeEnvironment.getApplication());
        // the service URLs are fixed when first built: build them on the stand-in's
        AppStart.platform();
        Protocol<Integration> protocol = new Protocol<>(Integration::new);
        protocol.putParam(RequestKey.KEY_did, "42");
        protocol.putParam(RequestKey.KEY_os, "X");

        byte[] body = protocol.getRequest().buildRequest().getBody();
        JSONObject sent = protocol.getRequest().getJsonData();

        assertEquals("42", sent.getString("did"));
        assertEquals("X", sent.getString("os"));
        assertEquals(Configuration.INSTANCE.getHiveCountry(), sent.getString("hive_country"));
        assertEquals(Configuration.INSTANCE.getGameLanguage(), sent.getString("game_language"));
        assertEquals(Build.VERSION.SDK_INT, sent.getInt("os_api_level"));
        // registered, with no value of the device's own: sent as null
        assertSame(JSONObject.NULL, sent.get("mdn"));
        // a key the request never named stays out
        assertFalse(sent.has("uid"));
        // and the body on the wire is the encrypted envelope, not the JSON
        assertFalse(new String(body, StandardCharsets.UTF_8).contains("\"did\""));
    }
}

/*
 * Prepares each IAPV4 test as a new device. start launches the app, overwrites the stored player
 * keys with empty strings, runs AuthV4.setup and signs in as GUEST, failing at once if either step
 * fails. stop clears the player held in AuthV4Impl and then stops the app, so start must precede
 * every IAPV4 call and stop follow the test.
 */
package com.galvivo.iapv4;

import static testsupport.AppStart.await;
import static org.junit.Assert.assertTrue;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.authv4.AuthV4Impl;
import com.galvivo.authv4.AuthV4Keys;
import com.galvivo.base.Property;

import java.util.concurrent.atomic.AtomicReference;

import testsupport.AppStart;

/** The app's start as the purchase jobs need it: initialized and signed in as a guest. */
public final class IapApp {

    private IapApp() {
    }

    public static AppStart start() {
        AppStart app = AppStart.start();
        // The SDK keeps its player in statics and the property file: start each test as a new device.
        for (String key : new String[]{AuthV4Keys.DID, AuthV4Keys.PLAYER_INFO_SERIALIZE, AuthV4Keys.HIVE_SESSION,
                AuthV4Keys.HIVE_MEMBER_SESSION}) {
            // Every key gets an empty string instead of being left as the last test wrote it.
            Property.Companion.getINSTANCE().setValue(key, "", Property.PropertySaveOption.SaveEmptyString);
        }
        AtomicReference<ResultAPI> setup = new AtomicReference<>();
        // setup runs only after the wipe, so it reads the emptied keys rather than an earlier
        // test's player.
        AuthV4.INSTANCE.setup((result, isAutoSignIn, did, providers) -> setup.set(result));
        assertTrue("AuthV4.setup: " + await(setup), setup.get().isSuccess());
        AtomicReference<ResultAPI> signIn = new AtomicReference<>();
        // The guest sign-in waits for setup's success, since signing in before setup has finished
        // is not what the tests expect.
        AuthV4.INSTANCE.signIn(AuthV4.ProviderType.GUEST, (result, playerInfo) -> signIn.set(result));
        assertTrue("AuthV4.signIn: " + await(signIn), signIn.get().isSuccess());
        return app;
    }

    /** Signs the player out of the statics and stops the app. */
    public static void stop(AppStart app) {
        // Clearing the player before stopping keeps the next test's setup from seeing this test's
        // signed-in player.
        AuthV4Impl.INSTANCE.setPlayerInfo(null);
        app.stop();
    }
}

/*
 * Shared setup for tests that need a signed-in SDK. start brings the app up, wipes the stored auth
 * values and the in-memory Auth flags, then initializes Auth and logs in as a guest, asserting
 * each step. stop undoes the sign-in before stopping the app, so the two are paired in @Before and
 * @After.
 */
package com.galvivo.social;

import static org.junit.Assert.assertTrue;
import static testsupport.AppStart.await;

import com.galvivo.Auth;
import com.galvivo.ResultAPI;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.authv4.AuthV4Impl;
import com.galvivo.base.Property;

import java.util.concurrent.atomic.AtomicReference;

import testsupport.AppStart;

/**
 * The app's start as the social, push and analytics jobs need it: the SDK initialized (social
 * answers only an initialized Auth) and signed in as a guest.
 */
public final class SignedInApp {

    private SignedInApp() {
    }

    public static AppStart start() {
        AppStart app = AppStart.start();
        // The SDK's state lives in statics that outlive one test: start each one as a new device.
        for (String key : new String[]{AuthKeys.DID, AuthKeys.GUEST_VID, AuthKeys.GUEST_VID_TYPE, AuthKeys.GUEST_SESSION_KEY,
                AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY, AuthKeys.IS_AUTHORIZED}) {
            // SaveEmptyString makes each key hold an empty string, so a device ID or session from
            // an earlier test is not picked up again.
            Property.Companion.getINSTANCE().setValue(key, "", Property.PropertySaveOption.SaveEmptyString);
        }
        // The in-memory flags are cleared as well; an account still set or a login left in
        // progress would otherwise carry over.
        AuthImpl.INSTANCE.setCurrentAccount(null);
        AuthImpl.INSTANCE.setInitialize(false);
        AuthImpl.INSTANCE.setLoginInProgress(false);
        // an AuthV4 setup of an earlier test keeps Auth from initializing
        AuthV4Impl.INSTANCE.setSetup(false);
        AtomicReference<ResultAPI> init = new AtomicReference<>();
        // initialize must succeed before the guest login, and each assertion message carries the
        // awaited result so a failure shows why.
        Auth.INSTANCE.initialize((result, initResult) -> init.set(result));
        assertTrue("Auth.initialize: " + await(init), init.get().isSuccess());
        AtomicReference<ResultAPI> login = new AtomicReference<>();
        Auth.INSTANCE.login(Auth.LoginType.GUEST, (result, loginType, current, used) -> login.set(result));
        assertTrue("Auth.login: " + await(login), login.get().isSuccess());
        return app;
    }

    /** Leaves Auth signed out and not initialized for the other areas' tests, and stops the app. */
    public static void stop(AppStart app) {
        AuthImpl.INSTANCE.setCurrentAccount(null);
        AuthImpl.INSTANCE.setInitialize(false);
        app.stop();
    }
}

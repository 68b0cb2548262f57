package com.galvivo.iapv4;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;

import java.util.concurrent.atomic.AtomicReference;

import testsupport.AppStart;

/** The app's start as the purchase jobs need it: initialized and signed in as a guest. */
public final class IapApp {

    private IapApp() {
    }

    public static AppStart start() {
        AppStart app = AppStart.start();
        AtomicReference<ResultAPI> init = new AtomicReference<>();
        Auth.INSTANCE.initialize((result, initResult) -> init.set(result));
        assertTrue("Auth.initialize: " + await(init), init.get().isSuccess());
        AtomicReference<ResultAPI> setup = new AtomicReference<>();
        AuthV4.INSTANCE.setup((result, isAutoSignIn, did, providers) -> setup.set(result));
        assertTrue("AuthV4.setup: " + await(setup), setup.get().isSuccess());
        AtomicReference<ResultAPI> signIn = new AtomicReference<>();
        AuthV4.INSTANCE.signIn(AuthV4.ProviderType.GUEST, (result, playerInfo) -> signIn.set(result));
        assertTrue("AuthV4.signIn: " + await(signIn), signIn.get().isSuccess());
        return app;
    }

    /** Runs the main looper until the callback has set ref (stores and requests answer on other threads). */
    public static <T> T await(AtomicReference<T> ref) {
        long end = System.currentTimeMillis() + 20_000;
        while (ref.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no callback within 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return ref.get();
    }
}

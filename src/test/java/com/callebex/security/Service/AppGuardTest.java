/*
 * Checks that AppGuardServiceCaller.callService binds AppGuardService and passes along its second
 * argument. Robolectric is told to answer a bind for that component with the created service's
 * binder. After the main looper runs, ShadowAppGuard.lastAction must hold 42 and the service must
 * have been started.
 */
package com.callebex.security.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.ShadowAppGuard;
import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class AppGuardTest {
    @Test
    public void callServiceBindsTheServiceAndHandsItTheValue() {
        AppStart app = AppStart.start();
        Application application = app.activity.getApplication();
        AppGuardService service = Robolectric.buildService(AppGuardService.class).create().get();
        // Without this mapping, the shadow application has no binder to hand back, so the call
        // never reaches the service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AppGuardService.class), service.onBind(new Intent()));

        AppGuardServiceCaller.callService(7, 42);
        // The bind and the hand-over are run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(42, ShadowAppGuard.lastAction);
        assertEquals(AppGuardService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        app.stop();
    }
}

/*
 * Returns the application context of BaseNDKHelper.mActivityContext, which must already be set;
 * otherwise the call throws a NullPointerException.
 */
package com.callebex.security.Proxy;

import android.content.Context;

import com.base.helper.BaseNDKHelper;

/**
 * The context the app guard binds its service with: the application of the activity the engine
 * set up BaseNDKHelper with.
 */
public class JNISoxProxy {
    public static Context getApplicationContext() {
        return BaseNDKHelper.mActivityContext.getApplicationContext();
    }
}

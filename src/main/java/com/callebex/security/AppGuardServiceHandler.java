/*
 * Forwards only each message's what, together with the service, to AppGuardService.invokeNative;
 * arg1, arg2 and obj are ignored.
 */
package com.callebex.security;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.callebex.security.Service.AppGuardService;

/**
 * Receives the messages sent to AppGuardService's Messenger and hands each one's action to the
 * service's native part.
 */
public class AppGuardServiceHandler extends Handler {
    private final AppGuardService service;

    public AppGuardServiceHandler(AppGuardService aService) {
        // Bound to the main looper, so handleMessage runs on the main thread whichever thread
        // built the handler.
        super(Looper.getMainLooper());
        service = aService;
    }

    @Override
    public void handleMessage(Message aMessage) {
        AppGuardService.invokeNative(service, aMessage.what);
    }
}

/*
 * Static, process-wide state for reaching AppGuardService: a pending value, the service and client
 * Messengers, and one shared ServiceConnection. callService records the value and binds the
 * service through the application context that JNISoxProxy returns. The accessors read and set the
 * messengers and the connection. dispatch forwards three integers to a native method.
 */
package com.callebex.security.Service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Messenger;

import com.callebex.security.AppGuardServiceConnection;
import com.callebex.security.Proxy.JNISoxProxy;

public class AppGuardServiceCaller {
    private static int pendingValue = 0;
    private static Messenger serviceMessenger;
    private static Messenger clientMessenger;
    private static ServiceConnection serviceConnection = new AppGuardServiceConnection();

    public static void callService(int xorKey, int largeObservationValue)
    {
        // The value is stored before binding because the bind completes later, through the shared
        // connection.
        pendingValue = largeObservationValue;
        Intent intent = new Intent(JNISoxProxy.getApplicationContext(), AppGuardService.class);
        // BIND_AUTO_CREATE creates the service if it isn't running. Every call binds with the same
        // connection object.
        JNISoxProxy.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static int getPendingValue()
    {
        return pendingValue;
    }

    public static ServiceConnection getServiceConnection()
    {
        return serviceConnection;
    }

    public static Messenger getClientMessenger()
    {
        return clientMessenger;
    }

    public static Messenger setClientMessenger(Messenger aClientMessenger)
    {
        clientMessenger = aClientMessenger;
        return clientMessenger;
    }

    public static void dispatch(int aWhat, int aProcess, int aMessenger) {
        IiiIiIiiIi(aWhat, aProcess, aMessenger);
    }

    public static Messenger getServiceMessenger() {
        return serviceMessenger;
    }

    public static Messenger setServiceMessenger(Messenger aServiceMessenger) {
        serviceMessenger = aServiceMessenger;
        return serviceMessenger;
    }

    private static native void IiiIiIiiIi(int aWhat, int aArgs, int aXorKey);
}

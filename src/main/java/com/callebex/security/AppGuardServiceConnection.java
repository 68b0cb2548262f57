/*
 * Stores the bound service's Messenger in AppGuardServiceCaller and sends it the pending value as
 * the what of a single Message; a disconnection clears the stored Messenger.
 */
package com.callebex.security;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.callebex.security.Service.AppGuardServiceCaller;

/**
 * Once AppGuardService is bound, keeps its Messenger and sends it the value callService stored.
 */
public class AppGuardServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName aName, IBinder aService) {
        Messenger messenger = AppGuardServiceCaller.setServiceMessenger(new Messenger(aService));
        try {
            // Message.obtain with a null handler carries only what; arg1, arg2 and obj stay unset.
            messenger.send(Message.obtain(null, AppGuardServiceCaller.getPendingValue()));
        } catch (RemoteException e) {
            // A RemoteException, for example when the service process has died, is only logged,
            // and the value is not sent again.
            Log.w("AppGuard", "send failed: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName aName) {
        AppGuardServiceCaller.setServiceMessenger(null);
    }
}

/*
 * An Android bound service whose binder is a Messenger over an AppGuardServiceHandler built with
 * this service, so clients reach it by Message. A started request isn't restarted after its
 * process is killed. A static entry point runs an integer action through a native method on a
 * given instance and returns its result.
 */
package com.callebex.security.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import androidx.annotation.Nullable;

import com.callebex.security.AppGuardServiceHandler;

public class AppGuardService extends Service {
    private static final int serviceFlag = 1;

    private Handler messageHandler = new AppGuardServiceHandler(this);
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        super.onStartCommand(aIntent, aFlags, aStartId);
        return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent aIntent) {
        return super.onUnbind(aIntent);
    }
    @Nullable
    @Override
    public IBinder onBind(Intent aIntent) {
        // Each bind wraps the same handler in a new Messenger, so every bound client's messages
        // reach that one handler.
        return new Messenger(messageHandler).getBinder();
    }

    public static int invokeNative(AppGuardService aClass, int aAction) {
        return aClass.IiiiIIiIIi(aAction);
    }

    private native int IiiiIIiIIi(int aAction);
}

package com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal;

import android.app.Application;

import com.welsano.offline.Boot;

/**
 * Starts the loopback game server before the activity loads the engine, which reads the event
 * clock the server's start sets.
 */
public class HydraApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Boot.start(this);
    }
}

/*
 * A lazily made singleton that implements ICallEngine by passing each target and JSON string
 * straight to a native method.
 */
package com.galvivo.plugin;

import android.app.Activity;

/**
 * The engine's side of the plugins: holds the game's activity and passes the plugins' responses
 * to the engine's native code.
 */
public class HivePluginCpp implements ICallEngine {
    private static HivePluginCpp instance;

    private Activity activity;

    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized HivePluginCpp getInstance() {
        if (instance == null) {
            instance = new HivePluginCpp();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void callEngine(String target, String json) {
        nativeCallEngine(target, json);
    }

    /**
     * Resolved through JNI, so the library that defines it must be loaded before callEngine runs,
     * or the call throws UnsatisfiedLinkError.
     */
    private static native void nativeCallEngine(String target, String json);
}

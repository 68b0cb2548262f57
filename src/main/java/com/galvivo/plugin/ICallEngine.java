/*
 * Single-method contract through which plugin responses reach the engine; HivePluginCpp implements
 * it.
 */
package com.galvivo.plugin;

/**
 * Hands a plugin's JSON response to the engine object named by target.
 */
public interface ICallEngine {
    void callEngine(String target, String json);
}

/*
 * Registers the profile, offline-request and vehicle handler sets into the given registry, in that
 * order.
 */
package com.welsano.offline;

/** Installs the game's own request handlers. */
public final class H1 {
    private H1() {}

    public static void install(Registry registry) {
        ProfileHandlers.install(registry);
        OfflineRequestHandlers.install(registry);
        VehicleCommands.install(registry);
    }
}

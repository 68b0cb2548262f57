/*
 * Installs H1 directly, then loads three more classes by name and calls their static install, so
 * any that are absent are skipped.
 */
package com.welsano.offline;

public final class Handlers {
    private Handlers() {}

    public static void install(Registry registry) {
        H1.install(registry);

        optional("com.welsano.offline.H2", registry);
        optional("com.welsano.offline.H3", registry);
        optional("com.welsano.offline.H4", registry);
    }

    /**
     * Missing classes are logged at debug level; reflection, install and linkage failures are
     * logged as errors and swallowed, so later installs still run.
     */
    private static void optional(String className, Registry registry) {
        try {
            Class.forName(className)
                    .getMethod("install", Registry.class)
                    .invoke(null, registry);
            Log.i(className + " installed");
        } catch (ClassNotFoundException e) {
            Log.d(className + " not present");
        } catch (Exception e) {
            Log.e(className + " install failed", e);
        } catch (LinkageError e) {
            Log.e(className + " install failed", e);
        }
    }
}

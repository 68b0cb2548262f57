package testsupport;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a test of an SDK job needs it: the platform stand-in on a free loopback port
 * (once platformserver.PlatformServer exists), hive.platform.url pointing at it, the manifest's
 * content providers created as a device creates them at the process start (Robolectric does not),
 * and the game's activity built by Robolectric through onResume. Call from a Robolectric test; the
 * application (and with it the offline server) is already up by then.
 */
public final class AppStart {
    public static final String ACTIVITY =
            "com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.HydraAndroidActivity";

    /** The platform stand-in (a platformserver.PlatformServer), or null while that class is missing. */
    public final Object server;
    /** The stand-in's base URL, as hive.platform.url holds it; null without a stand-in. */
    public final String platformUrl;
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;

    private AppStart(Object server, String platformUrl, ActivityController<? extends Activity> controller) {
        this.server = server;
        this.platformUrl = platformUrl;
        this.controller = controller;
        this.activity = controller.get();
    }

    public static AppStart start() {
        Object server = null;
        String url = null;
        try {
            Class<?> serverClass = Class.forName("platformserver.PlatformServer");
            server = serverClass.getMethod("start", int.class).invoke(null, 0);
            url = (String) serverClass.getMethod("baseUrl").invoke(server);
            System.setProperty("hive.platform.url", url);
        } catch (ClassNotFoundException e) {
            // No platform stand-in yet: the app starts without one.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("platform stand-in did not start", e);
        }
        installProviders();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(ACTIVITY);
            return new AppStart(server, url, Robolectric.buildActivity(activityClass).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers;
        try {
            providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (providers == null) {
            return;
        }
        for (ProviderInfo info : providers) {
            Class<? extends ContentProvider> providerClass;
            try {
                providerClass = (Class<? extends ContentProvider>) Class.forName(info.name);
            } catch (ClassNotFoundException e) {
                // As on a device, the app does not start without a provider its manifest names.
                throw new IllegalStateException("manifest provider not in the build: " + info.name, e);
            }
            Robolectric.buildContentProvider(providerClass).create(info);
        }
    }

    /** Stops the platform stand-in. */
    public void stop() {
        if (server != null) {
            try {
                server.getClass().getMethod("stop").invoke(server);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.HydraAndroidActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import platformserver.PlatformServer;

/**
 * Starts the app as a test of an SDK job needs it: the platform stand-in on a free loopback port,
 * hive.platform.url pointing at it, the manifest's content providers created as a device creates
 * them at the process start (Robolectric does not), and the game's activity built by Robolectric
 * through onResume. Call from a Robolectric test; the application (and with it the offline
 * server) is already up by then.
 */
public final class AppStart {
    public final PlatformServer server;
    /** The stand-in's base URL, as hive.platform.url holds it. */
    public final String platformUrl;
    public final ActivityController<HydraAndroidActivity> controller;
    public final HydraAndroidActivity activity;

    private AppStart(PlatformServer server, ActivityController<HydraAndroidActivity> controller) {
        this.server = server;
        this.platformUrl = server.baseUrl();
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * The SDK fixes its service URLs once per class loader (Robolectric sandbox), so every start in
     * it shares this one stand-in: a test that needs a new server's state calls its reset().
     */
    private static PlatformServer platform;

    /** This class loader's platform stand-in, started on the first call; hive.platform.url points at it. */
    public static synchronized PlatformServer platform() {
        if (platform == null) {
            try {
                platform = PlatformServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("platform stand-in did not start", e);
            }
        }
        System.setProperty("hive.platform.url", platform.baseUrl());
        return platform;
    }

    public static AppStart start() {
        PlatformServer server = platform();
        installProviders();
        return new AppStart(server, Robolectric.buildActivity(HydraAndroidActivity.class).setup());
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
            try {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
            } catch (ClassNotFoundException e) {
                // As on a device, the app does not start without a provider its manifest names.
                throw new IllegalStateException("manifest provider not in the build: " + info.name, e);
            }
        }
    }

    /** Leaves the platform stand-in running: the next start of this class loader takes it again. */
    public void stop() {
    }

    /** Runs the main looper until the callback has set ref (requests answer on worker threads). */
    public static <T> T await(AtomicReference<T> ref) {
        long end = System.currentTimeMillis() + 20_000;
        while (ref.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no callback within 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return ref.get();
    }
}

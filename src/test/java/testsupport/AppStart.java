/*
 * Wraps the startup and waits that a Robolectric test of the SDK needs. start brings up the shared
 * platform server, installs the manifest's providers and builds the activity; the instance methods
 * then drive what the SDK opens over it. nextStarted and await poll by idling the main looper,
 * because the SDK answers on worker threads that post back to it. startUi and followHubPage build
 * on nextStarted to reach the hub dialog, its web view and the links the platform server serves.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.Resource;

import com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.HydraAndroidActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        // controller.get() is the activity that setup() already took through onResume in start.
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
                // Port 0 lets the system pick a free port, and baseUrl then carries it.
                platform = PlatformServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("platform stand-in did not start", e);
            }
        }
        // Set on every call, not only the first, so the property points at this class loader's
        // server again even if something changed it between starts.
        System.setProperty("hive.platform.url", platform.baseUrl());
        return platform;
    }

    public static AppStart start() {
        PlatformServer server = platform();
        // Providers are created before the activity so they exist when its creation runs, as on a
        // device, where they come before any activity.
        installProviders();
        // setup() takes the activity through create, start and resume.
        return new AppStart(server, Robolectric.buildActivity(HydraAndroidActivity.class).setup());
    }

    @SuppressWarnings("unchecked")
    private static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers;
        try {
            // Without GET_PROVIDERS the package info carries no providers array.
            providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // null when the manifest declares no provider.
        if (providers == null) {
            return;
        }
        for (ProviderInfo info : providers) {
            try {
                // create(info) hands the provider its manifest entry, authority included. The cast
                // is unchecked because the class is found by name.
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

    /** The next activity the SDK starts over the game's activity (it posts the start from its request threads). */
    public Intent nextStarted() {
        // Polls for up to 20 s, idling the main looper each round so the SDK's posted start runs,
        // and sleeping 20 ms between rounds.
        long end = System.currentTimeMillis() + 20_000;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no activity started within 20 s");
            pause();
        }
        return started;
    }

    /** Builds the SDK's UI activity that starts next through onResume; returns the dialog it shows. */
    public Dialog startUi() {
        // The UI activity is built from the intent the SDK started, so it sees that intent's
        // extras.
        Robolectric.buildActivity(HiveUiActivity.class, nextStarted()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog Robolectric recorded; null if none was shown.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the hub page the SDK shows next: the stand-in's page at the path, posted with the cookies
     * as the hub's web view posts it, and its first link handed to the web view's client as a tap
     * does. Returns the link.
     */
    public String followHubPage(String path, JSONObject cookies) throws Exception {
        Dialog dialog = startUi();
        // On a device a web view's creation allows CookieSyncManager.getInstance(); Robolectric's
        // shadow needs createInstance for it.
        CookieSyncManager.createInstance(dialog.getContext());
        // The web view's id is looked up by resource name through Resource.
        WebView page = dialog.findViewById(Resource.INSTANCE.getViewId(dialog.getContext(), "social_HiveWebview"));
        // The post body wraps the given cookies as {"cookies": ...}; get(0) throws if the page has
        // no link.
        String link = links(platformUrl + path, new JSONObject().put("cookies", cookies).toString()).get(0);
        // The client must claim the link (true) for the tap to count as handled rather than loaded
        // in the view.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        return link;
    }

    /** A GET of a page's part (an image, say) at the path on the stand-in: not the page itself. */
    public WebResourceRequest subResource(String path) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(platformUrl + path); }
            // isForMainFrame false marks the request as a part of a page rather than the page.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            // No headers: an empty immutable map.
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The page the stand-in serves at the address, posted as the SDK's web views post it (null: fetched); it answers 200. */
    public static String page(String address, String postData) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        if (postData != null) {
            // setDoOutput makes HttpURLConnection send a POST with the body; without postData it
            // stays a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The address is the assertion's message, so a failure names the page.
        assertEquals(address, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The links of that page, in order. */
    public static List<String> links(String address, String postData) throws IOException {
        List<String> links = new ArrayList<>();
        // Takes only double-quoted href values, in page order; single-quoted or unquoted links are
        // not found.
        for (Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page(address, postData)); m.find(); ) links.add(m.group(1));
        return links;
    }

    /** Runs the main looper until the callback has set ref (requests answer on worker threads). */
    public static <T> T await(AtomicReference<T> ref) {
        long end = System.currentTimeMillis() + 20_000;
        // Same 20 s polling as nextStarted; the wait ends only once the callback has set a
        // non-null value.
        while (ref.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no callback within 20 s");
            pause();
        }
        return ref.get();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt is turned into an unchecked exception so the helpers need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Starts the app through AppStart under Robolectric and prints a status report. It shows the
 * application and activity classes with the activity's app status, and the platform server's URL.
 * It also shows whether anything answers on the offline server's port 7712 and whether
 * BaseNDKHelper has an instance.
 */
package testsupport;

import com.base.helper.BaseNDKHelper;
import com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.HydraAndroidActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, for the README: `mvn -B test -Dtest=AppLauncher`. Not a
 * test (its name keeps it out of the test run): it starts the app and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        AppStart app = AppStart.start();
        HydraAndroidActivity activity = app.activity;
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + activity.getClass().getName() + " created, status " + HydraAndroidActivity.getAppStatus());
        System.out.println("platform stand-in: " + app.platformUrl);
        System.out.println("offline server 127.0.0.1:7712: " + probe("http://127.0.0.1:7712/"));
        BaseNDKHelper helper = BaseNDKHelper.getInstance();
        System.out.println("BaseNDKHelper: " + (helper != null ? "set up, apk " + helper.getApkFilePath() : "missing"));
        app.stop();
    }

    private static String probe(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            // getResponseCode sends the request, and a refused connection or either 2 s timeout
            // throws. Any exception is reported as not answering rather than failing the launch.
            return "answering, HTTP " + c.getResponseCode();
        } catch (Exception e) {
            return "not answering (" + e + ")";
        }
    }
}

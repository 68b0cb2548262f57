/*
 * Robolectric tests of the static helpers that HydraAndroidActivity and BaseNDKHelper offer the
 * engine, each on its own AppStart that is stopped at the end. Robolectric shadows supply the
 * network, storage and battery state, and the tests read back the values the helpers derive from
 * it. The last two tests check that a notification and a message box reach the screen.
 */
package com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.base.helper.BaseNDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {
    @Test
    public void connectivityMaskHasAvailabilityAndOneStateBit() {
        AppStart app = AppStart.start();
        // Robolectric's device: wifi and mobile available, mobile connected.
        assertEquals(1 | 2 | 4, HydraAndroidActivity.getWifiMobileConnectivity());

        // Each active network below is wifi in another state; the two low bits stay set while
        // exactly one state bit changes: 8 for connecting, 64 for suspended, 16 for disconnected.
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(1 | 2 | 8, HydraAndroidActivity.getWifiMobileConnectivity());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.SUSPENDED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.SUSPENDED));
        assertEquals(1 | 2 | 64, HydraAndroidActivity.getWifiMobileConnectivity());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(1 | 2 | 16, HydraAndroidActivity.getWifiMobileConnectivity());
        app.stop();
    }

    @Test
    public void storageSizesAreBytesBeyondIntRange() {
        AppStart app = AppStart.start();
        // registerStats takes total, free and available block counts; the helpers report available
        // blocks, 500_000 here, not the free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 600_000, 500_000);
        HydraAndroidActivity.jStorageInfo info = (HydraAndroidActivity.jStorageInfo) HydraAndroidActivity.getStorageInfo();
        // Sizes are blocks times the shadow's 4096-byte block, and 4096 × 1_000_000 =
        // 4_096_000_000 exceeds Integer.MAX_VALUE, so they must be kept as long.
        assertEquals(4096L * 1_000_000, info.mInternalCapacity);
        assertEquals(4096L * 500_000, info.mInternalAvailability);
        // External sizes stay zero while external storage is not mounted.
        assertEquals(0, info.mExternalCapacity);

        // Storage is mounted first so that the external stats registered next are read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 10, 10);
        info = (HydraAndroidActivity.jStorageInfo) HydraAndroidActivity.getStorageInfo();
        assertEquals(4096L * 2_000_000, info.mExternalCapacity);
        assertEquals(4096L * 10, info.mExternalAvailability);
        app.stop();
    }

    @Test
    public void batteryStateReachesTheEngineHelpers() {
        AppStart app = AppStart.start();
        BaseNDKHelper helper = BaseNDKHelper.getInstance();
        // The battery broadcast is sticky, as on a device.
        app.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        // The broadcast reaches its receiver through the main looper, so the looper is idled
        // before the helper is read.
        shadowOf(Looper.getMainLooper()).idle();
        BaseNDKHelper.jBatteryInfo battery = (BaseNDKHelper.jBatteryInfo) helper.getBatteryInfo();
        // 325 tenths of a degree gives 32.5, and level 45 of scale 50 gives 90 percent.
        assertEquals(32.5f, battery.mTemperature, 0f);
        assertEquals(90, battery.mLevel);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.mStatus);
        assertEquals(2, helper.getThermalState());
        app.stop();
    }

    @Test
    public void engineNotificationIsPostedWithTitleAndMessage() {
        AppStart app = AppStart.start();
        int id = HydraAndroidActivity.NOTIFICATION_ID;
        // The first argument becomes the notification text and the second its title.
        HydraAndroidActivity.showNotification("Your car is ready", "Garage");
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(id);
        assertEquals("Garage", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your car is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        app.stop();
    }

    @Test
    public void engineMessageBoxShowsWithItsButtons() {
        AppStart app = AppStart.start();
        // With an empty second button label the negative button is hidden, even for OK_CANCEL; the
        // dialog is shown through the main looper, hence the idle.
        BaseNDKHelper.getInstance().CreateMsgBox("Title", "Message", "OK_CANCEL", "OK", "");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        app.stop();
    }
}

/*
 * Robolectric tests of the push features, each run against a freshly signed-in app from
 * SignedInApp and shut down after. They cover three paths: the remote-push agreement stored and
 * read back, a local push going from registration through the alarm manager to a posted
 * notification, and a server-style message handed straight to FCMService. receiveRemotePush builds
 * that message and returns the notification it produced. The tap tests feed that notification's
 * content intent into NotificationMessage and check what it launches, logs and reports. Work
 * finished off the test thread is found by polling every 20 ms for up to ten seconds.
 */
package com.galvivo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galvivo.Promotion;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.push.fcm.FCMService;
import com.galvivo.social.SignedInApp;
import com.google.firebase.messaging.RemoteMessage;
import com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.HydraAndroidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicReference;

import platformserver.SocialEndpoints;
import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private AppStart app;

    @Before public void signIn() {
        app = SignedInApp.start();
    }

    @After public void stop() {
        SignedInApp.stop(app);
    }

    @Test public void remotePushAgreementIsKeptAndReadBack() {
        AtomicReference<ResultAPI> set = new AtomicReference<>();
        // The lambda only records the result; the stored agreement is checked by reading it back
        // through getRemotePush below.
        Push.INSTANCE.setRemotePush(new Push.RemotePush(false, true), (r, remotePush) -> set.set(r));
        assertTrue(String.valueOf(AppStart.await(set)), set.get().isSuccess());

        AtomicReference<ResultAPI> got = new AtomicReference<>();
        AtomicReference<Push.RemotePush> agreement = new AtomicReference<>();
        // The agreement is stored before the result, so by the time got holds a value, agreement
        // does too.
        Push.INSTANCE.getRemotePush((r, remotePush) -> { agreement.set(remotePush); got.set(r); });
        assertTrue(String.valueOf(AppStart.await(got)), got.get().isSuccess());
        // The constructor's first flag comes back as isAgreeNotice and the second as isAgreeNight,
        // so (false, true) reads back as notice off, night on.
        assertFalse(agreement.get().isAgreeNotice());
        assertTrue(agreement.get().isAgreeNight());

        AtomicReference<ResultAPI> missing = new AtomicReference<>();
        // A null agreement is refused through the callback with a result code, not with an
        // exception.
        Push.INSTANCE.setRemotePush(null, (r, remotePush) -> missing.set(r));
        assertEquals(ResultAPI.Code.PushInvalidParamRemotePush, AppStart.await(missing).getCode());
    }

    @Test public void localPushFiresThroughTheAlarmToANotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Push.LocalPush localPush = new Push.LocalPush();
        localPush.setNoticeID(42);
        localPush.setTitle("Energy full");
        localPush.setMsg("Come back and play");
        localPush.setAfter(60);
        localPush.setType("bar");
        AtomicReference<ResultAPI> registered = new AtomicReference<>();
        Push.INSTANCE.registerLocalPush(localPush, (r, p) -> registered.set(r));
        assertTrue(String.valueOf(AppStart.await(registered)), registered.get().isSuccess());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The alarm is polled rather than read once, so scheduling that happens later than the
        // registration callback is still found.
        for (long end = System.currentTimeMillis() + 10_000; alarm == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            alarm = alarms.getNextScheduledAlarm();
        }
        assertNotNull("no alarm scheduled", alarm);
        // Sending the alarm's PendingIntent does what the alarm would do when it goes off, without
        // waiting for the delay given to setAfter.
        alarm.operation.send();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling the main looper runs what the fired alarm posted there; the notification is
            // looked up under 42, the noticeID set above.
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(manager).getNotification(42);
            if (n != null) {
                assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
                assertEquals("Come back and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                return;
            }
        }
        // Reached only when ten seconds pass with no notification under 42.
        fail("no notification");
    }

    /** Hands the messaging service a message as the push server sends one, and returns the notification it posted. */
    private static Notification receiveRemotePush(String collapseKey, String title, String message) throws Exception {
        // The payload carries three JSON strings: contents with the visible text, option with the
        // collapse key, and open with a uuid that repeats the collapse key.
        Bundle data = new Bundle();
        data.putString("contents", new JSONObject().put("title", title).put("message", message).put("messageExpanded", "")
                .put("ticker", "").put("summaryText", "").put("imageUrl", "").toString());
        data.putString("option", new JSONObject().put("badge", 1).put("collapseKey", collapseKey).put("engagement", "")
                .put("sound", "").toString());
        data.putString("open", new JSONObject().put("uuid", collapseKey).toString());
        // The service is created through Robolectric and its onMessageReceived is called directly,
        // as a delivery would call it.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the collapse key parsed as an int, so keys must be decimal
        // integer strings; null comes back if nothing was posted under that id.
        return shadowOf(manager).getNotification(Integer.parseInt(collapseKey));
    }

    @Test public void remoteMessageShowsItsNotification() throws Exception {
        Notification n = receiveRemotePush("1000042", "Double XP", "This weekend only");
        assertNotNull("no notification", n);
        assertEquals("Double XP", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("This weekend only", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void pushTappedWhileAnEngagementListenerIsSetIsStillReportedToALaterPushCallback() throws Exception {
        // The listener is set before the tap, and the finally block clears it because
        // Promotion.INSTANCE outlives the test.
        Promotion.INSTANCE.setEngagementListener((result, type, state, param) -> { });
        try {
            // getSavedIntent gives the intent inside the notification's PendingIntent, and
            // building NotificationMessage with it does what tapping the notification would.
            Intent tap = shadowOf(receiveRemotePush("1000044", "Gift", "Open your gift").contentIntent).getSavedIntent();
            Robolectric.buildActivity(NotificationMessage.class, tap).setup();

            AtomicReference<Integer> reported = new AtomicReference<>();
            // The callback is registered only after the tap; onReceivedLocalPush stores the
            // negated ID, so a local-push report can never pass the check for 44.
            PushImpl.INSTANCE.sendPushCallback(new PushImpl.PushCallback() {
                @Override public void onReceivedGCMPush(int pushID, int remain) { reported.set(pushID); }
                @Override public void onReceivedLocalPush(int pushID, int remain) { reported.set(-pushID); }
            });
            // Key 1000044 is reported back as push ID 44.
            assertEquals(44, (int) AppStart.await(reported));
        } finally {
            Promotion.INSTANCE.setEngagementListener(null);
        }
    }

    @Test public void tappedNotificationIsRecordedAndItsOpensLogPosted() throws Exception {
        Promotion.INSTANCE.setEngagementListener(null);
        // The opens log is cleared and later read under its own lock, since entries may be
        // appended while the test polls it.
        synchronized (SocialEndpoints.opens) {
            SocialEndpoints.opens.clear();
        }
        Intent tap = shadowOf(receiveRemotePush("1000043", "Gift", "Open your gift").contentIntent).getSavedIntent();
        assertEquals(NotificationMessage.class.getName(), tap.getComponent().getClassName());
        NotificationMessage opened = Robolectric.buildActivity(NotificationMessage.class, tap).setup().get();
        // NotificationMessage starts the game activity with the collapse key as the noticeID extra
        // and then finishes itself.
        Intent game = shadowOf(opened).getNextStartedActivity();
        assertEquals(HydraAndroidActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("1000043", game.getStringExtra("noticeID"));
        assertTrue(opened.isFinishing());

        JSONObject opens = null;
        // The first opens entry is polled for, with the same ten-second limit as the other waits.
        for (long end = System.currentTimeMillis() + 10_000; opens == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (SocialEndpoints.opens) {
                if (!SocialEndpoints.opens.isEmpty()) opens = SocialEndpoints.opens.get(0);
            }
        }
        assertNotNull("no opens log", opens);
        assertEquals("1000043", opens.getString("uuid"));

        AtomicReference<Integer> reported = new AtomicReference<>();
        // Here the listener is set only after the tap, and the tap is still reported, as 43 from
        // key 1000043.
        Promotion.INSTANCE.setEngagementListener((result, type, state, param) -> { });
        try {
            PushImpl.INSTANCE.sendPushCallback(new PushImpl.PushCallback() {
                @Override public void onReceivedGCMPush(int pushID, int remain) { reported.set(pushID); }
                @Override public void onReceivedLocalPush(int pushID, int remain) { reported.set(-pushID); }
            });
            assertEquals(43, (int) AppStart.await(reported));
        } finally {
            Promotion.INSTANCE.setEngagementListener(null);
        }
    }
}

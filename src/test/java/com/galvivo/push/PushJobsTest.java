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
import android.os.Looper;

import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.social.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicReference;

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
        Push.INSTANCE.setRemotePush(new Push.RemotePush(false, true), (r, remotePush) -> set.set(r));
        assertTrue(String.valueOf(AppStart.await(set)), set.get().isSuccess());

        AtomicReference<ResultAPI> got = new AtomicReference<>();
        AtomicReference<Push.RemotePush> agreement = new AtomicReference<>();
        Push.INSTANCE.getRemotePush((r, remotePush) -> { agreement.set(remotePush); got.set(r); });
        assertTrue(String.valueOf(AppStart.await(got)), got.get().isSuccess());
        assertFalse(agreement.get().isAgreeNotice());
        assertTrue(agreement.get().isAgreeNight());

        AtomicReference<ResultAPI> missing = new AtomicReference<>();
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
        for (long end = System.currentTimeMillis() + 10_000; alarm == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            alarm = alarms.getNextScheduledAlarm();
        }
        assertNotNull("no alarm scheduled", alarm);
        alarm.operation.send();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(manager).getNotification(42);
            if (n != null) {
                assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
                assertEquals("Come back and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                return;
            }
        }
        fail("no notification");
    }
}

/*
 * Checks that PlatformHelper.share with a text share starts a chooser activity whose wrapped
 * intent is ACTION_SEND with the subject and text set. Robolectric records activities started from
 * app.activity, so the test reads the intent back instead of showing any UI.
 */
package com.galvivo.platformhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvivo.PlatformHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperJobsTest {

    private AppStart app;

    @Before public void start() {
        app = AppStart.start();
    }

    @After public void stop() {
        app.stop();
    }

    @Test public void shareStartsAChooserForTheText() {
        PlatformShare share = new PlatformShare();
        share.setShareType(PlatformShare.Companion.getSHARE_TEXT());
        share.setSubject("Pogo");
        share.setText("Join me");
        // The share callback is ignored; the started intent is what the test checks.
        PlatformHelper.INSTANCE.share(share, isSuccess -> { });

        // The chooser is read from the started-for-result queue, so share must start it for a
        // result.
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Pogo", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

/*
 * Drives BaseNDKHelper's soft keyboard in a started app under Robolectric. Showing it with a limit
 * cuts both the initial and later text, a back key before the IME is reported once, and hiding it
 * lifts the limit.
 */
package com.base.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    @Test
    public void keyboardLimitsTextUntilHiddenAndRecordsBack() {
        AppStart app = AppStart.start();
        BaseNDKHelper helper = BaseNDKHelper.getInstance();
        BSoftKeyboardEditText edit = app.activity.findViewById(R.id.SoftKeyboardEditText);

        // The third argument caps the length: "hello" becomes "hel".
        assertTrue(helper.showSoftKeyboard(2, "hello", 3));
        // Keyboard state changes are run on the main looper, so it is idled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseNDKHelper.getSoftKeyboardState());
        assertEquals("hel", edit.getText().toString());
        edit.setText("abcdef");
        // Text set after showing is cut to the same limit, so "abcdef" reads as "abc".
        assertEquals("abc", helper.getSoftKeyboardText());

        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(helper.getSoftKeyboardBackPressed());
        // Reading the back-pressed flag clears it, so the second read is false.
        assertFalse(helper.getSoftKeyboardBackPressed());

        assertTrue(helper.hideSoftKeyboard());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BaseNDKHelper.getSoftKeyboardState());
        edit.setText("abcdef");
        // Once hidden, the full "abcdef" is kept.
        assertEquals("abcdef", helper.getSoftKeyboardText());
        app.stop();
    }
}

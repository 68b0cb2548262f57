/*
 * Saves the input filters present after construction and lets callers swap them for a single
 * length limit and back. onKeyPreIme only sets a flag and does not consume the key.
 */
package com.base.helper;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The hidden edit field behind the engine's soft keyboard. A length limit can be set for one
 * keyboard session and dropped again; the Back key that closes the keyboard is recorded in
 * BaseNDKHelper.mSoftKeyboardBackPressed.
 */
public class BSoftKeyboardEditText extends EditText {
    private InputFilter[] mDefaultFilters;

    public BSoftKeyboardEditText(Context context) {
        super(context);
        // Captured after super, so filters from XML attributes such as android:maxLength are
        // included.
        mDefaultFilters = getFilters();
    }

    public BSoftKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultFilters = getFilters();
    }

    public BSoftKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDefaultFilters = getFilters();
    }

    public void setTextMaxCharacters(int textMaxCharacters) {
        // Replaces every filter rather than adding one, so the saved defaults stay off until
        // restoreTextMaxCharacters; a limit of 0 blocks all input.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(textMaxCharacters) });
    }

    public void restoreTextMaxCharacters() {
        setFilters(mDefaultFilters);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back closes the keyboard before the activity sees the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Checked on ACTION_UP only, so one press sets the flag once, not on both down and up.
            BaseNDKHelper.mSoftKeyboardBackPressed = true;
        }
        // The key still goes on through super rather than being consumed here.
        return super.onKeyPreIme(keyCode, event);
    }
}

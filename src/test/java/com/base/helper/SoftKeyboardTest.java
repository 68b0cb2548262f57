package com.base.helper;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    @Test
    public void maxCharactersCutTextUntilRestored() {
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
        BSoftKeyboardEditText edit = layout.findViewById(R.id.SoftKeyboardEditText);

        edit.setTextMaxCharacters(3);
        edit.setText("abcdef");
        assertEquals("abc", edit.getText().toString());

        edit.restoreTextMaxCharacters();
        edit.setText("abcdef");
        assertEquals("abcdef", edit.getText().toString());
    }
}

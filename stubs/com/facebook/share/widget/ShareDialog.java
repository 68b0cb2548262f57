// Stand-in for the Facebook SDK's ShareDialog. No Facebook app is present here, so canShow is
// false for every content type and show() does nothing.
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void show(Object content) {
    }
}

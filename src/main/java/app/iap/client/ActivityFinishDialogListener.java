/*
 * Dialog click handler that finishes the captured ProxyActivity whichever button is pressed.
 */
package app.iap.client;

import android.content.DialogInterface;

import com.gaa.sdk.iap.ProxyActivity;

public class ActivityFinishDialogListener implements DialogInterface.OnClickListener {
    public final ProxyActivity activity;

    public ActivityFinishDialogListener(ProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both the dialog and which are ignored, so every button closes the activity.
        activity.finish();
    }
}

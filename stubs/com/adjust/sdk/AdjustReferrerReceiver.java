// Stand-in for the Adjust SDK: the install-referrer broadcast receiver (nothing to report here).
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    /**
     * Empty here, while the Adjust SDK's receiver forwards the install referrer.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

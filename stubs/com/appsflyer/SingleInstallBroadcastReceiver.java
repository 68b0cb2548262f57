// Stand-in for the AppsFlyer SDK: the install-referrer broadcast receiver (nothing to report here).
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast, whereas the SDK reads the install referrer from it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

// Stand-in for the Huawei in-app purchases SDK (HMS IAP), called members only. It takes no payment:
// the environment is ready, a product query lists each id asked for with no price, owned purchases
// are empty, a purchase intent and a consume fail with a non-zero status.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

public class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Always false in this stub; the HMS Status returns true when it carries an intent to resolve.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public String toString() {
        return "Status(" + statusCode + ", " + statusMessage + ")";
    }
}

// Stand-in for the Huawei in-app purchases SDK (HMS IAP), called members only. It takes no payment:
// the environment is ready, a product query lists each id asked for with no price, owned purchases
// are empty, a purchase intent and a consume fail with a non-zero status.
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}

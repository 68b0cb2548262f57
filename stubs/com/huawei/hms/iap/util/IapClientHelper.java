// Stand-in for the Huawei in-app purchases SDK (HMS IAP), called members only. It takes no payment:
// the environment is ready, a product query lists each id asked for with no price, owned purchases
// are empty, a purchase intent and a consume fail with a non-zero status.
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.IapClient;

public final class IapClientHelper {
    private IapClientHelper() {
    }

    /**
     * The intent is ignored; every result reads as failed.
     */
    public static int parseRespCodeFromIntent(Intent data) {
        return IapClient.ORDER_STATE_FAILED;
    }

    public static String parseRespMessageFromIntent(Intent data) {
        return "no payment is taken";
    }
}

// Stand-in for the Huawei in-app purchases SDK (HMS IAP), called members only. It takes no payment:
// the environment is ready, a product query lists each id asked for with no price, owned purchases
// are empty, a purchase intent and a consume fail with a non-zero status.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super(status.toString());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}

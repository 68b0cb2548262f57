// Stand-in for the Huawei in-app purchases SDK (HMS IAP), called members only. It takes no payment:
// the environment is ready, product and owned-purchase queries succeed with empty lists, a
// purchase intent and a consume fail with a non-zero status.
package com.huawei.hms.iap.entity;


public class ConsumeOwnedPurchaseReq {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}

// Stand-in for the Play Billing library (3.x shape), called members only. It takes no payment:
// setup succeeds, SKU queries list each SKU asked for with no price, purchase queries are OK and
// empty, the billing flow answers BILLING_UNAVAILABLE, consume/acknowledge ITEM_NOT_OWNED.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * A missing token passes here, while Play Billing's build throws IllegalArgumentException.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}

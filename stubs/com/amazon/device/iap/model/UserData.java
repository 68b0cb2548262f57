// Stand-in for the Amazon Appstore in-app purchasing SDK, called members only. It takes no payment:
// a purchase answers FAILED, product data lists each SKU asked for with no price, purchase updates
// are SUCCESSFUL and empty, user data FAILED.
package com.amazon.device.iap.model;

import com.amazon.device.iap.internal.model.UserDataBuilder;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(UserDataBuilder builder) {
        this.userId = builder.getUserId();
        this.marketplace = builder.getMarketplace();
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}

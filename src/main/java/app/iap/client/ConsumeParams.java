/*
 * Carries a consume request's token and PurchaseData in two public fields.
 */
package app.iap.client;

import com.gaa.sdk.iap.PurchaseData;

/**
 * Holds the token and purchase for a consume request.
 */
public class ConsumeParams {
    public String token;
    public PurchaseData purchase;

    public ConsumeParams(Builder builder) {
    }

    public static class Builder {
    }
}

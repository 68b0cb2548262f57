/*
 * Carries a token string and a PurchaseData for an acknowledge request, with a nested Builder type
 * that the constructor takes.
 */
package app.iap.client;

import com.gaa.sdk.iap.PurchaseData;

public class AcknowledgeParams {
    public String token;
    public PurchaseData purchase;

    public AcknowledgeParams(Builder builder) {
    }

    public static class Builder {
    }
}

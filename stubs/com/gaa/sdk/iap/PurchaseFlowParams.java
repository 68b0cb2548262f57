// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): what a purchase flow is
// started with (product id, name, type, developer payload, game user id, promotion flag).
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;
    public boolean f;

    /**
     * The builder is ignored in this stub, so every field stays null and the flag false; the real
     * class copies them from its Builder.
     */
    public PurchaseFlowParams(Object builder) {
    }
}

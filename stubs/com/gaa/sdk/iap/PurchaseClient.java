// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): the client's calls under the
// short names the project's code uses.
package com.gaa.sdk.iap;

import android.app.Activity;

import app.iap.client.AcknowledgeListener;
import app.iap.client.AcknowledgeParams;
import app.iap.client.ConsumeListener;
import app.iap.client.ConsumeParams;
import app.iap.client.ProductDetailsListener;
import app.iap.client.PurchasesResponseListener;
import app.iap.client.QueryParams;
import app.iap.client.ResultListener;
import app.iap.client.SetupListener;
import app.iap.client.StoreInfoListener;

public interface PurchaseClient {
    /** acknowledge */
    void a(AcknowledgeParams params, AcknowledgeListener listener);

    /** consume */
    void b(ConsumeParams params, ConsumeListener listener);

    /** end the connection */
    void c();

    /** store info */
    void d(StoreInfoListener listener);

    /** login */
    void e(Activity activity, ResultListener listener);

    /** launch the purchase flow */
    IapResult f(Activity activity, PurchaseFlowParams params);

    /** update or install the store */
    void g(Activity activity, ResultListener listener);

    /** product details */
    void h(QueryParams params, ProductDetailsListener listener);

    /** purchases of one type */
    void i(String type, PurchasesResponseListener listener);

    /** start the connection */
    void j(SetupListener listener);
}

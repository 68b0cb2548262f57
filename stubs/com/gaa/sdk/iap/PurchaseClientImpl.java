// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): a client that connects, names
// no store, lists every product asked for with no price, owns no purchase and takes no payment
// (the purchase flow answers PURCHASE_FAILED, consume/acknowledge ITEM_NOT_OWNED). Purchase
// broadcasts reach app.iap.client.PurchaseUpdateHandler, which checks them against the licence key.
// Its answers reach the listeners through the project's own app.iap.client tasks.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.iap.client.AcknowledgeListener;
import app.iap.client.AcknowledgeParams;
import app.iap.client.AcknowledgeTask;
import app.iap.client.ConsumeListener;
import app.iap.client.ConsumeParams;
import app.iap.client.ConsumeTask;
import app.iap.client.ProductDetailsListener;
import app.iap.client.ProductDetailsResponseTask;
import app.iap.client.PurchaseUpdateHandler;
import app.iap.client.PurchasesResponseListener;
import app.iap.client.PurchasesResponseTask;
import app.iap.client.PurchasesUpdatedListener;
import app.iap.client.QueryParams;
import app.iap.client.ResultListener;
import app.iap.client.SetupFinishedTask;
import app.iap.client.SetupListener;
import app.iap.client.StoreInfoListener;
import app.iap.client.StoreInfoResponseTask;

public class PurchaseClientImpl implements PurchaseClient {
    public static final String ACTION_PURCHASES_UPDATED = "com.gaa.sdk.iap.PURCHASES_UPDATED";
    public static final int RESULT_OK = 0;
    public static final int RESULT_PURCHASE_FAILED = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PurchaseUpdateHandler updateHandler;
    private final o_2 setup = new o_2();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean registered;

    public PurchaseClientImpl(Activity activity, String licenseKey, PurchasesUpdatedListener listener) {
        this.context = activity.getApplicationContext();
        this.updateHandler = new PurchaseUpdateHandler(context, licenseKey, listener);
    }

    /** the result of a response code */
    public static IapResult k(PurchaseClientImpl client, int responseCode) {
        return IapHelper.getResult(responseCode);
    }

    @Override
    public void a(AcknowledgeParams params, AcknowledgeListener listener) {
        mainHandler.post(new AcknowledgeTask(this, listener, RESULT_ITEM_NOT_OWNED, params.purchase));
    }

    @Override
    public void b(ConsumeParams params, ConsumeListener listener) {
        mainHandler.post(new ConsumeTask(this, listener, RESULT_ITEM_NOT_OWNED, params.purchase));
    }

    @Override
    public void c() {
        synchronized (setup.a_4) {
            setup.c = null;
        }
        if (registered) {
            updateHandler.context.unregisterReceiver(updateHandler.receiver);
            registered = false;
        }
    }

    @Override
    public void d(StoreInfoListener listener) {
        mainHandler.post(new StoreInfoResponseTask(new PurchaseClientImpl$g(this, listener), RESULT_OK, ""));
    }

    @Override
    public void e(Activity activity, ResultListener listener) {
        mainHandler.post(() -> listener.onResponse(k(this, RESULT_PURCHASE_FAILED)));
    }

    @Override
    public IapResult f(Activity activity, PurchaseFlowParams params) {
        return k(this, RESULT_PURCHASE_FAILED);
    }

    @Override
    public void g(Activity activity, ResultListener listener) {
        mainHandler.post(() -> listener.onResponse(k(this, RESULT_PURCHASE_FAILED)));
    }

    @Override
    public void h(QueryParams params, ProductDetailsListener listener) {
        List<ProductDetail> details = new ArrayList<>();
        try {
            if (params.skus != null) {
                for (String sku : params.skus) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.type);
                    details.add(new ProductDetail(json.toString()));
                }
            }
        } catch (Exception e) {
            details = null;
        }
        ProductDetail.a answer = new ProductDetail.a(k(this, RESULT_OK), details);
        mainHandler.post(new ProductDetailsResponseTask(new PurchaseClientImpl$e(listener), answer));
    }

    @Override
    public void i(String type, PurchasesResponseListener listener) {
        PurchaseData.a answer = new PurchaseData.a(k(this, RESULT_OK), new ArrayList<>());
        mainHandler.post(new PurchasesResponseTask(new PurchaseClientImpl$c(listener), answer));
    }

    @Override
    public void j(SetupListener listener) {
        synchronized (setup.a_4) {
            setup.c = listener;
        }
        if (!registered) {
            updateHandler.context.registerReceiver(updateHandler.receiver,
                    new IntentFilter(ACTION_PURCHASES_UPDATED), Context.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
        // Setup is reported OK on a later main-loop turn without binding to any store service, so
        // the listener always hears success here; the real client first connects to the ONE store
        // service and can report that it is missing or needs an update.
        mainHandler.post(new SetupFinishedTask(setup, k(this, RESULT_OK)));
    }

    /** the setup listener and its lock */
    public static class o_2 {
        public final Object a_4 = new Object();
        public SetupListener c;
    }
}

/*
 * Turns purchase-result broadcasts into PurchasesUpdatedListener callbacks. The handler stores the
 * context and builds one PurchaseUpdateReceiver from the developer payload and listener. In
 * onReceive, the receiver reads the purchase list from the intent extras, checks each purchase
 * against the payload when a payload is set, and then calls the listener exactly once. It passes
 * either the intent's response code with the list, or error code 1005 with a null list on the
 * first failed check.
 */
package app.iap.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import java.util.Iterator;
import java.util.List;

import com.gaa.sdk.iap.IapHelper;

public class PurchaseUpdateHandler {
    public final android.content.Context context;
    public final PurchaseUpdateReceiver receiver;

    /**
     * the constructor.
     *
     * @param context app ctx.
     * @param developerPayload developer payload.
     * @param listener purchases updated listener.
     */
    public PurchaseUpdateHandler(Context context, String developerPayload, PurchasesUpdatedListener listener) {
        this.context = context;
        this.receiver = new PurchaseUpdateReceiver(developerPayload, listener);
    }

    /**
     * the purchase result receiver.
     */
    public static class PurchaseUpdateReceiver extends BroadcastReceiver {
        public String developerPayload;

        public boolean checked;

        public final PurchasesUpdatedListener listener;

        public PurchaseUpdateReceiver(String developerPayload, PurchasesUpdatedListener listener) {
            this.developerPayload = developerPayload;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The purchase list may be null; the loop is then skipped and the listener still gets
            // the intent's code with a null list.
            List<PurchaseData> purchases = IapHelper.getPurchases(intent.getExtras());

            try {
                if (purchases != null) {
                    Iterator<PurchaseData> it = purchases.iterator();

                    while (it.hasNext()) {
                        PurchaseData purchase = it.next();
                        // An empty or null payload skips verification, so every purchase passes.
                        // Otherwise a purchase passes only if IapHelper.verifyPurchase accepts the
                        // payload with its a_4 and c fields.
                        if ((TextUtils.isEmpty(this.developerPayload)) || (IapHelper.verifyPurchase(this.developerPayload, purchase.a_4, purchase.c))) {
                            continue;
                        }

                        // The first failure ends the loop. For example, with three purchases and
                        // the second failing verification, the third is never checked and the
                        // listener gets getResult(1005) and null.
                        throw new IapException(1005);
                    }
                }
                // A missing responseCode extra defaults to -1, and that -1 is passed to
                // IapHelper.getResult.
                int code = intent.getIntExtra("responseCode", -1);
                IapResult iapResult = IapHelper.getResult(code);
                this.listener.onPurchasesUpdated(iapResult, purchases);
            } catch (IapException e) {
                IapResult iapResult = IapHelper.getResult(e.errorCode);
                this.listener.onPurchasesUpdated(iapResult, null);
            }
        }
    }
}

// Stand-in for the Amazon Appstore in-app purchasing SDK, called members only. It takes no payment:
// a purchase answers FAILED, product data lists each SKU asked for with no price, purchase updates
// are SUCCESSFUL and empty, user data FAILED.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /**
     * Fixed to true here, while the Appstore SDK sets it by whether the app runs in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /**
     * The context is ignored here, while the Appstore SDK uses it.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        PurchaseResponse response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, null);
        MAIN.post(() -> listener.onPurchaseResponse(response));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            ProductBuilder builder = new ProductBuilder();
            builder.setSku(sku);
            builder.setProductType(ProductType.CONSUMABLE);
            builder.setPrice("");
            builder.setTitle("");
            builder.setDescription("");
            builder.setSmallIconUrl("");
            products.put(sku, builder.build());
        }
        ProductDataResponse response = new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        MAIN.post(() -> listener.onProductDataResponse(response));
        return id;
    }

    /**
     * The reset flag is ignored here, while the SDK uses it to return all purchases rather than
     * only those since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, null, new ArrayList<>(), false);
        MAIN.post(() -> listener.onPurchaseUpdatesResponse(response));
        return id;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        UserDataResponse response = new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null);
        MAIN.post(() -> listener.onUserDataResponse(response));
        return id;
    }

    /**
     * Does nothing here, while the SDK reports the fulfillment result for the receipt to the
     * Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}

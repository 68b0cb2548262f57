// Stand-in for the Huawei in-app purchases SDK (HMS IAP), called members only. It takes no payment:
// the environment is ready, a product query lists each id asked for with no price, owned purchases
// are empty, a purchase intent and a consume fail with a non-zero status.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class IapClient {
    /** Unpaid: the code every refused call answers. */
    public static final int ORDER_STATE_FAILED = -1;

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    IapClient() {
    }

    private static <T> Task<T> refused(String what) {
        return Task.failure(new IapApiException(new Status(ORDER_STATE_FAILED, what + ": no payment is taken")));
    }

    /**
     * Always ready in this stub; the HMS client fails here when no account is signed in or the
     * region is not supported.
     */
    public Task<IsEnvReadyResult> isEnvReady() {
        return Task.success(new IsEnvReadyResult());
    }

    /**
     * Prices, names and descriptions come back empty here, and every id is echoed unchecked; HMS
     * answers only products configured for the app.
     */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        for (String id : req.getProductIds()) {
            ProductInfo product = new ProductInfo();
            product.setProductId(id);
            product.setPriceType(req.getPriceType());
            product.setPrice("");
            product.setCurrency("");
            product.setProductName("");
            product.setProductDesc("");
            products.add(product);
        }
        ProductInfoResult result = new ProductInfoResult();
        result.setProductInfoList(products);
        return Task.success(result);
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        OwnedPurchasesResult result = new OwnedPurchasesResult();
        result.setItemList(new ArrayList<>());
        result.setInAppPurchaseDataList(new ArrayList<>());
        result.setInAppSignature(new ArrayList<>());
        return Task.success(result);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return refused("createPurchaseIntent");
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return refused("consumeOwnedPurchase");
    }

    /**
     * Ignores the intent and always reports a failed purchase.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(ORDER_STATE_FAILED);
        info.setErrMsg("no payment is taken");
        return info;
    }
}

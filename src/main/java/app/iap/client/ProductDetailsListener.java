/*
 * Callback that receives an IapResult and a list of product details.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;

import java.util.List;

public interface ProductDetailsListener {

    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> details);
}

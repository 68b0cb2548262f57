/*
 * Runnable that forwards a product details result to the ProductDetailsListener held by holder.
 * The listener is read from holder.val$c only when run executes.
 */
package app.iap.client;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClientImpl$e;

public class ProductDetailsResponseTask implements Runnable {
    public final PurchaseClientImpl$e holder;
    public final ProductDetail.a result;

    public ProductDetailsResponseTask(PurchaseClientImpl$e holder, ProductDetail.a result) {
        this.holder = holder;
        this.result = result;
    }

    @Override
    public void run() {
        ProductDetailsListener listener = this.holder.val$c;
        // The listener gets result.b as its IapResult argument and result.a as its details list.
        listener.onProductDetailsResponse(this.result.b, this.result.a);
    }
}

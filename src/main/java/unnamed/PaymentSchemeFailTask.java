/*
 * Runnable that, when run, reports a RESPONSE_FAIL result with code IAPFailPayment to the stored
 * listener, with a null market list and a message built from a fixed prefix and the stored
 * exception.
 */
package unnamed;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;

import b.t.c.i;

import java.util.ArrayList;

public final class PaymentSchemeFailTask implements Runnable
{
    public final IAP.IAPMarketInfoListener $listener;
    public final Exception $error;

    @Override
    public final void run() {
        this.$listener.onIAPMarketInfo(new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.IAPFailPayment, i.j("[HiveIAP] showPayment scheme fail: ", this.$error)), (ArrayList)null);
    }
    
    public PaymentSchemeFailTask(final IAP.IAPMarketInfoListener $listener, final Exception $error) {
        this.$listener = $listener;
        this.$error = $error;
    }
}

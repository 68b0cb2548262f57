/*
 * Runnable that, when run, reports a RESPONSE_FAIL result with code IAPFailPayment and a fixed
 * scheme-is-null message to the stored listener, with no market list.
 */
package unnamed;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;

public final class PaymentSchemeNullTask implements Runnable
{
    public final IAP.IAPMarketInfoListener $listener;

    @Override
    public final void run()
    {
        this.$listener.onIAPMarketInfo(new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme is null"), null);
    }

    public PaymentSchemeNullTask(final IAP.IAPMarketInfoListener listener)
    {
        this.$listener = listener;
    }
}

/*
 * Runnable that, when run, logs the stored result as a market instance error at warning level and
 * then reports that result to the stored listener with a null market list.
 */
package unnamed;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;

import b.t.c.i;

public final class MarketErrorTask implements Runnable
{
    public final ResultAPI $result;
    public final IAP.IAPMarketInfoListener $listener;

    @Override
    public final void run()
    {
        LoggerImpl.INSTANCE.w(i.j("[HiveIAP] onMarketListener: ResponseMarket instance error ", this.$result));
        this.$listener.onIAPMarketInfo(this.$result, null);
    }

    public MarketErrorTask(final ResultAPI result, final IAP.IAPMarketInfoListener listener)
    {
        this.$result = result;
        this.$listener = listener;
    }
}

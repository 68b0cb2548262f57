/*
 * Gathers market answers through its own onIAPMarketInfo, expecting one per entry in markets. When
 * the last answer arrives it posts a runnable to the handler, and that runnable builds the final
 * answer for the wrapped listener. The callback is synchronized, so responseCount and types change
 * for one caller at a time. The posted runnable later reads types on the handler's thread and sets
 * the initialized flag on IAPV2Impl.INSTANCE.
 */
package unnamed;

import android.os.Handler;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.iapv2.IAPV2BaseMarketAPI;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Collects the answers of all markets and reports the combined result once every market has answered.
 */
public final class MarketInfoCollector implements IAP.IAPMarketInfoListener
{
    /**
     * Number of answers received so far, compared with markets.size() to detect the last one.
     */
    public int responseCount;
    public final ArrayList<IAPV2Impl.IAPV2Market> markets;
    public final Handler handler;
    public final IAP.IAPMarketInfoListener listener;
    /**
     * Holds the first market type of each successful answer, in arrival order.
     */
    public ArrayList<IAP.IAPType> types;

    @Override
    public synchronized void onIAPMarketInfo(final ResultAPI result, final ArrayList<IAP.IAPType> mkt) {
        Intrinsics.checkNotNullParameter((Object)result, "result");
        LoggerImpl.INSTANCE.i("[HiveIAP] onMarketListener: " + result + ", market: " + mkt);
        ++this.responseCount;
        // Failed answers and answers with a null list still count toward responseCount but add
        // nothing. Only element 0 of a successful list is kept.
        if (result.isSuccess() && mkt != null) {
            this.types.add(mkt.get(0));
        }
        // The runnable is posted on the answer that makes the count equal markets.size(). Later
        // answers push the count past it, so they post nothing more.
        if (this.responseCount == this.markets.size()) {
            this.handler.post((Runnable)new Runnable() {
                @Override
                public final void run() {
                    final ArrayList<IAP.IAPType> list = new ArrayList<IAP.IAPType>();
                    final int size = MarketInfoCollector.this.types.size();
                    // With no collected types, the listener gets a network error with a null list
                    // and initialized is set to false.
                    if (size != 0) {
                        // Two or more types are copied into a new list and reported as success
                        // without touching selectedMarket. For example, three markets with two
                        // successes yield a two-element list.
                        if (size != 1) {
                            final Iterator<IAP.IAPType> iterator = MarketInfoCollector.this.types.iterator();
                            while (iterator.hasNext()) {
                                list.add(iterator.next());
                            }
                            IAPV2Impl.INSTANCE.setInitialized(true);
                            LoggerImpl.INSTANCE.d("[HiveIAP] onMarketListener: initialize response: success");
                            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, "success"), list);
                        }
                        else {
                            // Exactly one type: its value becomes selectedMarket before success is
                            // reported with a one-element list.
                            final IAPV2BaseMarketAPI instance = IAPV2Impl.INSTANCE;
                            IAPV2Impl.selectedMarket = MarketInfoCollector.this.types.get(0).getValue();
                            list.add(MarketInfoCollector.this.types.get(0));
                            instance.setInitialized(true);
                            final LoggerImpl instance2 = LoggerImpl.INSTANCE;
                            Objects.requireNonNull(instance);
                            instance2.d(Intrinsics.stringPlus("[HiveIAP] onMarketListener: initialize response: success, market: ", Integer.valueOf(IAPV2Impl.selectedMarket)));
                            listener.onIAPMarketInfo(new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.Success, "success"), list);
                        }
                    }
                    else {
                        IAPV2Impl.INSTANCE.setInitialized(false);
                        LoggerImpl.INSTANCE.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
                        listener.onIAPMarketInfo(new ResultAPI(ResultAPI.Companion.getNETWORK(), ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponseMarket market initialize error"), null);
                    }
                }
            });
        }
    }
    
    public MarketInfoCollector(final ArrayList<IAPV2Impl.IAPV2Market> markets, final Handler handler, final IAP.IAPMarketInfoListener listener) {
        this.markets = markets;
        this.handler = handler;
        this.listener = listener;
        this.types = new ArrayList<IAP.IAPType>();
    }
}

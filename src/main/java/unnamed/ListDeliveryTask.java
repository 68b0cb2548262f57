/*
 * Runnable that, when run, delivers a stored result and market type list to a stored listener.
 */
package unnamed;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;

import java.util.ArrayList;

public final class ListDeliveryTask implements Runnable
{
    public final ResultAPI $result;
    public final IAP.IAPMarketInfoListener $listener;
    public final ArrayList<IAP.IAPType> $types;

    @Override
    public final void run()
    {
        final IAP.IAPMarketInfoListener listener = this.$listener;
        final ResultAPI result = this.$result;
        final ArrayList<IAP.IAPType> types = this.$types;
        ArrayList<IAP.IAPType> list = null;
        // The list is passed on only for a successful result. On failure the listener receives
        // null even when types is non-null.
        if (result.isSuccess()) {
            list = types;
        }
        listener.onIAPMarketInfo(result, list);
    }

    public ListDeliveryTask(final ResultAPI result, final IAP.IAPMarketInfoListener listener, final ArrayList<IAP.IAPType> types)
    {
        this.$result = result;
        this.$listener = listener;
        this.$types = types;
    }
}

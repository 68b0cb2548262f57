/*
 * Looks up the device advertising ID and the limit-ad-tracking flag through Google Play services.
 * It then hands both to a Kotlin callback as one (id, limited) pair, or (null, null) if the lookup
 * fails.
 */
package app.hive;

import com.prilerex.hivecore.HiveCoreInitProvider;
import com.prilerex.hivecore.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AdIdFetcher implements Runnable {

    public final Function2<String, Boolean, Unit> callback;

    public AdIdFetcher(Function2<? super String, ? super Boolean, Unit> callback) {
        // Unchecked cast; the wildcard bounds only let callers pass callbacks with wider parameter
        // types.
        this.callback = (Function2<String, Boolean, Unit>) callback;
    }

    @Override
    public final void run() {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(HiveCoreInitProvider.Companion.getInitContext());
        } catch (Exception e) {
            Logger.INSTANCE.logHiveCore("[Platform] getAdvertisingClientInfo() Exception : " + e
                    , Logger.LogType.Warning);
        }

        // The callback is invoked once per run, with both arguments null when the lookup threw.
        callback.invoke(idInfo == null ? null : idInfo.getId(),
                idInfo == null ? null : idInfo.isLimitAdTrackingEnabled());
    }

}

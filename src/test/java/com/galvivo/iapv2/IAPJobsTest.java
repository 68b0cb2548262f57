/*
 * Robolectric tests of IAP v2 from an app started through IapApp, covering initialize, getShopInfo
 * and a purchase that the server refuses. Tests call initialize first, and the purchase test also
 * loads the shop before buying, using the helpers in that order. The helpers collect callback
 * values in AtomicReferences and assert success after AppStart.await.
 * BillingClient.answerNextBillingFlowWith sets a static answer for the next billing flow, which
 * stop clears with null.
 */
package com.galvivo.iapv2;

import static testsupport.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.iapv4.IapApp;
import com.prilerex.hivecore.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppStart;

/** IAP v2 from the app's start, signed in, against the platform stand-in and the Play stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IAPJobsTest {
    private AppStart app;

    @Before
    public void start() {
        app = IapApp.start();
    }

    @After
    public void stop() {
        BillingClient.answerNextBillingFlowWith(null);
        IapApp.stop(app);
    }

    private ArrayList<IAP.IAPType> initialize() {
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        AtomicReference<ArrayList<IAP.IAPType>> markets = new AtomicReference<>();
        // The result is set last, so once await returns on it the markets list is already stored.
        IAP.INSTANCE.initialize((r, list) -> {
            markets.set(list);
            result.set(r);
        });
        assertTrue("initialize: " + await(result), result.get().isSuccess());
        return markets.get();
    }

    private IAP.IAPShop shop() {
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        AtomicReference<IAP.IAPShop> shop = new AtomicReference<>();
        // As in initialize, the shop is stored before the result that await waits on.
        IAP.INSTANCE.getShopInfo("main", (r, iapShop, balance) -> {
            shop.set(iapShop);
            result.set(r);
        });
        assertTrue("getShopInfo: " + await(result), result.get().isSuccess());
        return shop.get();
    }

    @Test
    public void initializeAnswersThePlayStore() {
        assertEquals(Collections.singletonList(IAP.IAPType.GOOGLE_PLAYSTORE), initialize());
    }

    @Test
    public void getShopInfoAnswersTheServersShop() {
        initialize();
        IAP.IAPShop shop = shop();
        assertEquals("MAIN", shop.getLocationCode());
        List<String> pids = new ArrayList<>();
        for (IAP.IAPProduct p : shop.getProductList()) pids.add(p.getGamePid());
        Collections.sort(pids);
        // The product pids are sorted before comparison, so the order the server lists them in
        // does not matter.
        assertEquals(List.of("gem_100", "gem_500"), pids);
    }

    @Test
    public void purchaseIsRefusedByTheServersAnswer() throws Exception {
        initialize();
        shop();
        // The market product id is the app id followed by the game pid, so an app id of a.b gives
        // a.b.gem_100.
        String marketPid = Configuration.INSTANCE.getAppId() + ".gem_100";
        // The store hands over a purchase whose receipt the server cannot confirm.
        BillingClient.answerNextBillingFlowWith(new Purchase(new JSONObject()
                .put("productId", marketPid).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", "token-1").toString(), "unsigned"));
        // The purchase carries the signature "unsigned". The server's refusal comes back as
        // IAPServerDefaultError, with the server's message "receipt not verified".
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        IAP.INSTANCE.purchase("gem_100", null, (r, receipt) -> result.set(r));
        await(result);
        assertFalse(result.get().isSuccess());
        assertEquals(ResultAPI.Code.IAPServerDefaultError, result.get().getCode());
        assertEquals("receipt not verified", result.get().getMessage());
    }
}

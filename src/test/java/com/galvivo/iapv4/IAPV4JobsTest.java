package com.galvivo.iapv4;

import static testsupport.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.prilerex.hivecore.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformserver.IapEndpoints;
import testsupport.AppStart;

/**
 * IAP v4 from the app's start, signed in, against the platform stand-in. With no Google services
 * on the device the server offers the ONE store, whose stand-in takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPV4JobsTest {
    private AppStart app;

    @Before
    public void start() {
        app = IapApp.start();
    }

    @After
    public void stop() {
        IapApp.stop(app);
    }

    /** Purchases marketPid and returns the result, asserting that no receipt came with it. */
    private static ResultAPI purchaseWithoutReceipt(String marketPid) {
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        AtomicReference<Object> receipt = new AtomicReference<>("none");
        IAPV4.INSTANCE.purchase(marketPid, null, (r, iapV4Receipt) -> {
            receipt.set(iapV4Receipt);
            result.set(r);
        });
        await(result);
        assertNull(receipt.get());
        return result.get();
    }

    private ArrayList<IAPV4.IAPV4Type> connect() {
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        AtomicReference<ArrayList<IAPV4.IAPV4Type>> markets = new AtomicReference<>();
        IAPV4.INSTANCE.marketConnect((r, list) -> {
            markets.set(list);
            result.set(r);
        });
        assertTrue("marketConnect: " + await(result), result.get().isSuccess());
        return markets.get();
    }

    private String pid(String name) {
        return Configuration.INSTANCE.getAppId() + "." + name;
    }

    @Test
    public void marketConnectAnswersTheServersMarket() {
        assertEquals(Collections.singletonList(IAPV4.IAPV4Type.ONESTORE), connect());
        assertEquals(IAPV4.IAPV4Type.ONESTORE, IAPV4.INSTANCE.getSelectedMarket());
    }

    @Test
    public void getProductInfoAnswersTheServersProducts() {
        connect();
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        List<String> pids = new ArrayList<>();
        List<Double> prices = new ArrayList<>();
        IAPV4.INSTANCE.getProductInfo((r, products, balance) -> {
            for (IAPV4.IAPV4Product p : products) {
                pids.add(p.getMarketPid());
                prices.add(p.getPrice());
            }
            result.set(r);
        });
        assertTrue("getProductInfo: " + await(result), result.get().isSuccess());
        Collections.sort(pids);
        assertEquals(List.of(pid("gem_100"), pid("gem_500")), pids);
        assertTrue(prices.contains(1.99));
    }

    @Test
    public void purchaseEndsUnpaidWithTheStoresFailureCode() {
        connect();
        AtomicReference<ResultAPI> products = new AtomicReference<>();
        IAPV4.INSTANCE.getProductInfo((r, list, balance) -> products.set(r));
        await(products);
        ResultAPI result = purchaseWithoutReceipt(pid("gem_100"));
        assertFalse(result.isSuccess());
        assertEquals(ResultAPI.Code.IAPV4FailPayment, result.getCode());
        assertTrue(result.toString(), String.valueOf(result.getMessage()).endsWith("failed: 3"));
    }

    @Test
    public void amazonOfferedByTheServerTakesNoPayment() {
        IapEndpoints.offerMarkets(IapEndpoints.AMAZON_APPSTORE);
        try {
            assertEquals(Collections.singletonList(IAPV4.IAPV4Type.AMAZON_APPSTORE), connect());
            AtomicReference<ResultAPI> products = new AtomicReference<>();
            IAPV4.INSTANCE.getProductInfo((r, list, balance) -> products.set(r));
            assertTrue("getProductInfo: " + await(products), products.get().isSuccess());
            ResultAPI result = purchaseWithoutReceipt(pid("gem_100"));
            assertEquals(result.toString(), ResultAPI.Code.IAPV4FailPayment, result.getCode());
        } finally {
            IapEndpoints.offerMarkets();
        }
    }

    @Test
    public void restoreFindsNothingToRestore() {
        connect();
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        IAPV4.INSTANCE.restore((r, receipts) -> result.set(r));
        await(result);
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, result.get().getCode());
    }

    @Test
    public void restoreSubscriptionBeforeAnyProductInfoRestoresSubscriptions() {
        connect();
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        IAPV4.INSTANCE.restoreSubscription((r, receipts) -> result.set(r));
        await(result);
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, result.get().getCode());
        // ONE store subscriptions are of type "auto"; consumables ("inapp") are not what was asked.
        assertTrue(result.get().getMessage(), result.get().getMessage().contains("auto restore not owned"));
    }

    @Test
    public void transactionFinishOfAnUnknownIdFails() {
        connect();
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        AtomicReference<String> finished = new AtomicReference<>();
        IAPV4.INSTANCE.transactionFinish("no.such.item", (r, marketPid) -> {
            finished.set(marketPid);
            result.set(r);
        });
        await(result);
        assertFalse(result.get().isSuccess());
        assertEquals(ResultAPI.Code.IAPV4OneStoreFinishFail, result.get().getCode());
        assertEquals("no.such.item", finished.get());
    }
}

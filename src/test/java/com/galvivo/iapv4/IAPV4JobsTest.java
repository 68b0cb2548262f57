/*
 * Drives the in-app purchase API end to end from a started, signed-in app against the platform
 * server, checking market selection, product listing, failed purchases, the HIVE_LEBI balance and
 * charge flow, restores and transaction finishing. Each test gets a fresh app from start and loses
 * it in stop. The helpers connect and purchaseWithoutReceipt wrap the callback APIs in
 * AtomicReferences and block on await, so tests read as straight-line code. Tests that change the
 * server's offered markets reset them in a finally block, and most tests call connect before any
 * product or purchase call.
 */
package com.galvivo.iapv4;

import static testsupport.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.galvivo.AuthV4;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.authv4.AuthV4Keys;
import com.galvivo.base.Property;
import com.galvivo.ui.Resource;
import com.prilerex.hivecore.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import platformserver.IapEndpoints;
import testsupport.AppStart;

/**
 * IAP v4 from the app's start, signed in, against the platform stand-in. With no Google services
 * on the device the server offers the ONE store, whose stand-in takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPV4JobsTest {
    /**
     * Holds the app for the current test; start sets it before each test and stop hands it back
     * after.
     */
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
        // The receipt starts as the non-null marker "none", so the later assertNull only passes if
        // the callback really delivered a null receipt rather than never touching it.
        AtomicReference<Object> receipt = new AtomicReference<>("none");
        IAPV4.INSTANCE.purchase(marketPid, null, (r, iapV4Receipt) -> {
            // The receipt is stored before the result because await watches only the result, so
            // once await returns the receipt is already in place.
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
        // The message is built before isSuccess is read, so the call to await inside it does the
        // waiting; by the time result.get() runs, the callback has set it.
        assertTrue("marketConnect: " + await(result), result.get().isSuccess());
        return markets.get();
    }

    /**
     * Market pids are the app id plus a dot and the product name, e.g. app id "com.x" and
     * "gem_100" give "com.x.gem_100".
     */
    private String pid(String name) {
        return Configuration.INSTANCE.getAppId() + "." + name;
    }

    @Test
    public void marketConnectAnswersTheServersMarket() {
        assertEquals(Collections.singletonList(IAPV4.IAPV4Type.ONESTORE), connect());
        // Connecting with a single offered market also makes that market the selected one.
        assertEquals(IAPV4.IAPV4Type.ONESTORE, IAPV4.INSTANCE.getSelectedMarket());
    }

    @Test
    public void getProductInfoAnswersTheServersProducts() {
        connect();
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        List<String> pids = new ArrayList<>();
        List<Double> prices = new ArrayList<>();
        IAPV4.INSTANCE.getProductInfo((r, products, balance) -> {
            // Only pid and price are kept from each product; the balance argument is ignored.
            for (IAPV4.IAPV4Product p : products) {
                pids.add(p.getMarketPid());
                prices.add(p.getPrice());
            }
            result.set(r);
        });
        assertTrue("getProductInfo: " + await(result), result.get().isSuccess());
        // Sorted because the test does not rely on the order in which the products arrive.
        Collections.sort(pids);
        assertEquals(List.of(pid("gem_100"), pid("gem_500")), pids);
        assertTrue(prices.contains(1.99));
    }

    @Test
    public void purchaseEndsUnpaidWithTheStoresFailureCode() {
        connect();
        AtomicReference<ResultAPI> products = new AtomicReference<>();
        // Products are loaded and awaited first, so the purchase runs against an already fetched
        // product list.
        IAPV4.INSTANCE.getProductInfo((r, list, balance) -> products.set(r));
        await(products);
        ResultAPI result = purchaseWithoutReceipt(pid("gem_100"));
        assertFalse(result.isSuccess());
        assertEquals(ResultAPI.Code.IAPV4FailPayment, result.getCode());
        // String.valueOf keeps a null message from throwing, so the check fails cleanly instead.
        assertTrue(result.toString(), String.valueOf(result.getMessage()).endsWith("failed: 3"));
    }

    /** With only market offered by the server, connects to it, loads the products and buys gem_100 unpaid. */
    private ResultAPI purchaseFromTheOfferedMarket(int market, IAPV4.IAPV4Type type) {
        // Only the given market is offered while the body runs; the no-argument call in finally
        // runs even when an assertion throws.
        IapEndpoints.offerMarkets(market);
        try {
            assertEquals(Collections.singletonList(type), connect());
            AtomicReference<ResultAPI> products = new AtomicReference<>();
            IAPV4.INSTANCE.getProductInfo((r, list, balance) -> products.set(r));
            assertTrue("getProductInfo: " + await(products), products.get().isSuccess());
            ResultAPI result = purchaseWithoutReceipt(pid("gem_100"));
            // The result is used as the message so a failure shows the whole result.
            assertEquals(result.toString(), ResultAPI.Code.IAPV4FailPayment, result.getCode());
            return result;
        } finally {
            IapEndpoints.offerMarkets();
        }
    }

    @Test
    public void amazonOfferedByTheServerTakesNoPayment() {
        purchaseFromTheOfferedMarket(IapEndpoints.AMAZON_APPSTORE, IAPV4.IAPV4Type.AMAZON_APPSTORE);
    }

    @Test
    public void huaweiOfferedByTheServerReportsTheFailedPurchaseIntent() {
        ResultAPI result = purchaseFromTheOfferedMarket(IapEndpoints.HUAWEI_APPGALLERY, IAPV4.IAPV4Type.HUAWAI_APPGALLERY);
        assertTrue(result.toString(), result.getMessage().contains("createPurchaseIntent - failed"));
    }

    @Test
    public void lebiForAMemberHasNoBalanceRefusesThePurchaseAndServesTheChargePage() throws Exception {
        // The same finally reset as in purchaseFromTheOfferedMarket applies here.
        IapEndpoints.offerMarkets(IapEndpoints.HIVE_LEBI);
        try {
            // Lebi takes a HIVE member: the guest signs out and in again through the member login page.
            AtomicReference<ResultAPI> out = new AtomicReference<>();
            AuthV4.INSTANCE.signOut(out::set);
            await(out);
            AtomicReference<ResultAPI> member = new AtomicReference<>();
            AuthV4.INSTANCE.signIn(AuthV4.ProviderType.HIVE, (r, player) -> member.set(r));
            Dialog login = app.startUi();
            WebView page = login.findViewById(Resource.INSTANCE.getViewId(login.getContext(), "hive_authv4_webview"));
            // The first link from the login page, requested with this device's DID in a JSON body,
            // is the sign-in link fed to the web view.
            String signIn = AppStart.links(app.platformUrl + "/main/login", new JSONObject()
                    .put("did", Property.Companion.getINSTANCE().getValue(AuthV4Keys.DID)).toString()).get(0);
            // The web view client must claim this link, which completes the HIVE sign-in that
            // member waits on.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn));
            assertTrue("signIn HIVE: " + await(member), member.get().isSuccess());

            assertEquals(Collections.singletonList(IAPV4.IAPV4Type.HIVE_LEBI), connect());
            AtomicReference<ResultAPI> products = new AtomicReference<>();
            IAPV4.INSTANCE.getProductInfo((r, list, balance) -> products.set(r));
            assertTrue("getProductInfo: " + await(products), products.get().isSuccess());
            AtomicReference<Integer> balance = new AtomicReference<>();
            // A failed balance call is stored as -1, so the following check of 0 cannot pass on an
            // error.
            IAPV4.INSTANCE.getBalanceInfo((r, b) -> balance.set(r.isSuccess() ? b : -1));
            assertEquals(0, (int) await(balance));

            // The balance does not cover the price: the charge dialog asks, and charging is refused.
            AtomicReference<ResultAPI> bought = new AtomicReference<>();
            IAPV4.INSTANCE.purchase(pid("gem_100"), null, (r, receipt) -> bought.set(r));
            Dialog ask = app.startUi();
            View charge = ask.findViewById(Resource.INSTANCE.getViewId(ask.getContext(), "hive_default_popup_dialog_main_button"));
            // An ACTION_UP at (1, 1) taps the main button of the charge dialog; the looper is then
            // idled so the click and its network call can run.
            charge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // The member has a balance of 0, so the purchase does not go through and ends with the
            // Lebi network error code.
            assertEquals(ResultAPI.Code.IAPV4LebiPurchaseNetworkError, await(bought).getCode());

            // showCharge: the charge page is served; closing it answers the balance again.
            AtomicReference<Integer> after = new AtomicReference<>();
            IAPV4.INSTANCE.showCharge((r, b) -> after.set(b));
            Dialog chargePage = app.startUi();
            // The charge page is requested for the signed-in player's id; dismissing the dialog is
            // what makes showCharge answer with the balance.
            AppStart.page(app.platformUrl + "/module/api", "vid=" + AuthV4.INSTANCE.getPlayerInfo().getPlayerId());
            chargePage.dismiss();
            assertEquals(0, (int) await(after));
        } finally {
            IapEndpoints.offerMarkets();
        }
    }

    @Test
    public void restoreFindsNothingToRestore() {
        connect();
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        // Only the result code is checked; the receipts list is ignored.
        IAPV4.INSTANCE.restore((r, receipts) -> result.set(r));
        await(result);
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, result.get().getCode());
    }

    @Test
    public void restoreSubscriptionBeforeAnyProductInfoRestoresSubscriptions() {
        connect();
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        // Called right after connect, with no getProductInfo before it, to show subscription
        // restore does not need the product list.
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
        // An id the store never sold cannot be finished; the callback echoes the id it was given,
        // which the last check confirms.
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

/*
 * Checks the profile rules directly on Game, with no HTTP. Each test starts from a new profile in
 * a temporary store, with the clock pinned at T seconds. buy builds the quote a client sends, row
 * reads the profile's live currency rows, and at moves the clock and ticks the energy. Clock is
 * static, so the @After hook must put a real source back or later tests would see the pinned time.
 */
package com.welsano.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The game rules the handlers lean on: payment, the energy clock and XP levels. */
public class OfflineRulesTest {

    static final long T = 1700000000L; // seconds

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Ctx ctx;
    Game g;

    @Before public void profile() throws Exception {
        // Clock takes milliseconds, hence T * 1000. Pinning it before createProfile starts the
        // energy clock at T, which the energy test's offsets count from.
        Clock.setFixed(T * 1000);
        Assets assets = Assets.dir(OfflineClient.ASSETS);
        ctx = new Ctx(new Schema(Json.parseMap(assets.readText("schema.json"))), new Store(tmp.newFolder()),
                new Data(assets), new Session(), 0);
        g = Game.of(ctx);
        ProfileHandlers.createProfile(ctx, g);
    }

    @After public void realClock() {
        Clock.set(new Clock.Source() { public long now() { return System.currentTimeMillis(); } });
    }

    static Msg buy(Object... quote) {
        List<Object> cur = new ArrayList<Object>(), tok = new ArrayList<Object>();
        for (Object q : quote) {
            // Currencies go in with amount 0, and any non-String becomes a money token of count 1.
            // What is charged comes from the price array given to pay, not from the quote.
            if (q instanceof String) cur.add(Game.m("currency", q, "amount", 0L));
            else tok.add(Game.m("entityId", q, "count", 1L));
        }
        Msg m = new Msg("NynpProfile::BuyVehicleRequest");
        return m.set("payment", Game.m("price", Game.m("currencies", cur, "moneyTokens", tok)));
    }

    Map<String, Object> row(String currency) {
        // Returns the profile's own row map, so a put on it changes the balance that pay then
        // spends.
        for (Object o : g.currencyView()) if (currency.equals(Json.asMap(o).get("currency"))) return Json.asMap(o);
        return null;
    }

    @Test public void paymentSpendsFreeBeforePaidAndFallsToTheCurrencyThePriceTakes() {
        row("CO").put("paid", 50L); // CO: 100 free, 50 paid
        // Each price slot is one currency's amount, and -1 marks a currency the price does not
        // take. 120 CO against 100 free and 50 paid takes all 100 free first, then 20 paid,
        // leaving 0 and 30.
        Game.Pay p = g.pay(buy("CO"), new long[]{120, -1, -1, -1, -1}, 0);
        assertTrue(p.ok());
        assertEquals(0L, row("CO").get("free"));
        assertEquals(30L, row("CO").get("paid"));
        Map<String, Object> change = Json.asMap(Json.asList(Json.asMap(p.payment.get("moneyChange")).get("currencies")).get(0));
        assertEquals(-100L, change.get("freeDelta"));
        assertEquals(-20L, change.get("paidDelta"));

        // a quoted currency the price does not take falls to the one it takes
        assertTrue(g.pay(buy("CO"), new long[]{-1, 5, -1, -1, -1}, 0).ok());
        // The quote names CO, which this price does not take, so the 5 comes from DI's slot: 20
        // free less 5 leaves 15.
        assertEquals(15L, row("DI").get("free"));
        // With every slot at -1 there is no currency left to fall to, and pay reports error IA.
        assertEquals("IA", g.pay(buy("CO"), new long[]{-1, -1, -1, -1, -1}, 0).error.val);
    }

    @Test public void aMoneyTokenPaysInsteadOfMoneyOnceHeld() {
        // The third argument names the token the price takes. The profile holds one, so the token
        // is spent and DI keeps its 20 even though the price also names 50 DI.
        assertTrue(g.pay(buy(1001L), new long[]{5000, 50, -1, -1, -1}, 1001).ok());
        assertEquals(0, g.itemCount("moneyTokens", 1001));
        assertEquals(20L, row("DI").get("free"));
        assertEquals("IM", g.pay(buy(1001L), new long[]{5000, 50, -1, -1, -1}, 1001).error.val);
        // a slot-less price is paid with the token even when the client did not name it
        g.addItem("moneyTokens", 1001, 1);
        assertTrue(g.pay(buy("CO"), new long[]{-1, -1, -1, -1, -1}, 1001).ok());
        assertEquals(0, g.itemCount("moneyTokens", 1001));
    }

    void at(long sec) {
        Clock.setFixed(sec * 1000);
        g.tickEnergy();
    }

    long energy() { return Json.asLong(g.energyRow().get("energy"), -1); }

    @Test public void energyGrowsOnePerIntervalUpToTheCapAndIsSpentOnlyWhenThere() {
        g.setEnergy(10);
        // One energy comes per 300 s interval; 299 s in is not yet a whole interval, so nothing is
        // added.
        at(T + 299);
        assertEquals(10, energy());
        at(T + 650); // two whole intervals; the 50 s begun count towards the next
        assertEquals(12, energy());
        assertEquals(T + 600, g.energyRow().get("time"));
        at(T + 900);
        assertEquals(13, energy());
        at(T + 100000);
        // Far past the cap, energy stops at 60 and time jumps to now, so no leftover seconds carry
        // over while full.
        assertEquals(60, energy());
        assertEquals(T + 100000, g.energyRow().get("time"));

        Msg race = new Msg("NynpProfile::StartSeasonRaceRequest");
        // Asking 100 against 60 held fails with EM and takes nothing.
        assertEquals("EM", g.spendEnergy(race, 100, 100).val);
        assertEquals(60, energy());
        g.energyRow().put("unlimited", T + 100000 + 60);
        // An unlimited time still ahead of now makes the spend succeed (null) without touching the
        // count.
        assertNull(g.spendEnergy(race, 100, 100));
        assertEquals(60, energy());
    }

    @Test public void levelsNeedTheirXpAndRaiseTheEnergyCap() {
        Msg up = new Msg("NynpProfile::LevelUpRequest");
        assertEquals("NA", ProfileHandlers.levelUp(up, ctx, g).val);
        g.addXp(150);
        g.setEnergy(30);
        assertEquals("OK", ProfileHandlers.levelUp(up, ctx, g).val);
        assertEquals(2, g.level());
        // Reaching level 2 needs the 150 XP granted, and the level-up lifts energy from 30 to 65,
        // the new maximum.
        assertEquals(65, energy());
        assertEquals(65L, g.energyRow().get("maximum"));
        // Skipping from 2 to 4 is refused with NA. A level with no XP entry (xpForLevel gives -1)
        // gets IA. Neither changes the level, and XP is not spent by levelling.
        assertEquals("NA", ProfileHandlers.levelUp(new Msg(up.cls).set("newLevel", 4L), ctx, g).val);
        assertEquals(-1, g.xpForLevel(9));
        assertEquals("IA", ProfileHandlers.levelUp(new Msg(up.cls).set("newLevel", 9L), ctx, g).val);
        assertEquals(Arrays.asList(2L, 150L), Arrays.asList(g.level(), g.xp()));
    }
}

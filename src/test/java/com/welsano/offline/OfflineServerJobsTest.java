/*
 * Runs the whole offline server for each test. OfflineClient starts it on a fresh data folder with
 * the clock pinned at T0 ms. call sends a request class with key/value fields and returns the
 * decoded reply, and http reaches raw paths. Replies are checked by class suffix, cat and val, and
 * balance adds free and paid from a profile reply. Most tests begin with InitRequest because no
 * profile exists until then. The @After hook stops the server and gives the static Clock a real
 * source again.
 */
package com.welsano.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** One test per job group of the offline server, over HTTP with Codec-built messages. */
public class OfflineServerJobsTest {

    static final String P = "NynpProfile::";
    static final long T0 = 1700000000000L; // a fixed "now" in ms

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    OfflineClient c;

    @Before public void start() throws Exception {
        Clock.setFixed(T0);
        c = new OfflineClient(tmp.newFolder("data"));
    }

    @After public void stop() {
        c.stop();
        Clock.set(new Clock.Source() { public long now() { return System.currentTimeMillis(); } });
    }

    /**
     * Wraps the items in an ArrayList so the expected lists compare by element with the decoded
     * List values.
     */
    static List<Object> list(Object... items) { return new ArrayList<Object>(Arrays.asList(items)); }

    static Map<String, Object> payWith(String currency) {
        // The quote's amount is 0 because the server charges its own price, so only the choice of
        // currency matters.
        return Game.m("price", Game.m("currencies", list(Game.m("currency", currency, "amount", 0L)), "moneyTokens", list()));
    }

    static long balance(Msg profileReply, String currency) {
        Map<String, Object> session = Json.asMap(profileReply.getMap("profile").get("session"));
        for (Object o : Json.asList(session.get("currencies"))) {
            Map<String, Object> r = Json.asMap(o);
            // Free and paid count together; a currency missing from the session gives -1.
            if (currency.equals(r.get("currency"))) return Json.asLong(r.get("free"), 0) + Json.asLong(r.get("paid"), 0);
        }
        return -1;
    }

    long balance(String currency) throws Exception {
        return balance(c.call(P + "GetPlayerProfileRequest"), currency);
    }

    @Test public void cdsManifestNamesThePortTheServerListensOn() throws Exception {
        Map<String, Object> manifest = Json.parseMap(new String(c.http("GET", "/cds/manifest", null).body, "UTF-8"));
        Map<String, Object> game = Json.asMap(Json.asList(manifest.get("serverMap")).get(0));
        // The expected URLs carry c.port, so the manifest must name whatever port this server
        // took, not a fixed one.
        assertEquals("http://127.0.0.1:" + c.port + "/nynp/http/stream/discovery", game.get("server_url"));
        assertEquals("http://127.0.0.1:" + c.port + "/cdn/", game.get("cdn_url"));
    }

    @Test public void builtinsAnswerDiscoveryHeartbeatLoginTimeConfigAndCds() throws Exception {
        Msg d = c.call("NynpDiscovery::DiscoveryRequest", "apiVersion", 9L);
        assertEquals("OK", d.val);
        String uri = (String) Json.asMap(d.getList("frontEndAddresses").get(0)).get("uri");
        assertEquals("http://127.0.0.1:" + c.port + "/nynp/http/stream/frontend", uri);
        // apiVersion 9 is accepted, and 8 is answered with the incompatible-version class instead
        // of OK.
        assertEquals("NynpDiscovery::DiscoveryResponseIncompatibleVersion",
                c.call("NynpDiscovery::DiscoveryRequest", "apiVersion", 8L).cls);
        assertEquals("OK", c.call("NynpGlobal::HeartbeatRequest").val);
        assertEquals("OK", c.call("NynpGlobal::HealthCheckRequest").val);
        Msg login = c.call("NynpFrontEnd::LoginRequest");
        assertEquals(1001L, login.getLong("userId", 0));
        // Server time is the pinned clock, T0 in ms.
        assertEquals(T0, c.call("NynpFrontEnd::GetServerTimeRequest").getLong("serverTimeMS", 0));
        Msg cfg = c.call("NynpAppConfig::GetConfigRequest", "items",
                list(Game.m("component", Builtin.id16("GM"), "item", Builtin.id16("DC"))));
        assertEquals(1, cfg.getList("values").size());
        assertEquals(100L, Json.asMap(cfg.getList("values").get(0)).get("intValue"));

        OfflineClient.Reply country = c.http("GET", "/cds/country", null);
        assertTrue(new String(country.body, "UTF-8").contains("\"country_code\":\"US\""));
        assertTrue(new String(c.http("GET", "/cds/manifest", null).body, "UTF-8").contains("stream/discovery"));
        OfflineClient.Reply redirect = c.http("GET", "/nynp/http/stream/discovery", null);
        assertEquals(302, redirect.code);
        assertTrue(redirect.conn.getHeaderField("Location").endsWith("/nynp/http/stream/frontend"));
        // a raw heartbeat as the wire spells it, asking for notifications
        OfflineClient.Reply hb = c.http("POST", "/x", new byte[]{0x20, 0x20, 0x48, 0x42, 0, 0, 0x0e, 1, 0, 0, 0, 0, 0x20, 0x20});
        // The header counts the messages in the reply body, and the server's own codec decodes
        // that body to a single heartbeat OK.
        assertEquals("1", hb.conn.getHeaderField("X-Nynp-Message-Count"));
        assertEquals("NynpGlobal::HeartbeatResponseOK", c.server.codec().decode(hb.body).get(0).cls);
    }

    @Test public void profileInitGetAndDailyLogin() throws Exception {
        // Before InitRequest there is no profile, so a GET gets the NE reply class rather than a
        // profile.
        assertEquals("NynpProfile::GetPlayerProfileResponseNE", c.call(P + "GetPlayerProfileRequest").cls);
        Msg init = c.call(P + "InitRequest");
        assertEquals(Boolean.TRUE, init.get("newProfile"));
        // A new profile starts with 100 CO, money token 1001 and three daily tasks. Daily login
        // mode is FL on the first Init and SA on a repeat the same day.
        assertEquals("FL", init.getMap("dailyLogin").get("mode"));
        assertEquals(3, Json.asList(init.getMap("tasks").get("daily")).size());
        Msg get = c.call(P + "GetPlayerProfileRequest", "includeInventory", true);
        assertEquals(100L, balance(get, "CO"));
        assertEquals(list(Game.m("entityId", 1001L, "count", 1L)), get.getMap("inventory").get("moneyTokens"));

        Msg again = c.call(P + "InitRequest");
        assertEquals(Boolean.FALSE, again.get("newProfile"));
        assertEquals("SA", again.getMap("dailyLogin").get("mode"));

        // Moving the pinned clock a day ahead makes the next daily login consecutive: day 2,
        // reward 2002, and two unclaimed mails.
        Clock.setFixed(T0 + 86400000L);
        Map<String, Object> next = c.call(P + "DailyReInitRequest").getMap("dailyLogin");
        assertEquals("CE", next.get("mode"));
        assertEquals(2L, next.get("consecutiveDays"));
        assertEquals(2002L, Json.asMap(next.get("reward")).get("rewardId"));
        assertEquals(2L, c.call(P + "GetMailCountRequest").getLong("unclaimedCount", 0));
    }

    @Test public void energyIsSpentAndRefilledAndPaymentFailsForWantOfMoney() throws Exception {
        c.call(P + "InitRequest");
        Msg race = c.call(P + "StartSeasonRaceRequest", "seasonId", 4001L, "seriesId", 1L, "raceId", 1L,
                "loanerVehicleId", 5101L, "energy", Game.m("priceEnergy", 5L));
        // The race takes its priceEnergy of 5 from a new profile's 60, leaving 55.
        assertEquals(55L, race.getMap("energy").get("energy"));
        Msg refill = c.call(P + "BuyEnergyRefillRequest", "payment", payWith("DI"));
        assertEquals("OK", refill.val);
        assertEquals(60L, refill.getMap("energy").get("energy"));
        assertEquals(18L, balance("DI")); // 5 of 60 missing: ceil(5 * 20 / 60) = 2 diamonds
        // A second refill with no payment, with energy now full, is answered with the PFFU class.
        assertEquals("NynpProfile::BuyEnergyRefillResponsePFFU", c.call(P + "BuyEnergyRefillRequest").cls);

        Msg buy = c.call(P + "BuyVehicleRequest", "vehicleId", 5101L, "payment", payWith("CO"));
        // Buying 5101 with 100 CO fails as PF with MM and takes nothing: the balance stays 100 and
        // no vehicle is added.
        assertEquals("PF", buy.cat);
        assertEquals("MM", buy.val);
        assertEquals(100L, balance("CO"));
        assertEquals(list(), c.call(P + "GetPlayerProfileRequest", "includeInventory", true).getMap("inventory")
                .get("vehicles"));
    }

    @Test public void mailAndTasks() throws Exception {
        c.call(P + "InitRequest");
        Map<String, Object> mail = Json.asMap(c.call(P + "GetMailListRequest").getList("messages").get(0));
        Msg got = c.call(P + "CollectMailRequest", "mailId", mail.get("mailId"));
        assertEquals("OK", got.val);
        // The first mail pays 100 CO, taking the balance from 100 to 200; collecting it again
        // fails with AE.
        assertEquals(200L, balance("CO"));
        assertEquals("AE", c.call(P + "CollectMailRequest", "mailId", mail.get("mailId")).val);

        Msg tasks = c.call(P + "GetTaskProgressRequest", "includeDaily", true, "includeGlobal", true);
        assertEquals(3, Json.asList(tasks.getMap("tasks").get("daily")).size());
        assertEquals(2, Json.asList(tasks.getMap("tasks").get("global")).size());
        Msg p = c.call(P + "ProgressDailyTaskRequest", "taskId", 3001L, "update", Game.m("change", "AD", "delta", 5L));
        // A delta of 5 on task 3001 leaves currentValue at 3 with state FI, so progress stops at
        // 3. Task 3002 was never progressed and cannot be closed.
        assertEquals("FI", p.getMap("progress").get("state"));
        assertEquals(3L, p.getMap("progress").get("currentValue"));
        assertEquals("NynpProfile::CloseDailyTaskResponseDS", c.call(P + "CloseDailyTaskRequest", "taskId", 3002L).cls);
        // a repeated id closes and pays once
        Msg closed = c.call(P + "CloseDailyTaskMultiRequest", "taskIds", list(3001L, 3001L));
        // The duplicate 3001 yields one result and one payout, so CO goes from 200 to 250.
        assertEquals(1, closed.getList("results").size());
        assertEquals(250L, balance("CO"));
    }

    @Test public void seasonRaceStartAndFinish() throws Exception {
        c.call(P + "InitRequest");
        // Season 4002 refuses the start with PFRL, and instance id 9, which no vehicle of this
        // profile has, gets PFVM. Only the loaner start below gets a race token.
        assertEquals("NynpProfile::StartSeasonRaceResponsePFRL",
                c.call(P + "StartSeasonRaceRequest", "seasonId", 4002L, "seriesId", 1L, "raceId", 1L, "loanerVehicleId", 5101L).cls);
        assertEquals("NynpProfile::StartSeasonRaceResponsePFVM",
                c.call(P + "StartSeasonRaceRequest", "seasonId", 4001L, "vehicleInstanceId", 9L).cls);
        long token = c.call(P + "StartSeasonRaceRequest", "seasonId", 4001L, "seriesId", 1L, "raceId", 1L,
                "loanerVehicleId", 5101L).getLong("raceToken", 0);
        // The started race stays active until it is finished, and GetActiveRace returns its token.
        assertEquals(token, c.call(P + "GetActiveRaceRequest").getLong("raceToken", -1));
        Msg fin = c.call(P + "FinishSeasonRaceRequest", "raceToken", token, "finishTime", 44000L, "finishPosition", 1L);
        assertEquals("OK", fin.val);
        for (String k : new String[]{"raceReward0", "raceReward1", "raceReward2", "raceReward3"}) assertNotNull(k, fin.get(k));
        assertNull(fin.get("seriesComplete"));
        // Finishing consumes the token, so the same finish again fails with PF.
        assertEquals("PF", c.call(P + "FinishSeasonRaceRequest", "raceToken", token, "finishTime", 44000L).cat);
        Map<String, Object> season = c.call(P + "GetSeasonProgressRequest", "seasonId", 4001L).getMap("season");
        Map<String, Object> race = Json.asMap(Json.asList(Json.asMap(Json.asList(season.get("series")).get(0)).get("races")).get(0));
        // First place in 44000 gives the race 3 stars and puts 4001 among the seasons with
        // progress.
        assertEquals(3L, race.get("stars"));
        assertEquals(list(4001L), c.call(P + "GetSeasonsWithProgressRequest").getList("seasonIds"));
        // race 2 is open now
        assertEquals("OK", c.call(P + "StartSeasonRaceRequest", "seasonId", 4001L, "seriesId", 1L, "raceId", 2L,
                "loanerVehicleId", 5101L).val);
    }

    @Test public void vehiclePurchaseAndUpgrade() throws Exception {
        c.call(P + "InitRequest");
        // Adding 900 to the starting 100 makes 1000, so 5101's price is 500, judged by the balance
        // after.
        c.call(P + "AddCashRequest", "currencies", list(Game.m("currency", "CO", "amount", 900L)));
        Msg buy = c.call(P + "BuyVehicleRequest", "vehicleId", 5101L, "payment", payWith("CO"));
        assertEquals("OK", buy.val);
        assertEquals(500L, balance("CO"));
        long id = Json.asLong(buy.getMap("vehicle").get("instanceId"), 0);
        // the coupe is paid with the starter money token
        Msg coupe = c.call(P + "BuyVehicleRequest", "vehicleId", 5102L, "payment", Game.m("price",
                Game.m("currencies", list(), "moneyTokens", list(Game.m("entityId", 1001L, "count", 1L)))));
        assertEquals(1L, coupe.getMap("vehicle").get("rarity"));
        assertEquals("NynpProfile::BuyVehicleResponseNE", c.call(P + "BuyVehicleRequest", "vehicleId", 5103L).cls);

        Map<String, Object> slot = Game.m("area", "EN", "level", 1L, "branch", 1L);
        Msg part = c.call(P + "InstallPartRequest", "vehicleInstanceId", id, "slot", slot, "partId", 5201L);
        // The part install runs a 600 s timer from the pinned now and costs 100 CO (500 to 400).
        assertEquals(T0 / 1000 + 600, part.getLong("finishTime", 0));
        assertEquals(400L, balance("CO"));
        assertEquals("IA", c.call(P + "InstallPartRequest", "vehicleInstanceId", id, "slot",
                Game.m("area", "EN", "level", 3L, "branch", 1L), "partId", 5201L).val); // not installable
        Msg hurry = c.call(P + "HurryInstallPartRequest", "vehicleInstanceId", id, "slot", slot, "partId", 5201L,
                "remainingSeconds", 300L);
        // The clock is pinned, so 600 s are still left on the timer: a claimed 300 is answered DS,
        // and only the true 600 is accepted.
        assertEquals("DS", hurry.val);
        assertEquals("OK", c.call(P + "HurryInstallPartRequest", "vehicleInstanceId", id, "slot", slot, "partId", 5201L,
                "remainingSeconds", 600L).val);
        assertEquals(14L, balance("DI")); // 6 diamonds for the whole timer
    }

    @Test public void clansAndFriendsAreNotAvailableOffline() throws Exception {
        assertEquals("NynpFriend::SendInviteResponseNE", c.call("NynpFriend::SendInviteRequest", "userId", 7L).cls);
        assertEquals("NynpClan::CreateClanResponseNA", c.call("NynpClan::CreateClanRequest").cls);
        // Friends and clans answer with the NE and NA classes, and the friend list comes back
        // empty rather than as an error.
        assertEquals(list(), c.call("NynpFriend::GetFriendListRequest").getList("list"));
    }

    @Test public void profileSurvivesStopAndStart() throws Exception {
        c.call(P + "InitRequest");
        assertEquals("OK", c.call(P + "SetNickNameRequest", "nickName", "Ace").val);
        c.stop();
        // A new client on the same data folder reads the stored profile back: the nickname is kept
        // and Init no longer sees a new profile.
        c = new OfflineClient(c.dataDir);
        Msg name = c.call(P + "GetProfileNameRequest");
        assertEquals("Ace", name.getMap("name").get("nickName"));
        assertEquals(Boolean.FALSE, c.call(P + "InitRequest").get("newProfile"));
    }
}

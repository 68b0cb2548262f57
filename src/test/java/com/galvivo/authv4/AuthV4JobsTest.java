/*
 * Robolectric tests that drive the AuthV4 sign-in flows end to end, from an app start against the
 * local platform server reached through PlatformServer and its endpoint classes. Each test calls
 * setup before any sign-in, connect or profile call, because those calls rely on the state setup
 * leaves behind. The helpers turn the SDK's callbacks into values: they store the arguments in an
 * AtomicReference and pass it to AppStart.await before reading it. State shared between tests
 * lives in AuthV4Impl statics, the Property store and the server's routes, so the Before method
 * empties the saved keys and the After method clears the player, the progress flags and the added
 * routes.
 */
package com.galvivo.authv4;

import static testsupport.AppStart.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.ui.Resource;
import com.prilerex.hivecore.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.AuthEndpoints;
import platformserver.AuthV4Endpoints;
import platformserver.PlatformServer;
import platformserver.ProvisionEndpoints;
import testsupport.AppStart;

/** AuthV4 jobs from the app's start against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthV4JobsTest {
    /**
     * The running app for the current test, created fresh in start and closed in stop; its server
     * field is the platform server that tests add routes to.
     */
    private AppStart app;

    @Before
    public void start() {
        app = AppStart.start();
        // The SDK keeps its player in statics and the property file: start each test as a new device.
        for (String key : new String[]{AuthV4Keys.DID, AuthV4Keys.PLAYER_INFO_SERIALIZE, AuthV4Keys.HIVE_SESSION,
                AuthV4Keys.HIVE_MEMBER_SESSION, AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER}) {
            // Each key is overwritten with an empty string using SaveEmptyString, so a value saved
            // by an earlier test does not carry over. The first test relies on this when it
            // expects setup to report isAutoSignIn false, and the helper test relies on it for
            // IMPLIFIED_SIGNED_IN_EVER.
            Property.Companion.getINSTANCE().setValue(key, "", Property.PropertySaveOption.SaveEmptyString);
        }
    }

    @After
    public void stop() throws Exception {
        // Dropping the in-memory player keeps the next test's setup from seeing this test's player
        // before start empties the saved keys.
        AuthV4Impl.INSTANCE.setPlayerInfo(null);
        // Only the maintenance-exit test turns this on; it is turned off here so that later tests
        // run with it off.
        ConfigurationImpl.INSTANCE.setExitEventEnabled(false);
        // A test that stops in the middle of a setup or sign-in leaves its flag set in the object.
        for (String flag : new String[]{"isInProgressSetup", "isInProgressSign"}) {
            // The flags are private, so reflection is the only way to reach them; if either field
            // is renamed, getDeclaredField throws NoSuchFieldException and every test then fails
            // at teardown.
            Field f = AuthV4Impl.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(AuthV4Impl.INSTANCE, false);
        }
        // the stand-in outlives the test: drop the routes a test put in
        app.server.reset();
        // The app is stopped last, after the SDK state it held and the server routes have been
        // cleared.
        app.stop();
    }

    /**
     * Returns setup's four callback arguments in order: [0] the ResultAPI, [1] the isAutoSignIn
     * Boolean, [2] the DID String and [3] the providers. Callers cast by index, so this order must
     * match theirs.
     */
    private static Object[] setup() throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        AuthV4.INSTANCE.setup((result, isAutoSignIn, did, providers) -> answer.set(new Object[]{result, isAutoSignIn, did, providers}));
        return await(answer);
    }

    /**
     * Returns [0] the ResultAPI and [1] the PlayerInfo; the stale-token test expects [1] to be
     * null on a failed AUTO sign-in.
     */
    private static Object[] signIn(AuthV4.ProviderType type) throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        AuthV4.INSTANCE.signIn(type, (result, playerInfo) -> answer.set(new Object[]{result, playerInfo}));
        return await(answer);
    }

    /**
     * Shortcut for tests that need any signed-in player: it runs setup and then a GUEST sign-in,
     * asserts that both succeed with the result text as the failure message, and returns the new
     * player.
     */
    private static AuthV4.PlayerInfo guest() throws InterruptedException {
        Object[] s = setup();
        assertTrue(String.valueOf(s[0]), ((ResultAPI) s[0]).isSuccess());
        Object[] g = signIn(AuthV4.ProviderType.GUEST);
        assertTrue(String.valueOf(g[0]), ((ResultAPI) g[0]).isSuccess());
        return (AuthV4.PlayerInfo) g[1];
    }

    /**
     * Follows the whole guest path. Setup reports a non-empty DID that is also stored under
     * AuthV4Keys.DID, a guest sign-in yields a positive player id and a non-empty token, and
     * getPlayerInfo then holds that same player.
     */
    @Test
    public void guestSignInGetsAPlayerFromTheStandInAndAutoSignInKeepsIt() throws Exception {
        Object[] s = setup();
        assertTrue(String.valueOf(s[0]), ((ResultAPI) s[0]).isSuccess());
        // This is false because start emptied the saved player, so there is nothing to sign in
        // automatically.
        assertFalse((Boolean) s[1]);
        String did = (String) s[2];
        assertFalse(did.isEmpty());
        assertEquals(did, Property.Companion.getINSTANCE().getValue(AuthV4Keys.DID));

        Object[] g = signIn(AuthV4.ProviderType.GUEST);
        assertTrue(String.valueOf(g[0]), ((ResultAPI) g[0]).isSuccess());
        AuthV4.PlayerInfo player = (AuthV4.PlayerInfo) g[1];
        assertTrue(player.getPlayerId() > 0);
        assertFalse(player.getPlayerToken().isEmpty());
        assertEquals(player.getPlayerId(), AuthV4.INSTANCE.getPlayerInfo().getPlayerId());

        // A saved player makes the next start an automatic sign-in of the same player.
        AuthV4Impl.INSTANCE.setPlayerInfo(null);
        // Only the in-memory player was dropped and the saved copy remains, which is what makes
        // this setup answer isAutoSignIn true.
        Object[] again = setup();
        assertTrue((Boolean) again[1]);
        Object[] auto = signIn(AuthV4.ProviderType.AUTO);
        assertTrue(String.valueOf(auto[0]), ((ResultAPI) auto[0]).isSuccess());
        assertEquals(player.getPlayerId(), ((AuthV4.PlayerInfo) auto[1]).getPlayerId());
        // Matching the token as well as the id shows that AUTO restored the saved session and did
        // not make a new player.
        assertEquals(player.getPlayerToken(), ((AuthV4.PlayerInfo) auto[1]).getPlayerToken());

        // A second GUEST sign-in over the saved player is refused.
        Object[] twice = signIn(AuthV4.ProviderType.GUEST);
        // The player from AUTO is still signed in, so this GUEST call ends with AuthV4SessionExist
        // instead of creating a player.
        assertEquals(ResultAPI.Code.AuthV4SessionExist, ((ResultAPI) twice[0]).getCode());
    }

    @Test
    public void guestSignInGoesOnWhenTheProfileLookupFindsNoProfile() throws Exception {
        // The profile service answers success but with no profile for the new player.
        app.server.route("/v4/profile/get-player", c -> PlatformServer.Reply.to(c, new JSONObject()
                .put("result_code", 0).put("result_msg", "success").put("data", new JSONArray())));
        // The route above answers result_code 0 with an empty data array, and the guest sign-in
        // must still succeed and set the current player.
        AuthV4.PlayerInfo player = guest();
        assertTrue(player.getPlayerId() > 0);
        assertEquals(player.getPlayerId(), AuthV4.INSTANCE.getPlayerInfo().getPlayerId());
    }

    @Test
    public void connectAndDisconnectGoogle() throws Exception {
        // guest() is called only to get a signed-in player; its return value is not needed here.
        guest();
        AtomicReference<ResultAPI> connected = new AtomicReference<>();
        AuthV4.INSTANCE.connect(AuthV4.ProviderType.GOOGLE, (result, conflict) -> connected.set(result));
        assertTrue(String.valueOf(await(connected)), connected.get().isSuccess());
        // The GOOGLE entry is read from the current PlayerInfo's provider map, because the connect
        // callback's second argument is not kept.
        AuthV4.ProviderInfo google = AuthV4.INSTANCE.getPlayerInfo().getProviderInfoData().get(AuthV4.ProviderType.GOOGLE);
        assertNotNull(google);
        assertFalse(google.getProviderUserId().isEmpty());

        AtomicReference<ResultAPI> disconnected = new AtomicReference<>();
        AuthV4.INSTANCE.disconnect(AuthV4.ProviderType.GOOGLE, disconnected::set);
        assertTrue(String.valueOf(await(disconnected)), disconnected.get().isSuccess());
        // After disconnect, the GOOGLE key must be absent from the map, not merely hold an empty
        // entry.
        assertNull(AuthV4.INSTANCE.getPlayerInfo().getProviderInfoData().get(AuthV4.ProviderType.GOOGLE));
    }

    /**
     * Signs in with FACEBOOK directly, with no guest first, and then checks that the
     * SocialFacebook profile, friends and post calls answer for that same account.
     */
    @Test
    public void facebookSignInGivesAPlayerWhoseProfileFriendsAndPostsComeFromFacebook() throws Exception {
        Object[] s = setup();
        assertTrue(String.valueOf(s[0]), ((ResultAPI) s[0]).isSuccess());
        Object[] f = signIn(AuthV4.ProviderType.FACEBOOK);
        assertTrue(String.valueOf(f[0]), ((ResultAPI) f[0]).isSuccess());
        String facebookId = ((AuthV4.PlayerInfo) f[1]).getProviderInfoData().get(AuthV4.ProviderType.FACEBOOK).getProviderUserId();
        assertFalse(facebookId.isEmpty());

        AtomicReference<List<SocialFacebook.ProfileFacebook>> me = new AtomicReference<>();
        SocialFacebook.getMyProfile((result, profiles) -> me.set(result.isSuccess() ? profiles : null));
        assertEquals(facebookId, await(me).get(0).uid);
        assertNotNull(me.get().get(0).profileImageUrl);
        AtomicReference<List<SocialFacebook.ProfileFacebook>> friends = new AtomicReference<>();
        SocialFacebook.getFriends((result, profiles) -> friends.set(result.isSuccess() ? profiles : null));
        // The server returns exactly two friends, and the first uid begins with the signed-in
        // Facebook id, which ties the list to this account.
        assertEquals(2, await(friends).size());
        assertTrue(friends.get().get(0).uid.startsWith(facebookId));
        AtomicReference<ResultAPI> posted = new AtomicReference<>();
        SocialFacebook.postFacebookWithContentURL("http://127.0.0.1/share", posted::set);
        assertTrue(String.valueOf(await(posted)), posted.get().isSuccess());
    }

    /**
     * Builds a conflict: a Google player is made and signed out, a separate guest signs in, and
     * connecting Google on the guest must report the Google player instead of linking the account.
     */
    @Test
    public void connectingAGoogleUserAnotherPlayerHoldsReportsThatPlayer() throws Exception {
        Object[] s = setup();
        assertTrue(String.valueOf(s[0]), ((ResultAPI) s[0]).isSuccess());
        Object[] g = signIn(AuthV4.ProviderType.GOOGLE);
        assertTrue(String.valueOf(g[0]), ((ResultAPI) g[0]).isSuccess());
        AuthV4.PlayerInfo googlePlayer = (AuthV4.PlayerInfo) g[1];
        AtomicReference<ResultAPI> out = new AtomicReference<>();
        AuthV4.INSTANCE.signOut(out::set);
        // The sign-out result is awaited but not asserted; only its completion matters before the
        // next sign-in.
        await(out);

        Object[] guest = signIn(AuthV4.ProviderType.GUEST);
        assertTrue(String.valueOf(guest[0]), ((ResultAPI) guest[0]).isSuccess());
        // A different id shows that the guest is a new player and not the Google player reused.
        assertNotEquals(googlePlayer.getPlayerId(), ((AuthV4.PlayerInfo) guest[1]).getPlayerId());

        AtomicReference<Object[]> conflict = new AtomicReference<>();
        AuthV4.INSTANCE.connect(AuthV4.ProviderType.GOOGLE, (result, player) -> conflict.set(new Object[]{result, player}));
        await(conflict);
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, ((ResultAPI) conflict.get()[0]).getCode());
        assertEquals(googlePlayer.getPlayerId(), ((AuthV4.PlayerInfo) conflict.get()[1]).getPlayerId());
        // The conflict leaves the current guest without a GOOGLE entry; the next test shows the
        // link is made only once selectConflict picks a player.
        assertNull(AuthV4.INSTANCE.getPlayerInfo().getProviderInfoData().get(AuthV4.ProviderType.GOOGLE));
    }

    @Test
    public void getProfileReadsTheSignedInPlayersProfile() throws Exception {
        AuthV4.PlayerInfo player = guest();
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(player.getPlayerId());
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // getProfile takes a list of player ids; here the list holds only the signed-in player's
        // id.
        AuthV4.INSTANCE.getProfile(ids, (result, profiles) -> answer.set(new Object[]{result, profiles}));
        await(answer);
        assertTrue(String.valueOf(answer.get()[0]), ((ResultAPI) answer.get()[0]).isSuccess());
        @SuppressWarnings("unchecked")
        List<AuthV4.ProfileInfo> profiles = (List<AuthV4.ProfileInfo>) answer.get()[1];
        assertEquals(1, profiles.size());
        assertEquals(player.getPlayerId(), profiles.get(0).getPlayerId());
        // The server names each player "Player" followed by its id, so id 42 would give Player42.
        assertEquals("Player" + player.getPlayerId(), profiles.get(0).getPlayerName());
    }

    @Test
    public void signOutForgetsThePlayer() throws Exception {
        guest();
        AtomicReference<ResultAPI> out = new AtomicReference<>();
        AuthV4.INSTANCE.signOut(out::set);
        assertTrue(String.valueOf(await(out)), out.get().isSuccess());
        // The player is gone from memory, and the AUTO attempt below answering
        // AuthV4SessionNotExist shows the saved copy is gone too.
        assertNull(AuthV4.INSTANCE.getPlayerInfo());
        Object[] auto = signIn(AuthV4.ProviderType.AUTO);
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, ((ResultAPI) auto[0]).getCode());
    }

    /**
     * On a clean player, checkBlacklist succeeds with null infos. After
     * AuthV4Endpoints.blockPlayer, the same call yields exactly one entry whose message contains
     * the player's id.
     */
    @Test
    public void blacklistedPlayerGetsTheBlockInfo() throws Exception {
        AuthV4.PlayerInfo player = guest();
        AtomicReference<Object[]> clean = new AtomicReference<>();
        AuthV4.INSTANCE.checkBlacklist(false, (result, infos) -> clean.set(new Object[]{result, infos}));
        await(clean);
        assertTrue(((ResultAPI) clean.get()[0]).isSuccess());
        assertNull(clean.get()[1]);

        AuthV4Endpoints.blockPlayer(player.getPlayerId());
        // The finally block unblocks the player even when an assertion fails, so the block set
        // through the static AuthV4Endpoints call does not reach later tests.
        try {
            AtomicReference<Object[]> blocked = new AtomicReference<>();
            AuthV4.INSTANCE.checkBlacklist(false, (result, infos) -> blocked.set(new Object[]{result, infos}));
            await(blocked);
            @SuppressWarnings("unchecked")
            List<AuthV4.AuthV4MaintenanceInfo> infos = (List<AuthV4.AuthV4MaintenanceInfo>) blocked.get()[1];
            assertEquals(1, infos.size());
            assertTrue(infos.get(0).getMessage().contains(String.valueOf(player.getPlayerId())));
        } finally {
            AuthV4Endpoints.unblockPlayer(player.getPlayerId());
        }
    }

    /**
     * The blocked-country route is replaced with a signed reply carrying one maintenance entry
     * whose button is Exit. Setup must then fail with AuthV4MaintenanceActionExit_DoExit rather
     * than succeed.
     */
    @Test
    public void maintenanceWithExitStopsSetup() throws Exception {
        // The operator puts the app under maintenance: the blocked-country check answers it.
        app.server.route("/provision/get-blocked-country", c -> PlatformServer.Reply.signed(new JSONObject()
                .put("result_code", 0).put("result_msg", "success")
                .put("data", new JSONObject().put("maintenance", new JSONArray().put(new JSONObject()
                        .put("title", "Maintenance").put("message", "Back soon").put("button", "Exit")
                        .put("action", 2).put("url", "").put("remaining_time", 600)
                        .put("start_date", "").put("end_date", ""))))));
        // The game takes the exit itself (otherwise the SDK ends the process).
        ConfigurationImpl.INSTANCE.setExitEventEnabled(true);
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Only the result is kept. It is awaited after dismiss, because setup answers only once
        // the popup has closed.
        AuthV4.INSTANCE.setup((result, isAutoSignIn, did, providers) -> answer.set(new Object[]{result}));

        // startUi returns the dialog that setup put up, and it must already be showing before it
        // is dismissed.
        Dialog dialog = app.startUi();
        assertTrue(dialog.isShowing());
        // Closing the popup takes the entry's action: EXIT.
        dialog.dismiss();

        ResultAPI result = (ResultAPI) await(answer)[0];
        assertFalse(result.isSuccess());
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, result.getCode());
    }

    /**
     * Consent is turned on at the server, so the first setup opens the terms page in the SDK's web
     * view before it answers. The finally block turns consent off again so that later tests skip
     * the terms.
     */
    @Test
    public void firstSetupWithConsentShowsTheTermsAndGoesOnToASignedInPlayer() throws Exception {
        AuthEndpoints.requireConsent(true);
        try {
            AtomicReference<Object[]> answer = new AtomicReference<>();
            AuthV4.INSTANCE.setup((result, isAutoSignIn, did, providers) -> answer.set(new Object[]{result}));
            Dialog dialog = app.startUi();
            // The web view is created by the SDK and not held by the test, so it is found through
            // its resource name, hive_authv4_webview.
            WebView page = dialog.findViewById(Resource.INSTANCE.getViewId(dialog.getContext(), "hive_authv4_webview"));
            // The page must start with the platform URL followed by /agreement, the terms page
            // served by the local server.
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(app.platformUrl + "/agreement"));
            // The link the stand-in's /agreement page ends at.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "hive://agreement"));

            // Handing the closing link to the page's WebViewClient, as the line above does, is
            // what lets setup finish, and its result is read here.
            ResultAPI result = (ResultAPI) await(answer)[0];
            assertTrue(String.valueOf(result), result.isSuccess());
            // A GUEST sign-in after the consented setup shows that setup left a usable session.
            Object[] g = signIn(AuthV4.ProviderType.GUEST);
            assertTrue(String.valueOf(g[0]), ((ResultAPI) g[0]).isSuccess());
        } finally {
            AuthEndpoints.requireConsent(false);
        }
    }

    @Test
    public void scheduledMaintenanceShowsAndComesBackFromCheckMaintenance() throws Exception {
        // Setup runs first with no maintenance. scheduleMaintenance then puts one entry on the
        // server for checkMaintenance, and passing null in the finally block removes it.
        assertTrue(((ResultAPI) setup()[0]).isSuccess());
        ProvisionEndpoints.scheduleMaintenance(new JSONObject()
                .put("title", "Maintenance").put("message", "Back at noon").put("button", "OK")
                .put("action", 3).put("url", "").put("remaining_time", 600)
                .put("start_date", "").put("end_date", ""));
        try {
            AtomicReference<Object[]> answer = new AtomicReference<>();
            AuthV4.INSTANCE.checkMaintenance(true, (result, infos) -> answer.set(new Object[]{result, infos}));
            Dialog dialog = app.startUi();
            assertTrue(dialog.isShowing());
            // The answer waits for the popup to close.
            assertNull(answer.get());
            dialog.dismiss();

            // Once the popup is dismissed, the callback reports success and the single entry,
            // whose message matches the scheduled one.
            Object[] a = await(answer);
            assertTrue(String.valueOf(a[0]), ((ResultAPI) a[0]).isSuccess());
            @SuppressWarnings("unchecked")
            List<AuthV4.AuthV4MaintenanceInfo> infos = (List<AuthV4.AuthV4MaintenanceInfo>) a[1];
            assertEquals(1, infos.size());
            assertEquals("Back at noon", infos.get(0).getMessage());
        } finally {
            ProvisionEndpoints.scheduleMaintenance(null);
        }
    }

    /**
     * Sets up the same Google-versus-guest conflict as the earlier test, then resolves it with
     * selectConflict on the guest's id, and the Google account must end up on the guest.
     */
    @Test
    public void choosingTheCurrentPlayerInAConflictKeepsTheIdpOnIt() throws Exception {
        assertTrue(((ResultAPI) setup()[0]).isSuccess());
        Object[] g = signIn(AuthV4.ProviderType.GOOGLE);
        assertTrue(String.valueOf(g[0]), ((ResultAPI) g[0]).isSuccess());
        AtomicReference<ResultAPI> out = new AtomicReference<>();
        AuthV4.INSTANCE.signOut(out::set);
        await(out);
        AuthV4.PlayerInfo guest = (AuthV4.PlayerInfo) signIn(AuthV4.ProviderType.GUEST)[1];
        AtomicReference<ResultAPI> conflict = new AtomicReference<>();
        AuthV4.INSTANCE.connect(AuthV4.ProviderType.GOOGLE, (result, player) -> conflict.set(result));
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, await(conflict).getCode());

        AtomicReference<Object[]> kept = new AtomicReference<>();
        // selectConflict takes the id of the player to keep; passing the current guest's id keeps
        // the guest signed in.
        AuthV4.INSTANCE.selectConflict(guest.getPlayerId(), (result, player) -> kept.set(new Object[]{result, player}));
        await(kept);
        assertTrue(String.valueOf(kept.get()[0]), ((ResultAPI) kept.get()[0]).isSuccess());
        assertEquals(guest.getPlayerId(), ((AuthV4.PlayerInfo) kept.get()[1]).getPlayerId());

        // The next Google sign-in lands on the player that kept the IdP.
        AtomicReference<ResultAPI> outAgain = new AtomicReference<>();
        AuthV4.INSTANCE.signOut(outAgain::set);
        await(outAgain);
        Object[] again = signIn(AuthV4.ProviderType.GOOGLE);
        assertTrue(String.valueOf(again[0]), ((ResultAPI) again[0]).isSuccess());
        // Google now signs in to the guest's id rather than the original Google player's, which
        // shows the link moved.
        assertEquals(guest.getPlayerId(), ((AuthV4.PlayerInfo) again[1]).getPlayerId());
    }

    /**
     * The first Helper.signIn with no saved player succeeds with a GOOGLE entry. After a sign-out,
     * the second call fails with AuthV4HelperImplifiedLoginFail, and start empties
     * IMPLIFIED_SIGNED_IN_EVER so each test gets its one try.
     */
    @Test
    public void helperTriesTheImplicitGoogleSignInOnlyOnce() throws Exception {
        assertTrue(((ResultAPI) setup()[0]).isSuccess());
        AtomicReference<Object[]> first = new AtomicReference<>();
        AuthV4.Helper.INSTANCE.signIn((result, playerInfo) -> first.set(new Object[]{result, playerInfo}));
        await(first);
        assertTrue(String.valueOf(first.get()[0]), ((ResultAPI) first.get()[0]).isSuccess());
        assertNotNull(((AuthV4.PlayerInfo) first.get()[1]).getProviderInfoData().get(AuthV4.ProviderType.GOOGLE));

        AtomicReference<ResultAPI> out = new AtomicReference<>();
        AuthV4.INSTANCE.signOut(out::set);
        await(out);
        // After one implicit sign-in the game has to offer its own sign-in screen.
        AtomicReference<Object[]> second = new AtomicReference<>();
        AuthV4.Helper.INSTANCE.signIn((result, playerInfo) -> second.set(new Object[]{result, playerInfo}));
        await(second);
        assertEquals(ResultAPI.Code.AuthV4HelperImplifiedLoginFail, ((ResultAPI) second.get()[0]).getCode());
    }

    /**
     * Saves the guest with its token changed to "stale" and drops the in-memory player. The AUTO
     * sign-in from that saved copy must fail with AuthV4InvalidSession, return no player and leave
     * no current player.
     */
    @Test
    public void autoSignInWithAStaleTokenSignsOutWithInvalidSession() throws Exception {
        AuthV4.PlayerInfo player = guest();
        player.setPlayerToken("stale");
        // serialize writes the changed token under PLAYER_INFO_SERIALIZE, the key whose content
        // lets the following setup answer isAutoSignIn true.
        Property.Companion.getINSTANCE().setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, player.serialize(),
                Property.PropertySaveOption.SaveEmptyString);
        AuthV4Impl.INSTANCE.setPlayerInfo(null);
        assertTrue((Boolean) setup()[1]);

        Object[] auto = signIn(AuthV4.ProviderType.AUTO);
        assertEquals(ResultAPI.Code.AuthV4InvalidSession, ((ResultAPI) auto[0]).getCode());
        assertNull(auto[1]);
        assertNull(AuthV4.INSTANCE.getPlayerInfo());
        // A second AUTO attempt answering AuthV4SessionNotExist shows that the invalid session was
        // also removed from storage.
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, ((ResultAPI) signIn(AuthV4.ProviderType.AUTO)[0]).getCode());
    }

    /**
     * Calls AuthV4Network.toResultAPI directly with no server. The codes and expected arrays pair
     * by index, so both must keep the same length and order.
     */
    @Test
    public void serverResultCodesMapByTheirThousands() {
        Result delivered = new Result();
        // The pairs show the mapping is finer than the thousands digit alone: 2004 gives Success
        // but 2001 gives AuthV4UserInBlacklist, and 8005 gives Success but 8001 gives
        // AuthV4ServerResponseError.
        int[] codes = {0, 1002, 1005, 2004, 2001, 4002, 4001, 7003, 8005, 8001};
        ResultAPI.Code[] expected = {ResultAPI.Code.Success, ResultAPI.Code.AuthV4ConflictPlayer,
                ResultAPI.Code.AuthV4AlreadyAuthorized, ResultAPI.Code.Success, ResultAPI.Code.AuthV4UserInBlacklist,
                ResultAPI.Code.AuthV4InvalidCertification, ResultAPI.Code.AuthV4ServerResponseError,
                ResultAPI.Code.AuthV4InvalidSession, ResultAPI.Code.Success, ResultAPI.Code.AuthV4ServerResponseError};
        for (int i = 0; i < codes.length; i++) {
            // The assertion message carries the code, so a failure names which result_code mapped
            // wrongly.
            assertEquals("result_code " + codes[i], expected[i], AuthV4Network.INSTANCE.toResultAPI(delivered, codes[i], "").getCode());
        }
        // A transport failure wins over whatever result code was read.
        assertEquals(ResultAPI.Code.AuthV4NetworkError,
                AuthV4Network.INSTANCE.toResultAPI(new Result(Result.ResultCode.Failed), 0, "").getCode());
    }
}

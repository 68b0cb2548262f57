/*
 * Runs Auth v1 flows end to end under Robolectric against the AuthEndpoints server: initialize,
 * guest, auto and account login, logout, maintenance notices, terms, adult check, consent, login
 * selection and agreement versions. Setup empties the stored auth properties and resets the
 * in-progress and AuthV4 flags, so each test starts as a fresh device. Teardown signs out and
 * uninitializes because other tests share these statics. Answers come back on the main thread, so
 * await and shown pump the main looper while polling. Pages are driven by handing their links to
 * the page's WebViewClient, as a tap would.
 */
package com.galvivo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppStart.links;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.Auth;
import com.galvivo.ResultAPI;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.social.SocialKeys;
import com.galvivo.ui.Resource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.AuthEndpoints;
import com.galvivo.authv4.AuthV4Impl;
import testsupport.AppStart;

/** Auth v1 jobs from the app's start against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    private AppStart app;

    @Before
    public void start() {
        app = AppStart.start();
        // The SDK's state lives in statics that outlive one test: start each one as a new device.
        for (String key : new String[]{AuthKeys.DID, AuthKeys.GUEST_VID, AuthKeys.GUEST_VID_TYPE, AuthKeys.GUEST_SESSION_KEY,
                AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY, AuthKeys.IS_AUTHORIZED}) {
            // Each key is set to the empty string, so no DID, vid, session or authorization
            // survives from an earlier test.
            Property.Companion.getINSTANCE().setValue(key, "", Property.PropertySaveOption.SaveEmptyString);
        }
        // A login still marked running from an earlier test would otherwise carry over into this
        // one.
        AuthImpl.INSTANCE.setLoginInProgress(false);
        // Auth v1 and AuthV4 exclude each other: an AuthV4 test before this one leaves AuthV4 set up.
        AuthV4Impl.INSTANCE.setSetup(false);
    }

    @After
    public void stop() {
        // Other areas' tests share these statics: leave Auth v1 signed out and not initialized.
        AuthImpl.INSTANCE.setCurrentAccount(null);
        AuthImpl.INSTANCE.setInitialize(false);
        // The member's uid and its session token are emptied as well, so the next test starts with
        // no member.
        for (String key : new String[]{SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN}) {
            Property.Companion.getINSTANCE().setValue(key, "", Property.PropertySaveOption.SaveEmptyString);
        }
        app.stop();
    }

    /** Waits for a callback that the SDK posts to the main thread from its request threads. */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 1500 passes of 10 ms, about 15 seconds, stopping at the first non-null answer;
        // every callback here stores a non-null value.
        for (int i = 0; i < 1500 && ref.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // On timeout the test fails with "no answer" instead of returning null.
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    /**
     * Waits until a dialog of the type has been shown (the SDK shows some only after a request; the
     * hub page's dialog stays hidden until its page has loaded).
     */
    private static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
        // Only the latest dialog is checked, so a matching dialog covered by a newer one is not
        // found.
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d)) return type.cast(d);
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private Auth.AuthInitResult initialize() throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Slot 0 holds the ResultAPI and slot 1 the AuthInitResult.
        Auth.INSTANCE.initialize((result, initResult) -> answer.set(new Object[]{result, initResult}));
        Object[] a = await(answer);
        // The result's text is the failure message, so a failing code shows in the report.
        assertTrue(String.valueOf(a[0]), ((ResultAPI) a[0]).isSuccess());
        return (Auth.AuthInitResult) a[1];
    }

    private Object[] login(Auth.LoginType type) throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The used account is dropped; slots are result, login type and current account.
        Auth.INSTANCE.login(type, (result, loginType, current, used) -> answer.set(new Object[]{result, loginType, current}));
        return await(answer);
    }

    /** An ACCOUNT login through the hub's member login page: result, type, current, used and the page's link. */
    private Object[] accountLogin(String did) throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Slot 4 stays null until the page's link is known after the answer.
        Auth.INSTANCE.login(Auth.LoginType.ACCOUNT, (result, loginType, current, used) -> answer.set(new Object[]{result, loginType, current, used, null}));
        // The login waits on the hub page, so it is followed before waiting for the answer.
        String link = app.followHubPage("/auth", new JSONObject().put("did", did));
        Object[] a = await(answer);
        a[4] = link;
        return a;
    }

    /** The member's logout, ended by the hub's logout page. */
    private ResultAPI memberLogout(String did) throws Exception {
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.INSTANCE.logout(answer::set);
        // The member logout ends only when the hub's logout page is followed, so it is followed
        // before waiting.
        app.followHubPage("/auth/logout_proc", new JSONObject().put("did", did));
        return await(answer);
    }

    /**
     * Plain logout with no page to follow, as used for a guest.
     */
    private ResultAPI logout() throws InterruptedException {
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.INSTANCE.logout(answer::set);
        return await(answer);
    }

    @Test
    public void initializeGetsADidAndFindsANewDeviceAGuest() throws Exception {
        Auth.AuthInitResult init = initialize();

        assertTrue(AuthImpl.INSTANCE.isInitialize());
        // The DID must be non-empty and equal to the one stored under AuthKeys.DID.
        assertFalse(init.getDid() == null || init.getDid().isEmpty());
        assertEquals(init.getDid(), Property.Companion.getINSTANCE().getValue(AuthKeys.DID));
        // A device with no stored account is reported as GUEST.
        assertEquals(Auth.LoginType.GUEST, init.getLoginType());
    }

    @Test
    public void guestLoginAutoLoginAndLogout() throws Exception {
        initialize();

        Object[] guest = login(Auth.LoginType.GUEST);
        assertTrue(String.valueOf(guest[0]), ((ResultAPI) guest[0]).isSuccess());
        assertEquals(Auth.LoginType.GUEST, guest[1]);
        Auth.Account account = (Auth.Account) guest[2];
        // The account's vid and access token are the ones stored as the guest's.
        assertEquals(Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_VID), account.getVid());
        assertEquals(Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY), account.getAccessToken());

        // A device that has a guest keeps it: GUEST again is refused, AUTO signs the same guest in.
        Object[] again = login(Auth.LoginType.GUEST);
        // The second GUEST login fails with AuthInvalidParamVID.
        assertEquals(ResultAPI.Code.AuthInvalidParamVID, ((ResultAPI) again[0]).getCode());
        Object[] auto = login(Auth.LoginType.AUTO);
        assertTrue(String.valueOf(auto[0]), ((ResultAPI) auto[0]).isSuccess());
        assertEquals(account.getVid(), ((Auth.Account) auto[2]).getVid());

        assertTrue(logout().isSuccess());
        // Logout empties the stored guest session.
        assertEquals("", Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY, ""));
        // Without a stored session there is nothing to sign in automatically.
        Object[] afterLogout = login(Auth.LoginType.AUTO);
        assertEquals(ResultAPI.Code.AuthInvalidParamSessionKey, ((ResultAPI) afterLogout[0]).getCode());
    }

    @Test
    public void autoLoginWithAStaleSessionDropsTheGuest() throws Exception {
        initialize();
        assertTrue(((ResultAPI) login(Auth.LoginType.GUEST)[0]).isSuccess());
        // A session value the server does not know.
        Property.Companion.getINSTANCE().setValue(AuthKeys.GUEST_SESSION_KEY, "stale", Property.PropertySaveOption.SaveEmptyString);

        Object[] auto = login(Auth.LoginType.AUTO);
        assertEquals(ResultAPI.Code.AuthInvalidGuestSession, ((ResultAPI) auto[0]).getCode());
        // The failed auto login also erases the guest's vid and session, so the device no longer
        // holds that guest.
        assertEquals("", Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_VID, ""));
        assertEquals("", Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY, ""));
    }

    @Test
    public void blockedDeviceSeesThePopupAndGetsABlacklistFailure() throws Exception {
        Auth.AuthInitResult init = initialize();
        // The block is lifted in finally, so later tests are not refused.
        AuthEndpoints.blockDevice(init.getDid());
        try {
            AtomicReference<ResultAPI> answer = new AtomicReference<>();
            Auth.INSTANCE.login(Auth.LoginType.GUEST, (result, loginType, current, used) -> answer.set(result));
            // Starting the UI brings up the block popup, which must be showing.
            Dialog dialog = app.startUi();
            assertTrue(dialog.isShowing());
            // The login answers only after the popup is closed.
            dialog.dismiss();

            ResultAPI result = await(answer);
            assertEquals(ResultAPI.Code.AuthUserInBlacklist, result.getCode());
            // The failed login must not leave the in-progress flag set, or later logins would be
            // held up.
            assertFalse(AuthImpl.INSTANCE.isLoginInProgress());
        } finally {
            AuthEndpoints.unblockDevice(init.getDid());
        }
    }

    @Test
    public void maintenanceNoticeComesBackAsInfoWithItsActions() throws Exception {
        initialize();
        // The asserts below pin how numeric actions map to types: 2 to EXIT, 1 to OPEN_URL, and 9,
        // unknown, to DONE.
        AuthEndpoints.scheduleNotice(new JSONObject().put("title", "Maintenance").put("message", "Back soon")
                .put("button", "Close").put("action", 2).put("url", "").put("remaining_time", 60)
                .put("button_list", new JSONArray()
                        .put(new JSONObject().put("action", 1).put("url", "http://127.0.0.1/notice").put("button", "Notice"))
                        .put(new JSONObject().put("action", 9).put("url", "").put("button", "Later"))));
        try {
            AtomicReference<Object[]> answer = new AtomicReference<>();
            Auth.INSTANCE.checkMaintenance(false, (result, info) -> answer.set(new Object[]{result, info}));
            Object[] a = await(answer);

            assertTrue(String.valueOf(a[0]), ((ResultAPI) a[0]).isSuccess());
            Auth.AuthMaintenanceInfo info = (Auth.AuthMaintenanceInfo) a[1];
            assertEquals("Maintenance", info.getTitle());
            assertEquals(Auth.AuthMaintenanceActionType.EXIT, info.getAction());
            assertEquals(60, info.getRemainingTime());
            // An extra button's unknown action closes the notice (DONE).
            assertEquals(Auth.AuthMaintenanceActionType.OPEN_URL, info.getExButtons().get(0).getAction());
            assertEquals(Auth.AuthMaintenanceActionType.DONE, info.getExButtons().get(1).getAction());
        } finally {
            // The scheduled notice is removed in finally, so later logins see no maintenance.
            AuthEndpoints.scheduleNotice(null);
        }
    }

    @Test
    public void showTermsOpensTheTermsPageAndAnswersWhenClosed() throws Exception {
        initialize();
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.INSTANCE.showTerms(answer::set);
        app.startUi();

        TermsDialog terms = shown(TermsDialog.class);
        assertTrue(terms.isShowing());
        // The terms dialog opens the platform's /terms page.
        assertEquals(app.platformUrl + "/terms", terms.getUrl());
        links(terms.getUrl(), ""); // the stand-in serves it
        // Closing the dialog is what delivers the success answer.
        terms.dismiss();
        assertTrue(String.valueOf(await(answer)), answer.get().isSuccess());
    }

    @Test
    public void adultConfirmThatAsksOpensItsPageAndEndsByItsAnswer() throws Exception {
        initialize();
        // The adult check is switched off again in finally.
        AuthEndpoints.requireAdultCheck(true);
        try {
            AtomicReference<ResultAPI> answer = new AtomicReference<>();
            Auth.INSTANCE.showAdultConfirm(answer::set);
            app.startUi();

            AdultConfirmDialog dialog = shown(AdultConfirmDialog.class);
            WebView page = dialog.getMWebView();
            // The page's "adult" link, as the web view hands it over when it is tapped.
            String adult = links(app.platformUrl + "/adult/auth", "").get(0);
            // true means the client took the link itself instead of loading it, which ends the
            // check with success.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, adult));
            assertTrue(String.valueOf(await(answer)), answer.get().isSuccess());
        } finally {
            AuthEndpoints.requireAdultCheck(false);
        }
    }

    @Test
    public void firstStartWithConsentShowsTheTermsAndGoesOnToASignedInPlayer() throws Exception {
        // This test runs initialize itself, with consent required from the first start.
        AuthEndpoints.requireConsent(true);
        try {
            AtomicReference<Object[]> answer = new AtomicReference<>();
            Auth.INSTANCE.initialize((result, initResult) -> answer.set(new Object[]{result, initResult}));
            // The consent screen is an activity started by initialize; it is built from that
            // intent and brought up through its lifecycle.
            UserAgreeDialog dialog = Robolectric.buildActivity(UserAgreeDialog.class, app.nextStarted()).setup().get();
            WebView page = (WebView) shadowOf(dialog).getContentView();
            // The served page's "I agree" link, as the web view hands it over when it is tapped.
            String agree = links(app.platformUrl + "/agreement", "").get(0);
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, agree));

            // initialize answers only after the agree link has been taken.
            Object[] a = await(answer);
            assertTrue(String.valueOf(a[0]), ((ResultAPI) a[0]).isSuccess());
            // After consent, a guest login works as usual.
            Object[] guest = login(Auth.LoginType.GUEST);
            assertTrue(String.valueOf(guest[0]), ((ResultAPI) guest[0]).isSuccess());
        } finally {
            AuthEndpoints.requireConsent(false);
        }
    }

    @Test
    public void accountLoginThroughTheHubPageGetsTheMembersAccount() throws Exception {
        Auth.AuthInitResult init = initialize();
        Object[] a = accountLogin(init.getDid());
        assertTrue(String.valueOf(a[0]), ((ResultAPI) a[0]).isSuccess());
        assertEquals(Auth.LoginType.ACCOUNT, a[1]);
        Auth.Account account = (Auth.Account) a[2];
        // The followed link carries the member's uid as a query parameter followed by another.
        assertTrue(a[4].toString().contains("uid=" + account.getUid() + "&"));
        // The vid and session come from the login center's /api/login.
        assertEquals(Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_VID), account.getVid());
        assertFalse(account.getAccessToken().isEmpty());

        // Logout ends on the hub's logout page (/auth/logout_proc), whose link drops the member's uid.
        assertTrue(memberLogout(init.getDid()).isSuccess());
        // The member's uid is emptied by the logout.
        assertEquals("", Property.Companion.getINSTANCE().getValue(SocialKeys.UID, ""));
    }

    @Test
    public void aFailedImageOnTheLoginPageNeitherClosesTheDialogNorEndsTheLogin() throws Exception {
        initialize();
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.INSTANCE.login(Auth.LoginType.ACCOUNT, (result, loginType, current, used) -> answer.set(result));
        Dialog dialog = app.startUi();
        // The web view's id is looked up by name at runtime.
        WebView page = dialog.findViewById(Resource.INSTANCE.getViewId(dialog.getContext(), "social_HiveWebview"));
        // An image of the login page fails to load; the page itself stays.
        WebResourceRequest image = app.subResource("/logo.png");
        // Only the error code and description are given; the rest of the error is not read.
        shadowOf(page).getWebViewClient().onReceivedError(page, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        // Runs anything the error handler posted, so a close or an answer would show up.
        ShadowLooper.idleMainLooper();

        // No answer means the login is still open.
        assertNull(answer.get());
        // (Hidden mode keeps the window invisible until the page has loaded, so isShowing() is no measure here.)
        assertFalse(shadowOf(dialog).hasBeenDismissed());
        // Closing it is what ends the login, as cancelled.
        dialog.dismiss();
        // The dismiss reports AuthHIVESocialLoginCancelled.
        assertEquals(ResultAPI.Code.AuthHIVESocialLoginCancelled, await(answer).getCode());
    }

    @Test
    public void loginSelectionOfAGuestAndAnotherVidsMemberGivesThePickedVidsSession() throws Exception {
        // Sets up a device holding both a guest and a member on another vid: a member login and
        // logout, then a guest login.
        String did = initialize().getDid();
        Auth.Account member = (Auth.Account) accountLogin(did)[2];
        assertTrue(memberLogout(did).isSuccess());
        Auth.Account guest = (Auth.Account) login(Auth.LoginType.GUEST)[2];
        // The member is bound to its own vid: login answers with both accounts to choose from.
        Object[] select = accountLogin(did);
        assertEquals(Auth.LoginType.SELECT, select[1]);
        // Slot 3, the used account, is the member found on the other vid.
        assertEquals(member.getVid(), ((Auth.Account) select[3]).getVid());

        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The guest and member vids are given as the two choices.
        Auth.INSTANCE.showLoginSelection(Map.of("vid", guest.getVid()), Map.of("vid", member.getVid()),
                (result, loginType, current, used) -> answer.set(new Object[]{result, current}));
        app.startUi();
        LoginCenterSelectDialog dialog = shown(LoginCenterSelectDialog.class);
        // The page is the first child of the dialog's content view.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The link list of the select page, fed both vids; the second link is the member pick, as
        // the asserts below show.
        String pick = links(app.platformUrl + "/logincenter/select", new JSONObject()
                .put("guest_account", new JSONObject().put("vid", guest.getVid()))
                .put("official_account", new JSONObject().put("vid", member.getVid())).toString()).get(1);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pick));

        Object[] a = await(answer);
        assertTrue(String.valueOf(a[0]), ((ResultAPI) a[0]).isSuccess());
        assertEquals(member.getVid(), ((Auth.Account) a[1]).getVid());
        // The picked session is the one stored as the account session.
        assertEquals(Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY), ((Auth.Account) a[1]).getAccessToken());

        // The same choice again, made by the game itself through bindLogin.
        assertTrue(memberLogout(did).isSuccess());
        // The guest is signed in again, so the next account login offers a choice again.
        login(Auth.LoginType.GUEST);
        assertEquals(Auth.LoginType.SELECT, accountLogin(did)[1]);
        AtomicReference<Object[]> bound = new AtomicReference<>();
        // bindLogin takes the member's vid directly, with no page to follow.
        Auth.INSTANCE.bindLogin(member.getVid(), (result, loginType, current, used) -> bound.set(new Object[]{result, current}));
        assertTrue(String.valueOf(await(bound)[0]), ((ResultAPI) bound.get()[0]).isSuccess());
        assertEquals(member.getVid(), ((Auth.Account) bound.get()[1]).getVid());
        assertEquals(Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY), ((Auth.Account) bound.get()[1]).getAccessToken());
    }

    @Test
    public void loginNeedsInitializeFirst() throws Exception {
        // Set explicitly, so no initialization left by earlier tests is in effect.
        AuthImpl.INSTANCE.setInitialize(false);
        Object[] a = login(Auth.LoginType.GUEST);
        // A login before initialize fails at once with AuthNotInitialized.
        assertEquals(ResultAPI.Code.AuthNotInitialized, ((ResultAPI) a[0]).getCode());
    }

    @Test
    public void agreementVersionOnlyMovesForwardAndResetsTheLoggedVids() throws Exception {
        // The configured country is restored in finally for the other tests.
        String country = ConfigurationImpl.INSTANCE.getHiveCountry();
        ConfigurationImpl.INSTANCE.setHiveCountry("KR");
        try {
            // "kr" and "KR" are one entry, since the stored entry is read under "KR" below.
            AuthImpl.INSTANCE.setAgreementCountryAndVersionInfo("kr", 8);
            // Version 8 is new, so vid 100 has not been logged under it and needs a log.
            assertTrue(AuthImpl.INSTANCE.isNeedToSendLogWithVid("100"));

            AuthImpl.INSTANCE.setAgreementVidInfo("100");
            // Once vid 100 is recorded, no log is needed.
            assertFalse(AuthImpl.INSTANCE.isNeedToSendLogWithVid("100"));

            // Version 7 is older than 8, so it is ignored: the stored version stays 8 and vid 100
            // stays recorded.
            AuthImpl.INSTANCE.setAgreementCountryAndVersionInfo("KR", 7);
            assertFalse(AuthImpl.INSTANCE.isNeedToSendLogWithVid("100"));
            JSONObject kr = new JSONObject(Property.Companion.getINSTANCE().getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)).getJSONObject("KR");
            assertEquals(8, kr.getInt("version"));

            AuthImpl.INSTANCE.setAgreementCountryAndVersionInfo("KR", 9);
            // A newer version, 9, resets the recorded vids, so vid 100 needs a log again.
            assertTrue(AuthImpl.INSTANCE.isNeedToSendLogWithVid("100"));
        } finally {
            ConfigurationImpl.INSTANCE.setHiveCountry(country);
        }
    }
}

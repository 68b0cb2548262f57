/*
 * Runs the Promotion jobs end to end under Robolectric on a signed-in app. Each test asks
 * Promotion for a view, information or URI handling, waits for the SDK's posted work by idling the
 * main looper in polling loops, and then checks the dialogs, activities and listener events that
 * result. Events keeps the view result types in order, so tests can assert OPENED then CLOSED. Web
 * views do not load pages here: AppStart.page fetches a page directly, and the tests hand its link
 * to the web view client as a tap would. Tests that change shared state, such as the news menus or
 * the game language, put it back in a finally block.
 */
package com.galvivo.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.plugin.ICallEngine;
import com.galvivo.social.SignedInApp;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.HiveUiNonClearActivity;
import com.galvivo.ui.promotion.PromotionCustomViewFullscreen;
import com.galvivo.ui.promotion.PromotionView;
import com.galvivo.ui.promotion.PromotionViewFullscreen;
import com.galvivo.ui.promotion.PromotionViewImageBanner;
import com.galvivo.ui.promotion.news.Navigation;
import com.galvivo.ui.promotion.news.NewsV2Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.AppStart;
import unnamed.PromotionDialog;

/** The promotion jobs from the app's start, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PromotionJobsTest {

    /**
     * Built by SignedInApp.start before each test and handed to SignedInApp.stop after it; one
     * test also uses it to build a request for a part of a page.
     */
    private AppStart app;

    @Before
    public void start() {
        app = SignedInApp.start();
    }

    @After
    public void stop() {
        SignedInApp.stop(app);
    }

    /**
     * Records every result type the listener gets, in arrival order; the ResultAPI itself is
     * ignored.
     */
    private static final class Events implements Promotion.PromotionViewListener {
        final List<Promotion.PromotionViewResultType> types = new ArrayList<>();

        @Override
        public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
            types.add(type);
        }
    }

    /** The activity the SDK started last (HiveUiActivity launches are posted), built through onResume. */
    private static <T extends android.app.Activity> T startedActivity(Class<T> type) {
        Application application = RuntimeEnvironment.getApplication();
        // Polls for up to 20 s, idling the main looper each round so posted launches get to run.
        long end = System.currentTimeMillis() + 20_000;
        Intent intent;
        // Intents for other activities are taken off the queue and skipped until one names the
        // wanted class, so an earlier unrelated launch cannot match.
        while ((intent = shadowOf(application).getNextStartedActivity()) == null
                || !type.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no " + type.getSimpleName() + " started within 20 s");
            sleep();
        }
        // setup drives the activity through create, start and resume with the launch intent, which
        // is when the SDK shows its dialog.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The same polling as startedActivity, but on any condition; it fails after 20 s.
     */
    private static void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("not done within 20 s");
            sleep();
        }
    }

    /**
     * Fetches the page the dialog's promotion view was given, as its web view loads it, and hands the
     * page's link to the web view's client, as the web view does when it is tapped. Returns the page.
     */
    private static String closeThroughItsPage(PromotionDialog dialog) throws Exception {
        // The promotion view is taken as the container's first child.
        PromotionView view = (PromotionView) dialog.getContainer().getChildAt(0);
        // mUrl is private and read by reflection; together with the view's post data it fetches
        // the page exactly as the web view would.
        String page = AppStart.page(ReflectionHelpers.getField(view, "mUrl"), view.getMPostdata());
        // Takes the first href in the page; the test fails if there is none.
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(link.find());
        WebView web = view.getWebView();
        // True means the client handled the link itself instead of letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        return page;
    }

    /** A finger down and up on the view, a second after the last tap; then what the tap posts runs. */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the popup's main button and fetches the page it opens in the browser. */
    private static String mainButtonsPage(Dialog popup) throws Exception {
        // The button id is looked up by name in the dialog's own package resources.
        tap(popup.findViewById(popup.getContext().getResources()
                .getIdentifier("hive_default_popup_dialog_main_button", "id", popup.getContext().getPackageName())));
        // The page the button opened is the data URL of the next started activity, and it is
        // fetched with no post body.
        return AppStart.page(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString(), null);
    }

    /**
     * A short pause between polls; an interrupt becomes an unchecked exception so callers need not
     * declare it.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void bannerPromotionOpensTheStandInsBannerAndReportsOpenedThenClosed() throws Exception {
        Events events = new Events();
        Promotion.INSTANCE.showPromotion(Promotion.PromotionViewType.BANNER, false, events);
        // The banner dialog appears only after the launched HiveUiActivity is resumed, so the
        // events are awaited after it.
        startedActivity(HiveUiActivity.class);
        await(() -> !events.types.isEmpty());

        PromotionDialog dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // one image banner per banner_detail entry of the stand-in's /api/init answer
        assertEquals(2, dialog.getContainer().getChildCount());
        assertTrue(dialog.getContainer().getChildAt(0) instanceof PromotionViewImageBanner);

        // a tapped banner opens its page full screen, and the page's link closes the promotion
        tap(dialog.getContainer().getChildAt(1).findViewById(dialog.getContext().getResources()
                .getIdentifier("promotion_view_custom_imageview", "id", dialog.getContext().getPackageName())));
        // Tapping the second banner's image replaces the container's first child with a
        // full-screen view once the posted work runs.
        await(() -> dialog.getContainer().getChildAt(0) instanceof PromotionViewFullscreen);
        assertTrue(closeThroughItsPage(dialog).contains("promotion/page/banner/1002"));
        // Closing through the page's link adds CLOSED right after OPENED and hides the dialog.
        assertEquals(List.of(Promotion.PromotionViewResultType.OPENED, Promotion.PromotionViewResultType.CLOSED), events.types);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void newsOpensTheNewsScreenOnTheNavigationsMenus() throws Exception {
        // The news navigation arrives after the app starts, so every news test waits for it first.
        await(() -> NewsV2Activity.Companion.getNavigation() != null);
        Events events = new Events();
        Promotion.INSTANCE.showNews("fixed_notice", events);
        // OPENED is reported at once, before the news activity is even built.
        assertEquals(List.of(Promotion.PromotionViewResultType.OPENED), events.types);

        NewsV2Activity news = startedActivity(NewsV2Activity.class);
        // the stand-in's navigation names three menus, the notice menu opens
        assertEquals(3, NewsV2Activity.Companion.getNavigation().getMenuList().size());
        // Asking for fixed_notice puts the news screen on page index 1.
        assertEquals(1, news.getPageIndex());
        // The notice page is fetched with an empty JSON body, as its web view would post it.
        AppStart.page(NewsV2Activity.Companion.getNavigation().getMenuList().get(1).getContents().getLink(), "{}");
        // Finishing the activity reports CLOSED as the second event.
        news.finish();
        assertEquals(Promotion.PromotionViewResultType.CLOSED, events.types.get(1));
    }

    @Test
    public void newsShowsTheRequestedMenusPageAfterAMenuWithoutAPage() throws Exception {
        await(() -> NewsV2Activity.Companion.getNavigation() != null);
        // This is the shared navigation's own list, so the menu inserted below must be removed
        // again in finally.
        List<Navigation.Menu> menus = NewsV2Activity.Companion.getNavigation().getMenuList();
        // a native offerwall menu ahead of the notice menu gets no page of its own
        Navigation.Menu offerwall = new Navigation.Menu(new JSONObject().put("promotion_type", "fixed_offerwall")
                .put("contents", new JSONObject().put("area", "native").put("accept", "offerwall")));
        // Inserting at 0 pushes the notice menu one place back, so the requested page must still
        // be found by type, not by position.
        menus.add(0, offerwall);
        try {
            Promotion.INSTANCE.showNews("fixed_notice", new Events());
            NewsV2Activity news = startedActivity(NewsV2Activity.class);
            // Idling lets the activity's fragment transactions finish before they are counted.
            shadowOf(Looper.getMainLooper()).idle();
            List<Fragment> shown = new ArrayList<>();
            // Only fragments that are not hidden count as shown; exactly one must be, and it must
            // belong to the notice menu.
            for (Fragment page : news.getSupportFragmentManager().getFragments()) if (!page.isHidden()) shown.add(page);
            assertEquals(1, shown.size());
            // menu is a private field of the fragment, read by reflection.
            assertEquals("fixed_notice", ((Navigation.Menu) ReflectionHelpers.getField(shown.get(0), "menu")).getPromotionType());
        } finally {
            menus.remove(offerwall);
            // The news activity is finished if it is still showing, so it does not carry over into
            // the next test.
            if (NewsV2Activity.Companion.isShow()) NewsV2Activity.Companion.getInstance().finish();
        }
    }

    @Test
    public void aNewGameLanguageFetchesTheNewsNavigationAgain() {
        await(() -> NewsV2Activity.Companion.getNavigation() != null);
        // The old language is kept so finally can put it back.
        String before = com.galvivo.Configuration.INSTANCE.getGameLanguage();
        try {
            com.galvivo.Configuration.INSTANCE.updateGameLanguage("ko");
            // The new language leads to a fresh navigation fetch whose first menu link ends in
            // lang=ko.
            await(() -> NewsV2Activity.Companion.getNavigation().getMenuList().get(0).getContents().getLink().endsWith("lang=ko"));
        } finally {
            com.galvivo.Configuration.INSTANCE.setGameLanguage(before);
        }
    }

    @Test
    public void bannerBadgeAndViewInfoReturnTheStandInsItems() throws Exception {
        AtomicReference<ArrayList<Promotion.PromotionBanner>> banners = new AtomicReference<>();
        Promotion.INSTANCE.getBannerInfo(Promotion.PromotionCampaignType.EVENT, Promotion.PromotionBannerType.GREAT,
                (result, list) -> banners.set(list));
        AtomicReference<ArrayList<Promotion.PromotionBadge>> badges = new AtomicReference<>();
        Promotion.INSTANCE.getBadgeInfo((result, list) -> badges.set(list));
        AtomicReference<ArrayList<Promotion.PromotionViewInfo>> views = new AtomicReference<>();
        Promotion.INSTANCE.getViewInfo(Promotion.PromotionCustomType.VIEW, "key7", (result, list) -> views.set(list));
        // The three requests run at the same time; await waits until all three lists have arrived.
        await(() -> banners.get() != null && badges.get() != null && views.get() != null);

        assertEquals(2, banners.get().size());
        // The banner is checked through its JSON form, where the pid and banner type are stored.
        assertEquals(1001, banners.get().get(0).toJSON().getInt("pid"));
        assertEquals("great", banners.get().get(0).toJSON().getString("type_banner"));
        // a badge for each badged page not opened since it started (the news page may have been)
        List<Promotion.PromotionBadgeTarget> targets = new ArrayList<>();
        for (Promotion.PromotionBadge badge : badges.get()) targets.add(badge.getTarget());
        // containsAll lets other targets be present or absent, as the comment above allows for the
        // news page.
        assertTrue(targets.containsAll(List.of(Promotion.PromotionBadgeTarget.NOTICE,
                Promotion.PromotionBadgeTarget.CUSTOMVIEW, Promotion.PromotionBadgeTarget.CUSTOMBOARD)));
        assertEquals(1, views.get().size());
        // The content key appears both in the view's URL and inside the promotion object of its
        // post body.
        assertTrue(views.get().get(0).getUrl().contains("content_key=key7"));
        assertEquals("key7", new JSONObject(views.get().get(0).getPostString()).getJSONObject("promotion").getString("content_key"));
    }

    @Test
    public void opening_a_badged_page_clears_its_badge() {
        // showNews with a null menu opens the news, after which no badge may target NEWS.
        Promotion.INSTANCE.showNews(null, new Events());
        AtomicReference<ArrayList<Promotion.PromotionBadge>> badges = new AtomicReference<>();
        Promotion.INSTANCE.getBadgeInfo((result, list) -> badges.set(list));
        await(() -> badges.get() != null);
        for (Promotion.PromotionBadge badge : badges.get()) {
            assertTrue(badge.getTarget() != Promotion.PromotionBadgeTarget.NEWS);
        }
    }

    @Test
    public void exitShowsTheStandInsLabelsAndMoreGamesOpensItsPage() throws Exception {
        Events events = new Events();
        Promotion.INSTANCE.showExit(events);
        startedActivity(HiveUiActivity.class);
        // The exit popup shows only after the activity starts, so the test waits until a dialog is
        // showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("hive_default_popup_dialog_title", "id", dialog.getContext().getPackageName()));
        // Only the end of the title is checked; the text before the closing bracket is not fixed
        // by this test.
        assertTrue(title.getText().toString().endsWith("] Exit the game?"));
        assertEquals(Promotion.PromotionViewResultType.OPENED, events.types.get(0));
        // The main button opens a browser page for more games, and the last event must be CLOSED.
        assertTrue(mainButtonsPage(dialog).contains("promotion/moregames"));
        assertEquals(Promotion.PromotionViewResultType.CLOSED, events.types.get(events.types.size() - 1));
    }

    @Test
    public void customContentsAndOfferwallOpenTheirPagesAndClose() throws Exception {
        Events custom = new Events();
        Promotion.INSTANCE.showCustomContents(Promotion.PromotionCustomType.VIEW, "key3", custom);
        // a full-screen page keeps the game visible behind it
        startedActivity(HiveUiNonClearActivity.class);
        await(() -> !custom.types.isEmpty());
        PromotionDialog dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContainer().getChildAt(0) instanceof PromotionCustomViewFullscreen);
        // an image of the page that fails to load leaves the page, not the error page, in the web view
        WebView web = ((PromotionView) dialog.getContainer().getChildAt(0)).getWebView();
        // A request for /missing.png as a part of the page, so the error below is not one for the
        // page itself.
        WebResourceRequest image = app.subResource("/missing.png");
        // The error is passed with a null error object; only the failing request matters here.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        assertTrue(!String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("hive_error_embed"));
        // The back press closes the dialog; idling lets the CLOSED event be posted.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Promotion.PromotionViewResultType.OPENED, Promotion.PromotionViewResultType.CLOSED), custom.types);

        // the direct contents' page names its content key, and its link closes it
        Events direct = new Events();
        Promotion.INSTANCE.showCustomContents(Promotion.PromotionCustomType.DIRECT, "key4", direct);
        startedActivity(HiveUiNonClearActivity.class);
        await(() -> !direct.types.isEmpty());
        // The direct contents dialog is closed through its page's link, not by back press.
        assertTrue(closeThroughItsPage((PromotionDialog) ShadowDialog.getLatestDialog()).contains("key4"));
        assertEquals(List.of(Promotion.PromotionViewResultType.OPENED, Promotion.PromotionViewResultType.CLOSED), direct.types);

        Events offerwall = new Events();
        Promotion.INSTANCE.showOfferwall(offerwall);
        startedActivity(HiveUiNonClearActivity.class);
        await(() -> !offerwall.types.isEmpty());
        assertEquals(Promotion.PromotionViewResultType.OPENED, offerwall.types.get(0));
        // the offerwall's state of the answer is kept
        assertEquals(Promotion.OfferwallState.ENABLED, Promotion.INSTANCE.getOfferwallState());
        // The offerwall closes through its page's link, which reports CLOSED as the second event.
        closeThroughItsPage((PromotionDialog) ShadowDialog.getLatestDialog());
        assertEquals(Promotion.PromotionViewResultType.CLOSED, offerwall.types.get(1));
    }

    @Test
    public void invitationDataAndShareComeFromThePlayersInvitation() {
        AtomicReference<Promotion.AppInvitationData> data = new AtomicReference<>();
        Promotion.INSTANCE.getAppInvitationData((result, invitationData) -> data.set(invitationData));
        await(() -> data.get() != null);
        assertTrue(data.get().getInviteCommonLink().contains("/ua/invite/"));
        assertEquals(1, data.get().getEachCampaignList().size());

        AtomicReference<ResultAPI> shared = new AtomicReference<>();
        // The invitation's own message and common link are passed to the share dialog.
        Promotion.INSTANCE.showUAShare(data.get().getInviteMessage(), data.get().getInviteCommonLink(), shared::set);
        startedActivity(HiveUiActivity.class);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // Dismissing the share dialog is what answers the callback, with success.
        share.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shared.get().isSuccess());
    }

    @Test
    public void couponAndGameUrisReachTheEngagementListener() throws Exception {
        List<String> seen = new ArrayList<>();
        List<JSONObject> params = new ArrayList<>();
        // Each event is kept as type/state in seen and its param at the same index in params, so a
        // param is found by looking up its event.
        Promotion.INSTANCE.setEngagementListener((result, type, state, param) -> {
            seen.add(type + "/" + state);
            params.add(param);
        });
        // Engagement is marked ready before any URI is processed, and that call must succeed.
        assertTrue(Promotion.INSTANCE.setEngagementReady(true).isSuccess());

        // processURI returns true when it accepts the URI; the outcome comes later through the
        // listener.
        assertTrue(Promotion.INSTANCE.processURI("interwork://hive/promotioncoupon?couponid=SPRING24"));
        await(() -> seen.contains("COUPON/END"));
        JSONObject coupon = params.get(seen.indexOf("COUPON/END"));
        assertEquals(100, coupon.getInt("code"));

        // the same coupon again is refused as used
        assertTrue(Promotion.INSTANCE.processURI("interwork://hive/promotioncoupon?couponid=SPRING24"));
        // A second COUPON/END exists once its last index differs from its first.
        await(() -> seen.lastIndexOf("COUPON/END") != seen.indexOf("COUPON/END"));
        assertEquals(304, params.get(seen.lastIndexOf("COUPON/END")).getInt("code"));

        // A game URI is reported as EVENT/START, with its path as api and its query string as
        // param.
        assertTrue(Promotion.INSTANCE.processURI("interwork://game/reward?item=gem&count=3"));
        await(() -> seen.contains("EVENT/START"));
        JSONObject game = params.get(seen.indexOf("EVENT/START"));
        assertEquals("/reward", game.getString("api"));
        assertEquals("item=gem&count=3", game.getString("param"));
    }

    @Test
    public void unknownUrisAreRefused() {
        // A host other than hive, or an unknown api under hive, is refused with false.
        assertTrue(!Promotion.INSTANCE.processURI("interwork://elsewhere/promotioncoupon?couponid=X"));
        assertTrue(!Promotion.INSTANCE.processURI("interwork://hive/nosuchapi"));
    }

    @Test
    public void engineCallsAnswerThroughTheEngineCallback() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // The engine callback receives the target id and the JSON answer, joined here by one
        // space.
        ICallEngine engine = (target, json) -> answer.set(target + " " + json);
        com.galvivo.plugin.Promotion bridge = new com.galvivo.plugin.Promotion(engine);

        // getOfferwallState answers at once with JSON instead of through the engine.
        String state = bridge.executeNative("getOfferwallState", "t1", new JSONObject());
        assertNotNull(new JSONObject(state).getString("offerwallState"));

        // getBannerInfo returns an empty string at once and answers later through the engine
        // callback.
        assertEquals("", bridge.executeNative("getBannerInfo", "t2", new JSONObject().put("campaignType", "notice")));
        await(() -> answer.get() != null);
        assertTrue(answer.get().startsWith("t2 "));
        // substring(3) drops "t2" and the space, leaving only the JSON answer.
        JSONArray list = new JSONObject(answer.get().substring(3)).getJSONArray("bannerInfoList");
        assertEquals(2, list.length());
        assertEquals("notice", list.getJSONObject(0).getString("type_camp"));
    }
}

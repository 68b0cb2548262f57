/*
 * Robolectric tests of the social features, run as the signed-in guest that SignedInApp sets up
 * for each test. They open the hub dialogs and guest pages and drive each through
 * app.followHubPage, read profiles and friends, connect a googleplus account and send a message.
 * They also check that asyncRequest and socialRequest refuse bad input with negative codes.
 * profiles turns any listener-taking call into its profile list after checking the result. Several
 * expected uids are built from the signed-in account's vid.
 */
package com.galvivo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.SocialHive.ProfileHive;
import com.galvivo.auth.AuthImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    private AppStart app;

    @Before public void signIn() {
        app = SignedInApp.start();
    }

    @After public void stop() {
        SignedInApp.stop(app);
    }

    private static ArrayList<ProfileHive> profiles(java.util.function.Consumer<SocialHive.ProfileListener> call) {
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        AtomicReference<ArrayList<ProfileHive>> list = new AtomicReference<>();
        // The list is stored before the result, so once the awaited result is there the list is
        // too; a failed result fails the test with its text.
        call.accept((r, l) -> { list.set(l); result.set(r); });
        assertTrue(String.valueOf(AppStart.await(result)), result.get().isSuccess());
        return list.get();
    }

    /** Opens a hub dialog, checks the stand-in serves its page (posted with the SDK's cookies) and taps the page's first link. */
    private void tapFirstLink(Runnable open, String path) throws Exception {
        open.run();
        // The page is followed with HiveGraph's default data parsed as JSON.
        app.followHubPage(path, new JSONObject(HiveGraph.INSTANCE.getDefaultData()));
    }

    @Test public void theHubPagesAreServedAndTheGuestPagesAnswerTheirDialogs() throws Exception {
        String vid = AuthImpl.INSTANCE.getCurrentAccount().getVid();
        SocialHive.HiveDialogType[] types = {SocialHive.HiveDialogType.HOME, SocialHive.HiveDialogType.GAME,
                SocialHive.HiveDialogType.USER, SocialHive.HiveDialogType.MESSAGE};
        // Paths line up with types by index; the profile and message pages are addressed by "9"
        // followed by the account's vid.
        String[] paths = {"/home", "/game", "/profile/9" + vid, "/message/view/9" + vid};
        for (int i = 0; i < types.length; i++) {
            AtomicReference<ResultAPI> closed = new AtomicReference<>();
            SocialHive.HiveDialogType type = types[i];
            tapFirstLink(() -> SocialHive.INSTANCE.showHiveDialog(type, vid, closed::set), paths[i]);
            // Following the page's link closes each dialog, and that close is reported as
            // SocialCancelDismissDialog.
            assertEquals(ResultAPI.Code.SocialCancelDismissDialog, AppStart.await(closed).getCode());
        }
        AtomicReference<JSONObject> acquired = new AtomicReference<>();
        tapFirstLink(() -> SocialHiveImpl.INSTANCE.guestAcquireUid((r, json) -> acquired.set(json)), "/guest/acquire_uid");
        // The acquired uid is the same "9"-prefixed vid, and it is the candidate bound in the next
        // step against the "8"-prefixed one.
        String candidate = AppStart.await(acquired).optString("uid");
        assertEquals("9" + vid, candidate);
        AtomicReference<JSONObject> bound = new AtomicReference<>();
        tapFirstLink(() -> SocialHiveImpl.INSTANCE.guestBind("8" + vid, candidate, (r, json) -> bound.set(json)), "/guest/bind/8" + vid + "/" + candidate);
        // optInt defaults to -1 here, so a reply without error_code fails instead of passing as 0.
        assertEquals(0, AppStart.await(bound).optInt("error_code", -1));
        assertEquals("guest/bind", bound.get().optString("type"));
        assertEquals(candidate, bound.get().optString("uid"));
    }

    @Test public void myProfileAndFriendsComeFromTheServer() {
        ArrayList<ProfileHive> me = profiles(SocialHive.INSTANCE::getMyProfile);
        assertEquals(1, me.size());
        String uid = me.get(0).getUid();
        // The uid starts with "9", and the user name is "player" plus the uid without that first
        // character.
        assertTrue(uid, uid.startsWith("9"));
        assertEquals("player" + uid.substring(1), me.get(0).getUserName());

        ArrayList<ProfileHive> all = profiles(l -> SocialHive.INSTANCE.getFriends(SocialHive.FriendType.ALL_GAME, l));
        ArrayList<ProfileHive> inGame = profiles(l -> SocialHive.INSTANCE.getFriends(SocialHive.FriendType.IN_GAME, l));
        // ALL_GAME returns three friends and IN_GAME two; the first friend's uid is the player's
        // uid plus "01", and the third in the full list is not a game friend.
        assertEquals(3, all.size());
        assertEquals(2, inGame.size());
        assertEquals(uid + "01", all.get(0).getUid());
        assertEquals(Boolean.TRUE, inGame.get(0).getGameFriend());
        assertEquals(Boolean.FALSE, all.get(2).getGameFriend());
    }

    @Test public void theSignedInPlayersProfileCarriesItsUidNameAndImage() {
        String vid = AuthImpl.INSTANCE.getCurrentAccount().getVid();
        ArrayList<ProfileHive> byVid = profiles(l -> SocialHive.INSTANCE.getProfiles(new String[]{vid}, l));
        assertEquals("9" + vid, byVid.get(0).getUid());
        ArrayList<ProfileHive> me = profiles(SocialHive.INSTANCE::getMyProfileEx);
        assertEquals("player" + vid, me.get(0).getUserName());
        assertEquals("/images/9" + vid + ".png", me.get(0).getPicture());
    }

    @Test public void googleConnectSignsInAndTheProfileAndLinkComeFromTheAccount() throws Exception {
        AtomicReference<JSONObject> connected = new AtomicReference<>();
        // A failed result stores an empty object instead of json, so optString gives an empty uid
        // and assertFalse fails rather than a null dereference.
        SocialHive.INSTANCE.socialRequest("googleplus", "social/connect", null, (r, json) -> connected.set(r.isSuccess() ? json : new JSONObject()));
        String uid = AppStart.await(connected).optString("uid");
        assertFalse(uid.isEmpty());
        AtomicReference<JSONObject> profile = new AtomicReference<>();
        SocialHive.INSTANCE.socialRequest("googleplus", "social/request_user_profile", null, (r, json) -> profile.set(json));
        assertEquals(0, AppStart.await(profile).optInt("error_code", -1));
        assertEquals(uid, profile.get().optString("uid"));
        assertFalse(profile.get().optString("picture").isEmpty());
        AtomicReference<JSONObject> linked = new AtomicReference<>();
        // socialConnect is given the connect reply itself and must link the same uid.
        SocialHive.INSTANCE.socialConnect(connected.get(), (r, json) -> linked.set(r.isSuccess() ? json : new JSONObject()));
        assertEquals(uid, AppStart.await(linked).optString("uid"));
    }

    @Test public void aMessageReachesTheFriendsInbox() throws Exception {
        String friend = profiles(l -> SocialHive.INSTANCE.getFriends(SocialHive.FriendType.ALL_GAME, l)).get(0).getUid();
        AtomicReference<ResultAPI> sent = new AtomicReference<>();
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        SocialHive.MessageContent message = new SocialHive.MessageContent("", friend, "hello", "", "", true);
        // sendMessageEx returns 0 at once when it accepts the message; the reply is stored before
        // the result, as in profiles.
        assertEquals(0, SocialHive.INSTANCE.sendMessageEx(message, (r, json) -> { reply.set(json); sent.set(r); }));
        assertTrue(String.valueOf(AppStart.await(sent)), sent.get().isSuccess());
        assertEquals(friend, reply.get().optString("uid"));
        assertTrue(reply.get().optBoolean("push_result"));
    }

    @Test public void asyncRequestRefusesMissingOrMalformedParameters() throws Exception {
        // never fails the test if any refused request calls back.
        SocialHive.AsyncRequestListener never = (r, json) -> { throw new AssertionError("called: " + r); };
        // Each refusal is returned by the call itself as -9: no params, uid_list given as a plain
        // string, no params for message/write, and an empty object for user/modify_info.
        assertEquals(-9, SocialHive.INSTANCE.asyncRequest("users", null, never));
        assertEquals(-9, SocialHive.INSTANCE.asyncRequest("users", new JSONObject().put("uid_list", "9001"), never));
        assertEquals(-9, SocialHive.INSTANCE.asyncRequest("message/write", null, never));
        assertEquals(-9, SocialHive.INSTANCE.asyncRequest("user/modify_info", new JSONObject(), never));
        // The twitter provider is refused with -16.
        assertEquals(-16, SocialHive.INSTANCE.socialRequest("twitter", "social/logout", null, (r, json) -> { }));
        AtomicReference<ResultAPI> google = new AtomicReference<>();
        SocialHive.INSTANCE.socialRequest("googleplus", "social/share_app_activity", null, (r, json) -> google.set(r));
        // google is read without waiting, so the googleplus refusal must call back before
        // socialRequest returns.
        assertFalse(google.get().isSuccess());
    }
}

/*
 * Maps request URLs onto alternate hosts and holds fixed endpoint addresses for a set of services.
 * resolveEndpoint reads a JSON object from Configuration and builds a host-plus-path key from the
 * input URL. On an exact key match it returns the input's protocol joined to the mapped value;
 * otherwise it returns null. ServerHosts gives each service four host strings and a resolvePath
 * hook, and every nested singleton returns fixed literals and forwards resolvePath to
 * HostUrls.resolveUrl. Each singleton's static fields join HostUrls.getBaseUrl(INSTANCE) with a
 * path suffix once, when that nested class is first initialized, so INSTANCE must be declared
 * before them.
 */
package app.endpoint;

import com.prilerex.hivecore.Configuration;

import app.util.HostUrls;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds no state of its own: resolveEndpoint is its only method. The nested types are independent
 * singletons whose static fields are set the first time each nested class is used, not when this
 * outer class loads.
 */
public final class EndpointResolver {

    // Looks up host + path of the URL in the configured JSON mapping and returns the URL on the mapped host, or null.
    public static final String resolveEndpoint(String inputUrl) {
        // Runs before the try block, so a null argument throws out of this method instead of being
        // swallowed and turned into null below. In that case the configuration is not read at all.
        Intrinsics.checkNotNullParameter(inputUrl, "inputUrl");
        // The mapping is read from Configuration and parsed again on every call, with nothing
        // cached. A changed mirror setting therefore applies from the next call, at the cost of
        // one JSON parse per lookup.
        String mirrorConfig = Configuration.INSTANCE.getMirrorUrl();
        // A null, empty or whitespace-only setting skips all parsing and yields null. That is the
        // same result as a configured mapping with no matching key, so callers cannot tell the two
        // cases apart.
        if (mirrorConfig != null && !StringsKt.isBlank(mirrorConfig)) {
            try {
                // The setting must be the text of a JSON object; an array or malformed text throws
                // here and ends up in the catch below.
                JSONObject jsonObject = new JSONObject(mirrorConfig);
                // A string that is not an absolute URL with a protocol known to java.net.URL
                // throws MalformedURLException here, which the same catch handles.
                URL urlObj = new URL(inputUrl);
                String path = Intrinsics.stringPlus(urlObj.getHost(), urlObj.getPath());
                Iterator<String> it = jsonObject.keys();

                // Linear scan over the object's keys. JSON object keys are unique once parsed, so
                // at most one key can match, and returning on the first hit gives the same answer
                // as a full scan.
                while (it.hasNext()) {
                    String key = it.next();
                    // Exact, case-sensitive string equality. A key with a trailing slash,
                    // different letter case or a port will not match the key built above.
                    if (Intrinsics.areEqual(key, path)) {
                        return urlObj.getProtocol() + "://" + jsonObject.getString(key);
                    }
                }
            } catch (Exception e) {
                // Any exception raised inside the try is printed and then falls through to the
                // null return, so it does not reach the caller. This covers bad JSON, a bad input
                // URL, or a value that getString rejects.
                e.printStackTrace();
            }
        }
        // Null means no rewrite: no mapping is configured, no key matched, or a step above failed.
        return null;
    }

    /**
     * Contract shared by every nested host singleton: four host strings plus resolvePath. Each
     * implementation here returns fixed literals from the getters and forwards resolvePath,
     * together with itself, to HostUrls.resolveUrl.
     */
    public interface ServerHosts {
        /**
         * Takes a path and returns the full address. In every implementation here the result comes
         * from HostUrls.resolveUrl, so the implementing classes add no logic of their own.
         */
        String resolvePath(String path);

        /**
         * The getters take no arguments, and in every implementation here they return the same
         * literal on each call, so results can be kept or compared by content.
         */
        String getMainHost();

        String getTertiaryHost();

        // May be empty.
        String getOptionalHost();

        String getSecondaryHost();
    }

    /**
     * Singleton for the user, guest, device and save-data endpoints. The class body mixes static
     * field initializers and static blocks, and Java runs them top to bottom in source order on
     * first use of the class.
     */
    public static final class UserHosts implements ServerHosts {

        /**
         * Must stay the first static member, in this class and in every sibling. The initializers
         * below pass INSTANCE to HostUrls.getBaseUrl, and any that ran before this line would hand
         * it null.
         */
        public static final UserHosts INSTANCE = new UserHosts();
        @Override
        public String getMainHost() {
            // Fixed literal returned unchanged; nothing in this class interprets it, so an edit
            // here only matters to code that calls the getter.
            return "68747470733a2f2f6170692e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6170692e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6170692e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6170692e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            // Forwards this singleton along with the path, so HostUrls.resolveUrl receives an
            // object whose host getters it can call. Every host class repeats this same one-line
            // body.
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Each path constant is HostUrls.getBaseUrl(INSTANCE) plus a fixed suffix, evaluated once
         * during class initialization, so a later change to getBaseUrl's result never reaches
         * these fields. If getBaseUrl throws here, class initialization fails and every later use
         * of UserHosts fails as well.
         */
        public static final String usePgsPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/device/use_pgs");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/user");
        }
        /**
         * The me and notifications fields share the /user/me stem: a base b gives b/user/me and
         * b/user/me/notifications.
         */
        public static final String mePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/user/me");
        public static final String notificationsPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/user/me/notifications");
        public static final String modifyInfoPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/user/modify_info");
        public static final String usersPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/users");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v2/user");
        }
        /**
         * The v2 variants insert /v2 before /user or /users, so base b gives b/v2/user/me and
         * b/v2/users.
         */
        public static final String v2MePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v2/user/me");
        public static final String v2UsersPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v2/users");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest/create");
        }
        /**
         * The guest key, generate and login suffixes sit on this class's base. HomeHosts.guestPath
         * uses HomeHosts's own base instead.
         */
        public static final String guestKeyPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest/key");
        public static final String guestGeneratePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest/generate");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest/auth");
        }
        public static final String guestLoginPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest/login");
        public static final String deviceRegisteredPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/device/registered");
        /**
         * The three save-data fields differ only in their final segment: upload, download or
         * delete.
         */
        public static final String saveDataUploadPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/savedata/upload");
        public static final String saveDataDownloadPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/savedata/download");
        public static final String saveDataDeletePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/savedata/delete");
        public static final String imageUploadPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/upload/image_with_json");
        public static final String wallWritePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/wall/write");
        public static final String guestStatusPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest/status_savedata");
        public static final String socialConnectPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/social/connect");
        /**
         * The suffix is a single slash, so the field is the base followed by /. If the base
         * already ends in a slash, the result ends in two.
         */
        public static final String rootPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/");
    }

    /**
     * Singleton for the friend, invitation and message endpoints. It follows the same four-getter
     * pattern, and its path fields are built the same way as in UserHosts.
     */
    public static final class FriendApiHosts implements ServerHosts {

        public static final FriendApiHosts INSTANCE = new FriendApiHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f667269656e642d6170692e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d667269656e642d6170692e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d667269656e642d6170692e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d667269656e642d6170692e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/addressbook/addressbooksync");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/addressbook/addressbooksynccount");
        }
        /**
         * The plain and v2 friend paths differ only by the /v2 segment after /api: base b gives
         * b/api/friends versus b/api/v2/friends.
         */
        public static final String friendsPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends");
        public static final String friendsGamePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/game");
        public static final String friendsOtherPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/other");
        public static final String v2FriendsPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/v2/friends");
        public static final String v2FriendsGamePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/v2/friends/game");
        public static final String v2FriendsOtherPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/v2/friends/other");
        /**
         * The invitation, notification-count and write paths sit under /api/message rather than
         * /api/friends.
         */
        public static final String invitationsPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/message/get_invitations");
        public static final String notiCountPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/message/noticount");
        public static final String messageWritePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/message/write");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/info");
        }
        /**
         * The request, reject and receive-list suffixes all sit under /api/friends on this class's
         * base.
         */
        public static final String friendRequestPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/request");
        public static final String rejectRequestPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/reject_request");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/request_list");
        }
        public static final String receiveListPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/receive_list");
        public static final String facebookFriendsPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/friends/facebook");
    }

    /**
     * Singleton with one kept path. Adding an endpoint here means adding another static field
     * after INSTANCE.
     */
    public static final class MessageHosts implements ServerHosts {

        public static final MessageHosts INSTANCE = new MessageHosts();

        @Override
        public String getMainHost() {
            return "68747470733a2f2f667269656e642d6875622e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d667269656e642d6875622e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d667269656e642d6875622e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d667269656e642d6875622e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Set when MessageHosts is first initialized, to the base plus /message.
         */
        public static final String messagePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/message");
    }

    /**
     * Singleton for the game, home, auth, guest and profile pages. Its last field is the base with
     * a trailing slash.
     */
    public static final class HomeHosts implements ServerHosts {

        public static final HomeHosts INSTANCE = new HomeHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6875622e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6875622e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6875622e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6875622e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * gamePath and homePath sit directly under the base, one segment deep.
         */
        public static final String gamePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/game");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/inquiry");
        }
        public static final String homePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/home");
        /**
         * authPath and logoutProcPath share the /auth stem on this base, separate from AuthHosts,
         * which has its own host literals.
         */
        public static final String authPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth");
        public static final String logoutProcPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth/logout_proc");
        public static final String guestPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest");
        /**
         * guestBindPath extends guestPath by one segment: base b gives b/guest and b/guest/bind.
         */
        public static final String guestBindPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/guest/bind");
        public static final String profilePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/profile");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/edit/profile/picture");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/edit/facebook");
        }
        /**
         * Same name as UserHosts.rootPath and RootHosts.rootPath. Refer to it through its class,
         * since each is built from that class's own base.
         */
        public static final String rootPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/");
    }

    /**
     * Singleton whose four host getters return literals identical to those of ApiV4CallHosts; the
     * two classes differ only in their path suffixes.
     */
    public static final class ApiCallHosts implements ServerHosts {

        public static final ApiCallHosts INSTANCE = new ApiCallHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f686976656961702e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d686976656961702e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d686976656961702e636f6d3275732e6e6574";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * All four fields get the same /api/call suffix on the same base, so they hold equal
         * strings.
         */
        public static final String apiCallPath1 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        public static final String apiCallPath2 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        public static final String apiCallPath3 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        public static final String apiCallPath4 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        }
    }

    /**
     * Shares all four host literals with ApiCallHosts, but its kept fields end in /api_v4/call.
     */
    public static final class ApiV4CallHosts implements ServerHosts {

        public static final ApiV4CallHosts INSTANCE = new ApiV4CallHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f686976656961702e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d686976656961702e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d686976656961702e636f6d3275732e6e6574";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * apiV4CallPath1, apiV4CallPath4 and apiV4CallPath5 hold equal strings; the numbering of
         * the kept fields skips 2 and 3.
         */
        public static final String apiV4CallPath1 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
        }
        public static final String apiV4CallPath4 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
        public static final String apiV4CallPath5 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
    }

    /**
     * Singleton for the promotion, review, more-games, banner, video and news endpoints. Every
     * field below is built from the same base in source order.
     */
    public static final class PromotionHosts implements ServerHosts {

        public static final PromotionHosts INSTANCE = new PromotionHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Review and more-games each have a base path and a /click variant one segment deeper:
         * base b gives b/api/review and b/api/review/click.
         */
        public static final String initPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/init");
        public static final String reviewPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/review");
        public static final String reviewClickPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/review/click");
        public static final String moreGamesPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/moregames");
        public static final String moreGamesClickPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/moregames/click");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/news");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/news/notice");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/news/soit");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/news/banner");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/custom/view");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/custom/board");
        }
        public static final String newsDirectPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/news/direct");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/offerwall");
        }
        /**
         * The ua and video suffixes sit directly under the base, not under /api.
         */
        public static final String uaUserPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/ua/user");
        public static final String videoEndPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/video/end");
        public static final String videoClosePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/video/close");
        public static final String bannerPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/banner");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/get/companion");
        }
        /**
         * cpiPath is the base plus /api/cpi.
         */
        public static final String cpiPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/cpi");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/cpa");
        }
        public static final String dashboardNavPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/dashboard/nav");
        public static final String bannerListPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/banner/list");
        /**
         * Both log paths sit under /news rather than /api, although they sit with the banner
         * fields.
         */
        public static final String bannerOpenLogPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/news/log_open/banner_image");
        public static final String bannerClickLogPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/news/log_click/banner_image");
    }

    /**
     * Singleton with one kept path under /v4/view. ProfileApiHosts is a separate singleton with
     * its own host literals.
     */
    public static final class ProfileHosts implements ServerHosts {

        public static final ProfileHosts INSTANCE = new ProfileHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f70726f66696c652e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d70726f66696c652e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d70726f66696c652e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d70726f66696c652e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        public static final String viewProfileInfoPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v4/view/profile/information");
    }

    /**
     * Profile API singleton: three of its paths start with /v4/profile, while getUserPath uses
     * /profile without the version segment.
     */
    public static final class ProfileApiHosts implements ServerHosts {

        public static final ProfileApiHosts INSTANCE = new ProfileApiHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6170692d70726f66696c652e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6170692d70726f66696c652e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6170692d70726f66696c652e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6170692d70726f66696c652e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * get-player, upload and upload-file share the /v4/profile stem, so base b gives
         * b/v4/profile/upload and b/v4/profile/upload-file.
         */
        public static final String getPlayerPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v4/profile/get-player");
        public static final String uploadPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v4/profile/upload");
        public static final String uploadFilePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v4/profile/upload-file");
        public static final String getUserPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/profile/get-user");
    }

    /**
     * Singleton with one kept path ending in a page name, built the same way as the other
     * suffixes.
     */
    public static final class BillLoginHosts implements ServerHosts {

        public static final BillLoginHosts INSTANCE = new BillLoginHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6d2d62696c6c2e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6d2d62696c6c2e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6d2d62696c6c2e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6d2d62696c6c2e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * The suffix includes the .jsp file name and is joined to the base with no further
         * processing.
         */
        public static final String billLoginPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/cn/login/BillLogin.jsp");
    }

    /**
     * Singleton whose only kept field is modulePath. The static blocks on either side of that
     * field run before and after it, in source order.
     */
    public static final class ModuleApiHosts implements ServerHosts {

        public static final ModuleApiHosts INSTANCE = new ModuleApiHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6d2d62696c6c6170692e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6d2d62696c6c6170692e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6d2d62696c6c6170692e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6d2d62696c6c6170692e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/module/api");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/module/api");
        }
        /**
         * Base plus /module/api, fixed at the first initialization of ModuleApiHosts.
         */
        public static final String modulePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/module/api");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/module/api");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/module/api");
        }
    }

    /**
     * Singleton whose seven kept fields all end in /gateway.php on the same base, so every
     * gatewayUrl field holds an equal string.
     */
    public static final class GatewayHosts implements ServerHosts {

        public static final GatewayHosts INSTANCE = new GatewayHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f616374697665757365722e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d616374697665757365722e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d616374697665757365722e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d616374697665757365722e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * As elsewhere, each field calls getBaseUrl separately during initialization rather than
         * sharing one computed base.
         */
        public static final String gatewayUrl1 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl2 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl3 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        }
        public static final String gatewayUrl4 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl5 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl6 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl7 = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
    }

    /**
     * Login and player-session singleton; its kept fields are getPlayerSessionPath and
     * mainLoginPath.
     */
    public static final class MainLoginHosts implements ServerHosts {

        public static final MainLoginHosts INSTANCE = new MainLoginHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6d656d6265722e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6d656d6265722e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6d656d6265722e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6d656d6265722e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/server/policy/get-gdpr");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/token/get-id");
        }
        /**
         * Suffix under /api/player on this class's base.
         */
        public static final String getPlayerSessionPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/player/get-session");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/login/gdpr/get-view");
        }
        /**
         * mainLoginPath is the base plus /main/login, evaluated after the static block just above
         * it.
         */
        public static final String mainLoginPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/main/login");
    }

    /**
     * Singleton with one kept field. Its suffix matches ApiCallHosts's, but its base comes from
     * this class's own host literals.
     */
    public static final class ApiCallRootHosts implements ServerHosts {

        public static final ApiCallRootHosts INSTANCE = new ApiCallRootHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6164756c742d617574682e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6164756c742d617574682e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6164756c742d617574682e636f6d3275732e6e6574";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6164756c742d617574682e636f6d3275732e6e6574";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Base plus /api/call; it is equal to the ApiCallHosts fields only if both bases come out
         * equal.
         */
        public static final String apiCallPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/");
        }
    }

    /**
     * Auth singleton for connect, sign-in, identity-provider and player lookups. Action suffixes
     * under /auth and /player sit on the same base as the /view page suffixes.
     */
    public static final class AuthHosts implements ServerHosts {

        public static final AuthHosts INSTANCE = new AuthHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f617574682e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d617574682e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d617574682e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d617574682e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * blacklistPath and idpPath sit one segment under the base; the other fields here add a
         * second segment.
         */
        public static final String blacklistPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/blacklist");
        public static final String connectPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth/connect");
        public static final String disconnectPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth/disconnect");
        public static final String playerIdpuidPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/player/get-idpuid");
        public static final String playerPolicyPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/player/get-policy");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/token/get-token");
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/token/get-uid");
        }
        public static final String idpPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/idp");
        public static final String playerGamerIdPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/player/is-gamerid");
        /**
         * The four sign-in related suffixes differ only in their last segment under /auth:
         * selectidp, signin, signinidp or signinplayer.
         */
        public static final String selectIdpPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth/selectidp");
        public static final String signinPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth/signin");
        public static final String signinIdpPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth/signinidp");
        public static final String signinPlayerPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/auth/signinplayer");
        public static final String viewIdpPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/view/idp");
        public static final String viewSelectIdpPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/view/selectidp");
    }

    /**
     * Login-center singleton; every kept suffix starts with /api/ and ends in a camelCase action
     * name.
     */
    public static final class LoginApiHosts implements ServerHosts {

        public static final LoginApiHosts INSTANCE = new LoginApiHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6c6f67696e63656e7465722e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6c6f67696e63656e7465722e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6c6f67696e63656e7465722e636f6d3275732e6e6574";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6c6f67696e63656e7465722e636f6d3275732e6e6574";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        public static final String getUidPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/getUid");
        public static final String getVidPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/getVid");
        /**
         * Same field name as UserHosts.guestLoginPath, but on a different base with a different
         * suffix, so the two are not interchangeable.
         */
        public static final String guestLoginPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/guestLogin");
        public static final String loginPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/login");
        public static final String logoutPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/logout");
        /**
         * preLoginPath and updatePath follow the same pattern: base b gives b/api/preLogin and
         * b/api/update.
         */
        public static final String preLoginPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/preLogin");
        public static final String updatePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/api/update");
    }

    /**
     * Push singleton; its kept fields cover agreement info, open tracking, sender id and tokens.
     */
    public static final class PushHosts implements ServerHosts {

        public static final PushHosts INSTANCE = new PushHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f6e6f74696669636174696f6e2e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d6e6f74696669636174696f6e2e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d6e6f74696669636174696f6e2e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d6e6f74696669636174696f6e2e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/push/agreement");
        }
        public static final String agreementInfoPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/push/agreement/info");
        public static final String opensPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/push/opens");
        /**
         * The suffix carries a fixed provider segment before /senderId and is joined to this
         * class's base like the others.
         */
        public static final String senderIdPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/push/apps/google/senderId");
        /**
         * The tokens suffix includes a /2 segment, so base b gives b/push/2/tokens.
         */
        public static final String tokensPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/push/2/tokens");
    }

    /**
     * Singleton whose only kept field is rootPath.
     */
    public static final class RootHosts implements ServerHosts {

        public static final RootHosts INSTANCE = new RootHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f637573746f6d65722e7170796f752e636e2f696e7175697279";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d637573746f6d65722e7170796f752e636e2f696e7175697279";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d637573746f6d65722e7170796f752e636e2f696e7175697279";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d637573746f6d65722e7170796f752e636e2f696e7175697279";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Base plus /. Unlike the same-named fields in UserHosts and HomeHosts, this one is built
         * from RootHosts's own host literals.
         */
        public static final String rootPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/");
    }

    /**
     * Coupon singleton with one kept submit path.
     */
    public static final class CouponHosts implements ServerHosts {

        public static final CouponHosts INSTANCE = new CouponHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f636f75706f6e2e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d636f75706f6e2e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d636f75706f6e2e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d636f75706f6e2e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * The suffix is four segments deep, and the whole string is fixed at the first
         * initialization of CouponHosts.
         */
        public static final String couponSubmitPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/ci/coupon_page/version2/submit");
    }

    /**
     * Country-code lookup singleton, the first of four classes here whose optional host getter
     * returns an empty string.
     */
    public static final class CountryCodeHosts implements ServerHosts {

        public static final CountryCodeHosts INSTANCE = new CountryCodeHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f74696d657a6f6e652e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d74696d657a6f6e652e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            // Empty here, which the interface comment allows; the other three getters in this
            // class still return non-empty literals.
            return "";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d74696d657a6f6e652e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Base plus a /public/api suffix, fixed at class initialization like the rest.
         */
        public static final String countryCodeByIpPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/public/api/getCountryCodeByIp");
    }

    /**
     * Chat support singleton; like CountryCodeHosts, its optional host getter returns an empty
     * string.
     */
    public static final class ChatCsHosts implements ServerHosts {

        public static final ChatCsHosts INSTANCE = new ChatCsHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f636861742d63732e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d636861742d63732e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d636861742d63732e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Base plus /chat/cs.
         */
        public static final String chatCsPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/chat/cs");
    }

    /**
     * Singleton whose tertiary and secondary literals equal those of RecvHosts, while its main
     * literal differs from RecvHosts's main literal.
     */
    public static final class OtherCcuHosts implements ServerHosts {

        public static final OtherCcuHosts INSTANCE = new OtherCcuHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f616e616c79746963732d6c6f672e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d";
        }

        @Override
        public String getOptionalHost() {
            return "";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Same field name and suffix as CcuHosts.ccuPath, but each is built from its own class's
         * base, so the two values can differ.
         */
        public static final String ccuPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/ccu");
    }

    /**
     * Singleton for a /ccu endpoint with its own host literals; its optional host getter returns
     * an empty string.
     */
    public static final class CcuHosts implements ServerHosts {

        public static final CcuHosts INSTANCE = new CcuHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f616e616c79746963732d6363752e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d616e616c79746963732d6363752e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d616e616c79746963732d6363752e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        public static final String ccuPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/ccu");
    }

    /**
     * Singleton whose optional and secondary getters return identical literals.
     */
    public static final class RecvHosts implements ServerHosts {

        public static final RecvHosts INSTANCE = new RecvHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f616e616c79746963732d6c6f672e77697468686976652e636f6d";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Base plus /v1/recv, fixed once RecvHosts is initialized.
         */
        public static final String recvPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/v1/recv");
    }

    /**
     * Provisioning singleton; every kept suffix except the last starts with /provision.
     */
    public static final class ProvisionHosts implements ServerHosts {

        public static final ProvisionHosts INSTANCE = new ProvisionHosts();
        @Override
        public String getMainHost() {
            return "68747470733a2f2f70726f766973696f6e2e7170796f752e636e";
        }

        @Override
        public String getTertiaryHost() {
            return "68747470733a2f2f73616e64626f782d70726f766973696f6e2e7170796f752e636e";
        }

        @Override
        public String getOptionalHost() {
            return "68747470733a2f2f6465762d70726f766973696f6e2e7170796f752e636e";
        }

        @Override
        public String getSecondaryHost() {
            return "68747470733a2f2f746573742d70726f766973696f6e2e7170796f752e636e";
        }

        @Override
        public String resolvePath(String path) {
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Hyphenated suffixes are used as written: base b gives b/provision/add-download and
         * b/provision/addset-info.
         */
        public static final String addDownloadPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/add-download");
        public static final String addSetInfoPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/addset-info");
        public static final String getAgreementPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/get-agreement");
        public static final String getBlockedCountryPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/get-blocked-country");
        static {
            // Computed but not kept.
            Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/get-info");
        }
        public static final String getMaintenancePath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/get-maintenance");
        public static final String integrationPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/integration");
        public static final String getWhitelistDomainPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/provision/get-whitelist-domain");
        /**
         * The only suffix here under /configuration instead of /provision, still joined to this
         * class's base.
         */
        public static final String verifyRemoteLoggingPath = Intrinsics.stringPlus(HostUrls.getBaseUrl(INSTANCE), "/configuration/verifyRemoteLogging");
    }
}

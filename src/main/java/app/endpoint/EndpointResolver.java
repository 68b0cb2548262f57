package app.endpoint;

import com.prilerex.hivecore.Configuration;

import app.util.HostUrls;
import b.t.c.i;
import b.y.h;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds the per-service host sets below and one URL override, read from Configuration.mirrorUrl.
 */
public final class EndpointResolver {

    // Looks up host + path of the URL in the configured JSON mapping and returns the URL on the mapped host, or null.
    public static final String resolveEndpoint(String inputUrl) {
        i.e(inputUrl, "inputUrl");
        // The config is read and parsed again on every call and nothing is cached, so a change to
        // Configuration.mirrorUrl applies from the next call on.
        String mirrorConfig = Configuration.mirrorUrl;
        // With no config the method returns null without parsing inputUrl, so a malformed inputUrl
        // is only reported when a config is present.
        if (mirrorConfig != null && !h.p(mirrorConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(mirrorConfig);
                // A malformed inputUrl throws here, is caught below, and ends as a null result.
                URL urlObj = new URL(inputUrl);
                // Only host and path form the lookup key. Port, query, fragment and user info of
                // inputUrl never affect the match.
                String path = i.j(urlObj.getHost(), urlObj.getPath());
                // The first key that passes the check wins. Key order is whatever JSONObject
                // yields.
                Iterator<String> it = jsonObject.keys();

                while (it.hasNext()) {
                    String key = it.next();
                    if (i.a(key, path)) {
                        // The result is the input's protocol, then "://", then the mapped value as
                        // stored. The mapped value must therefore carry no scheme of its own.
                        // Port, query and fragment of inputUrl are not carried over.
                        return urlObj.getProtocol() + "://" + jsonObject.getString(key);
                    }
                }
            } catch (Exception e) {
                // Any failure in parsing or lookup ends the same way as no match: the stack trace
                // is printed and null is returned.
                e.printStackTrace();
            }
        }
        // Null means no override applies, so callers must fall back to the URL they passed in.
        return null;
    }

    /**
     * Every implementation in this file returns literal constants from the four host getters and
     * hands resolvePath to HostUrls.resolveUrl(this, path).
     */
    public interface ServerHosts {
        String resolvePath(String path);

        String getMainHost();

        String getTertiaryHost();

        // May be empty.
        String getOptionalHost();

        String getSecondaryHost();
    }

    /**
     * Layout shared by every host class below: the INSTANCE singleton, four constant host getters,
     * resolvePath, then URL fields built from HostUrls.getBaseUrl(INSTANCE).
     */
    public static final class UserHosts implements ServerHosts {

        /**
         * INSTANCE must stay the first static. The fields below pass it to getBaseUrl, and static
         * initializers run in textual order, so a field moved above this line would pass null.
         */
        public static final UserHosts INSTANCE = new UserHosts();
        /**
         * The host getters use no fields. They return the same value even if called while the
         * class is still running its static initializers.
         */
        @Override
        public String getMainHost() {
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
            // Builds the URL on each call. The static fields below are built once.
            return HostUrls.resolveUrl(this, path);
        }

        /**
         * Every field from here on is built once, when the class is initialized. Whatever
         * getBaseUrl returns at that moment is what each field keeps for the life of the class.
         */
        public static final String usePgsPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/device/use_pgs");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/user");
        }
        public static final String mePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/user/me");
        public static final String notificationsPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/user/me/notifications");
        public static final String modifyInfoPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/user/modify_info");
        public static final String usersPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/users");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/v2/user");
        }
        public static final String v2MePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/v2/user/me");
        public static final String v2UsersPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/v2/users");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/guest/create");
        }
        public static final String guestKeyPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/guest/key");
        public static final String guestGeneratePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/guest/generate");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/guest/auth");
        }
        public static final String guestLoginPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/guest/login");
        public static final String deviceRegisteredPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/device/registered");
        public static final String saveDataUploadPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/savedata/upload");
        public static final String saveDataDownloadPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/savedata/download");
        public static final String saveDataDeletePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/savedata/delete");
        public static final String imageUploadPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/upload/image_with_json");
        public static final String wallWritePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/wall/write");
        public static final String guestStatusPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/guest/status_savedata");
        public static final String socialConnectPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/social/connect");
        /**
         * Built from the base URL and "/"; the other fields of this class append a longer path to
         * the same base.
         */
        public static final String rootPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/");
    }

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
            // Same delegation as in every host class; the per-service difference lies only in the
            // host constants.
            return HostUrls.resolveUrl(this, path);
        }

        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/addressbook/addressbooksync");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/addressbook/addressbooksynccount");
        }
        /**
         * These fields depend on INSTANCE above in the same way as in UserHosts. The static blocks
         * between them run in the same textual order.
         */
        public static final String friendsPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends");
        public static final String friendsGamePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/game");
        public static final String friendsOtherPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/other");
        public static final String v2FriendsPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/v2/friends");
        public static final String v2FriendsGamePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/v2/friends/game");
        public static final String v2FriendsOtherPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/v2/friends/other");
        public static final String invitationsPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/message/get_invitations");
        public static final String notiCountPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/message/noticount");
        public static final String messageWritePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/message/write");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/info");
        }
        public static final String friendRequestPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/request");
        public static final String rejectRequestPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/reject_request");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/request_list");
        }
        public static final String receiveListPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/receive_list");
        public static final String facebookFriendsPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/friends/facebook");
    }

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
         * This is the only URL field of this class.
         */
        public static final String messagePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/message");
    }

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

        public static final String gamePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/game");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/inquiry");
        }
        public static final String homePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/home");
        public static final String authPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth");
        public static final String logoutProcPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth/logout_proc");
        public static final String guestPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/guest");
        public static final String guestBindPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/guest/bind");
        public static final String profilePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/profile");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/edit/profile/picture");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/edit/facebook");
        }
        /**
         * Like UserHosts.rootPath, but built on this class's hosts.
         */
        public static final String rootPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/");
    }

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
         * apiCallPath1 to apiCallPath4 are equal: the same base and the same path.
         */
        public static final String apiCallPath1 = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        public static final String apiCallPath2 = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        public static final String apiCallPath3 = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        public static final String apiCallPath4 = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        }
    }

    public static final class ApiV4CallHosts implements ServerHosts {

        public static final ApiV4CallHosts INSTANCE = new ApiV4CallHosts();
        @Override
        public String getMainHost() {
            // These are the same four host literals as in ApiCallHosts; only the paths below
            // differ.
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
         * apiV4CallPath1, apiV4CallPath4 and apiV4CallPath5 are equal: the same base and the same
         * path.
         */
        public static final String apiV4CallPath1 = i.j(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
        }
        public static final String apiV4CallPath4 = i.j(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
        public static final String apiV4CallPath5 = i.j(HostUrls.getBaseUrl(INSTANCE), "/api_v4/call");
    }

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

        public static final String initPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/init");
        public static final String reviewPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/review");
        public static final String reviewClickPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/review/click");
        public static final String moreGamesPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/moregames");
        public static final String moreGamesClickPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/moregames/click");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/news");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/news/notice");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/news/soit");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/news/banner");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/custom/view");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/custom/board");
        }
        public static final String newsDirectPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/news/direct");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/offerwall");
        }
        public static final String uaUserPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/ua/user");
        public static final String videoEndPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/video/end");
        public static final String videoClosePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/video/close");
        public static final String bannerPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/banner");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/get/companion");
        }
        public static final String cpiPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/cpi");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/cpa");
        }
        public static final String dashboardNavPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/dashboard/nav");
        public static final String bannerListPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/banner/list");
        public static final String bannerOpenLogPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/news/log_open/banner_image");
        public static final String bannerClickLogPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/news/log_click/banner_image");
    }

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

        public static final String viewProfileInfoPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/v4/view/profile/information");
    }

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

        public static final String getPlayerPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/v4/profile/get-player");
        public static final String uploadPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/v4/profile/upload");
        public static final String uploadFilePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/v4/profile/upload-file");
        public static final String getUserPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/profile/get-user");
    }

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

        public static final String billLoginPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/cn/login/BillLogin.jsp");
    }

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
            i.j(HostUrls.getBaseUrl(INSTANCE), "/module/api");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/module/api");
        }
        /**
         * modulePath is the only field kept here. The calls in the static blocks around it build
         * the same URL.
         */
        public static final String modulePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/module/api");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/module/api");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/module/api");
        }
    }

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
         * gatewayUrl1 to gatewayUrl7 are all equal: the same base and the same path.
         */
        public static final String gatewayUrl1 = i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl2 = i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl3 = i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        }
        public static final String gatewayUrl4 = i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl5 = i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl6 = i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
        public static final String gatewayUrl7 = i.j(HostUrls.getBaseUrl(INSTANCE), "/gateway.php");
    }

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
            i.j(HostUrls.getBaseUrl(INSTANCE), "/server/policy/get-gdpr");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/api/token/get-id");
        }
        public static final String getPlayerSessionPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/player/get-session");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/login/gdpr/get-view");
        }
        public static final String mainLoginPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/main/login");
    }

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
         * The path text matches ApiCallHosts.apiCallPath1, but it is built on this class's host
         * literals, not those of ApiCallHosts.
         */
        public static final String apiCallPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/call");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/");
        }
    }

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

        public static final String blacklistPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/blacklist");
        public static final String connectPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth/connect");
        public static final String disconnectPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth/disconnect");
        public static final String playerIdpuidPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/player/get-idpuid");
        public static final String playerPolicyPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/player/get-policy");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/token/get-token");
            i.j(HostUrls.getBaseUrl(INSTANCE), "/token/get-uid");
        }
        public static final String idpPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/idp");
        public static final String playerGamerIdPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/player/is-gamerid");
        public static final String selectIdpPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth/selectidp");
        public static final String signinPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth/signin");
        public static final String signinIdpPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth/signinidp");
        public static final String signinPlayerPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/auth/signinplayer");
        public static final String viewIdpPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/view/idp");
        public static final String viewSelectIdpPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/view/selectidp");
    }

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

        public static final String getUidPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/getUid");
        public static final String getVidPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/getVid");
        /**
         * This shares its name with UserHosts.guestLoginPath but is built from a different host
         * class and path, so refer to it by class name.
         */
        public static final String guestLoginPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/guestLogin");
        public static final String loginPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/login");
        public static final String logoutPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/logout");
        public static final String preLoginPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/preLogin");
        public static final String updatePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/api/update");
    }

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
            i.j(HostUrls.getBaseUrl(INSTANCE), "/push/agreement");
        }
        public static final String agreementInfoPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/push/agreement/info");
        public static final String opensPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/push/opens");
        public static final String senderIdPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/push/apps/google/senderId");
        public static final String tokensPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/push/2/tokens");
    }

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
         * Built the same way as the rootPath fields in UserHosts and HomeHosts, on this class's
         * hosts.
         */
        public static final String rootPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/");
    }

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

        public static final String couponSubmitPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/ci/coupon_page/version2/submit");
    }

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
            // Empty: this service has no host for this slot, as the ServerHosts contract allows.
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

        public static final String countryCodeByIpPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/public/api/getCountryCodeByIp");
    }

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
            // Empty, as in CountryCodeHosts.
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

        public static final String chatCsPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/chat/cs");
    }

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
            // Empty, as in CountryCodeHosts.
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
         * This shares its name and path text with CcuHosts.ccuPath, but the base comes from a
         * different host class, so refer to it by class name.
         */
        public static final String ccuPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/ccu");
    }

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
            // Empty, as in CountryCodeHosts.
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

        /**
         * See OtherCcuHosts.ccuPath: same name and path text, different host class.
         */
        public static final String ccuPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/ccu");
    }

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
            // This is the same literal as getSecondaryHost, so both slots give the same value.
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

        public static final String recvPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/v1/recv");
    }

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
         * The provision fields depend on INSTANCE in the same way as in UserHosts. Each is built
         * once at class initialization.
         */
        public static final String addDownloadPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/add-download");
        public static final String addSetInfoPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/addset-info");
        public static final String getAgreementPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/get-agreement");
        public static final String getBlockedCountryPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/get-blocked-country");
        static {
            // Computed but not kept.
            i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/get-info");
        }
        public static final String getMaintenancePath = i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/get-maintenance");
        public static final String integrationPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/integration");
        public static final String getWhitelistDomainPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/provision/get-whitelist-domain");
        public static final String verifyRemoteLoggingPath = i.j(HostUrls.getBaseUrl(INSTANCE), "/configuration/verifyRemoteLogging");
    }
}

// Stand-in for the platform's Auth v1 services: the login center (/api/preLogin, guestLogin, login,
// logout, update, getVid, getUid), the gateway's agreement, notice and device-log apis
// (/gateway.php), the adult-auth check (/api/call), and the pages the SDK opens for them (/auth,
// /auth/logout_proc, /logincenter/select, /agreement, /terms, /adult/auth), which end at the addresses the SDK
// waits for. Every answer is computed from the request, the accounts this server has handed out
// and what the operator has set.
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class AuthEndpoints {

    /** Devices (did) the operator has put on the blacklist: their logins answer errno 2000. */
    private static final Set<String> BLOCKED_DIDS = Collections.synchronizedSet(new HashSet<>());

    /** Puts a device on the blacklist, as an operator would. */
    public static void blockDevice(String did) {
        BLOCKED_DIDS.add(did);
    }

    public static void unblockDevice(String did) {
        BLOCKED_DIDS.remove(did);
    }

    /** The maintenance notice the operator has scheduled (gateway get_notice), or null. */
    private static volatile JSONObject notice;

    public static void scheduleNotice(JSONObject maintenance) {
        notice = maintenance;
    }

    /** Whether the operator has the adult check ask (adult_auth_check "Y" with its page) or skip ("N"). */
    private static volatile boolean adultCheck;

    public static void requireAdultCheck(boolean required) {
        adultCheck = required;
    }

    /** Whether the operator asks for consent to the terms: get_agreement and provision get-agreement show their popup. */
    static volatile boolean consent;

    public static void requireConsent(boolean required) {
        consent = required;
    }

    private final AtomicLong nextVid = new AtomicLong(10_000_001L);
    private final AtomicLong nextDid = new AtomicLong(70_000_001L);
    /** vid -> its current session key. */
    private final Map<String, String> sessions = new HashMap<>();
    /** did -> the vid the device last logged in with. */
    private final Map<String, String> deviceVids = new HashMap<>();
    /** member uid -> the vid bound to it. */
    private final Map<String, String> accountVids = new HashMap<>();

    private AuthEndpoints() {
    }

    public static void install(PlatformServer s) {
        AuthEndpoints a = new AuthEndpoints();
        s.route("/api/preLogin", c -> PlatformServer.Reply.to(c, a.preLogin(c.json())));
        s.route("/api/guestLogin", c -> PlatformServer.Reply.to(c, a.guestLogin(c.json())));
        s.route("/api/login", c -> PlatformServer.Reply.to(c, a.login(c.json(), c.header("Host"))));
        s.route("/api/logout", c -> PlatformServer.Reply.to(c, a.logout(c.json())));
        s.route("/api/update", c -> PlatformServer.Reply.to(c, a.update(c.json())));
        s.route("/api/getVid", c -> PlatformServer.Reply.to(c, a.getVid(c.json())));
        s.route("/api/getUid", c -> PlatformServer.Reply.to(c, a.getUid(c.json())));
        s.route("/gateway.php", a::gateway);
        s.route("/api/call", c -> "adult_auth_check".equals(c.api())
                ? PlatformServer.Reply.to(c, new JSONObject().put("result_code", 0).put("result", adultCheck ? "Y" : "N")
                        .put("auth_url", "http://" + c.header("Host") + "/adult/auth"))
                : null);
        s.route("/auth", AuthEndpoints::memberLoginPage);
        s.route("/auth/logout_proc", AuthEndpoints::memberLogoutPage);
        s.route("/logincenter/select", AuthEndpoints::selectPage);
        s.route("/terms", c -> AuthV4Endpoints.page("Terms of service", "<p>The terms of service of this game.</p>"));
        s.route("/agreement", c -> AuthV4Endpoints.page("Terms of service", "<a href=\"hive://agreement\">I agree</a>"));
        // The visitor picks either result freely, while a real adult check verifies the person's
        // identity before answering Y.
        s.route("/adult/auth", c -> AuthV4Endpoints.page("Adult check",
                "<a href=\"c2s://adultAuthResult?result=Y\">I am an adult</a> <a href=\"c2s://adultAuthResult?result=N\">I am not</a>"));
    }

    /**
     * The hub member login: the device's member (a user made from the did its page data carries),
     * ending at c2shub://login with the member's uid and session.
     */
    private static PlatformServer.Reply memberLoginPage(PlatformServer.Call c) {
        // Signs in with one tap and no credentials, unlike a real member login page, which asks
        // the member to prove who they are; the session key in the link is never stored, so no
        // later call checks it.
        String uid = member(c);
        String href = "c2shub://login?uid=" + uid + "&sessionkey=" + UUID.randomUUID().toString().replace("-", "")
                + "&error_code=0";
        return AuthV4Endpoints.page("Member login", "<a href=\"" + href + "\">Sign in as " + uid + "</a>");
    }

    /** The hub member logout: the device's member signs out at c2shub://logout. */
    private static PlatformServer.Reply memberLogoutPage(PlatformServer.Call c) {
        return AuthV4Endpoints.page("Member logout", "<a href=\"c2shub://logout?error_code=0\">Sign out " + member(c) + "</a>");
    }

    /** The device's member: a user made from the did its page data carries. */
    private static String member(PlatformServer.Call c) {
        JSONObject cookies = AuthV4Endpoints.pageData(c).optJSONObject("cookies");
        return "h" + Math.abs(text(cookies == null ? new JSONObject() : cookies, "did").hashCode());
    }

    /** The account selection: the guest's and the member's account of the post data, each ending at c2s://select?vid= */
    private static PlatformServer.Reply selectPage(PlatformServer.Call c) {
        JSONObject req = AuthV4Endpoints.pageData(c);
        StringBuilder sb = new StringBuilder("<ul>");
        for (String name : new String[]{"guest_account", "official_account"}) {
            JSONObject account = req.optJSONObject(name);
            if (account == null) continue;
            String vid = text(account, "vid");
            sb.append("<li><a href=\"c2s://select?vid=").append(vid).append("\">Account ").append(vid).append("</a></li>");
        }
        return AuthV4Endpoints.page("Choose an account", sb.append("</ul>").toString());
    }

    private static String country(JSONObject req) {
        String country = req.optString("country", "");
        return country.isEmpty() || "null".equals(country) ? "US" : country.toUpperCase();
    }

    private static JSONObject errno(int errno) throws Exception {
        return new JSONObject().put("errno", errno);
    }

    private static String text(JSONObject req, String name) {
        Object v = req.opt(name);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    private static JSONObject blocked() throws Exception {
        return errno(2000).put("error", "blocked device").put("block", new JSONObject()
                .put("title", "Blocked")
                .put("message", "This device is blocked.")
                .put("html_message", "")
                .put("button", "OK")
                .put("action", 0)
                .put("customerButton", "")
                .put("customerLink", ""));
    }

    private synchronized boolean validSession(String vid, String sessionKey) {
        return !vid.isEmpty() && !sessionKey.isEmpty() && sessionKey.equals(sessions.get(vid));
    }

    private synchronized void useVid(JSONObject req, String vid) {
        String did = text(req, "did");
        if (!did.isEmpty()) deviceVids.put(did, vid);
    }

    private synchronized String newSession(String vid) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(vid, key);
        return key;
    }

    private synchronized String uidOf(String vid) {
        for (Map.Entry<String, String> e : accountVids.entrySet()) {
            if (e.getValue().equals(vid)) return e.getKey();
        }
        return "";
    }

    /** The device's last vid comes back with platform and uid when a member is bound to it. */
    JSONObject preLogin(JSONObject req) throws Exception {
        String vid;
        synchronized (this) {
            vid = deviceVids.get(text(req, "did"));
        }
        String uid = vid == null ? "" : uidOf(vid);
        JSONObject reply = errno(0);
        if (!uid.isEmpty()) {
            reply.put("vid", vid).put("platform", "hub").put("uid", uid);
        }
        return reply;
    }

    /** A new guest, or the same guest again with a valid session; a wrong session answers errno 10. */
    JSONObject guestLogin(JSONObject req) throws Exception {
        if (BLOCKED_DIDS.contains(text(req, "did"))) return blocked();
        String vid = text(req, "vid");
        String sessionKey = text(req, "sessionkey");
        if (!vid.isEmpty() || !sessionKey.isEmpty()) {
            if (!validSession(vid, sessionKey)) return errno(10).put("error", "invalid session");
            useVid(req, vid);
            return errno(0).put("vid", vid).put("sessionkey", sessionKey);
        }
        vid = String.valueOf(nextVid.getAndIncrement());
        useVid(req, vid);
        return errno(0).put("vid", vid).put("sessionkey", newSession(vid));
    }

    /**
     * A member login (uid and token from the member sign-in). The member's vid comes back with a
     * session; a guest vid other than the member's gets no session and the selection page's url.
     */
    JSONObject login(JSONObject req, String host) throws Exception {
        if (BLOCKED_DIDS.contains(text(req, "did"))) return blocked();
        String uid = text(req, "uid");
        // Any non-empty uid and token are accepted without verifying the token with the member
        // service, as a real login center would before answering.
        if (uid.isEmpty() || text(req, "token").isEmpty()) return errno(10).put("error", "invalid member session");
        String vid = text(req, "vid");
        boolean guest = validSession(vid, text(req, "sessionkey"));
        String accountVid;
        synchronized (this) {
            accountVid = accountVids.get(uid);
            if (accountVid == null) {
                accountVid = guest ? vid : String.valueOf(nextVid.getAndIncrement());
                accountVids.put(uid, accountVid);
            }
        }
        if (guest && !vid.equals(accountVid)) {
            return errno(0).put("vid", accountVid).put("sessionkey", "")
                    .put("url", "http://" + host + "/logincenter/select");
        }
        useVid(req, accountVid);
        return errno(0).put("vid", accountVid).put("sessionkey", newSession(accountVid));
    }

    JSONObject logout(JSONObject req) throws Exception {
        String vid = text(req, "vid");
        if (!validSession(vid, text(req, "sessionkey"))) return errno(10).put("error", "invalid session");
        synchronized (this) {
            sessions.remove(vid);
        }
        return errno(0);
    }

    /** Binds the member to the vid chosen on the selection page and opens a session for it. */
    JSONObject update(JSONObject req) throws Exception {
        String uid = text(req, "uid");
        String updateVid = text(req, "update_vid");
        if (uid.isEmpty() || updateVid.isEmpty()) return errno(10).put("error", "invalid member session");
        synchronized (this) {
            accountVids.put(uid, updateVid);
        }
        return errno(0).put("vid", updateVid).put("sessionkey", newSession(updateVid));
    }

    synchronized JSONObject getVid(JSONObject req) throws Exception {
        JSONArray uids = req.optJSONArray("uid_list");
        JSONArray vids = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            String uid = uids.optString(i);
            String vid = accountVids.get(uid);
            vids.put(vid != null ? vid : uid.startsWith("9") ? uid.substring(1) : "");
        }
        return errno(0).put("vid_list", vids);
    }

    /** A player's uid is "9" + its vid, as the social services (SocialEndpoints) name it. */
    JSONObject getUid(JSONObject req) throws Exception {
        JSONArray vids = req.optJSONArray("vid_list");
        JSONArray uids = new JSONArray();
        for (int i = 0; vids != null && i < vids.length(); i++) {
            String vid = vids.optString(i);
            uids.put(vid.isEmpty() ? "" : "9" + vid);
        }
        return errno(0).put("uid_list", uids);
    }

    /** The gateway's Auth v1 apis; other apis on the same path are another area's. */
    PlatformServer.Reply gateway(PlatformServer.Call c) throws Exception {
        String api = c.api();
        if (api == null) return null;
        JSONObject req = c.json();
        String host = "http://" + c.header("Host");
        switch (api) {
            case "get_agreement":
                // The terms popup shows only when the operator asks for consent.
                return PlatformServer.Reply.to(c, errno(0)
                        .put("agreement", new JSONObject().put("show", consent ? 1 : 0).put("version", 1)
                                .put("url", host + "/agreement").put("review_url", host + "/terms").put("scheme", ""))
                        .put("hive_country", country(req))
                        .put("company", "")
                        .put("company_index", 0)
                        .put("appindex", 0));
            case "get_notice": {
                // Without a scheduled maintenance the answer carries no notice.
                JSONObject scheduled = notice;
                JSONObject reply = errno(0);
                if (scheduled != null) reply.put("notice", scheduled);
                return PlatformServer.Reply.to(c, reply);
            }
            case "download": {
                String did = text(req, "did");
                if (did.isEmpty()) did = String.valueOf(nextDid.getAndIncrement());
                return PlatformServer.Reply.to(c, errno(0).put("did", did)
                        .put("config", new JSONObject().put("session_max_num", 1).put("session_max_time", 0)));
            }
            case "agreement":
            case "session_log":
            case "update_did":
                return PlatformServer.Reply.to(c, errno(0));
            default:
                return null;
        }
    }
}

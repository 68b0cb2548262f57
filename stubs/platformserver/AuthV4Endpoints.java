// Stand-in for the platform's AuthV4 services: sign-in (/auth/signin, signinidp, signinplayer),
// provider links (/auth/connect, disconnect, selectidp), the IdP list (/idp), the player lookups
// (/player/is-gamerid, get-idpuid, get-policy), the blacklist (/blacklist), the member session
// (/api/player/get-session) and the profile service (/v4/profile/get-player, upload, upload-file),
// all in the signed and encrypted envelope, plus the web pages the SDK opens (/view/idp,
// /view/selectidp, /main/login, /v4/view/profile/information/N, the inquiry page /), which end at
// the hive:// addresses the SDK waits for. Every answer is computed from the request and the players this
// server has handed out.
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class AuthV4Endpoints {

    /** The IdPs this server signs in (GUEST is the device itself). */
    private static final String[] IDPS = {"HIVE", "FACEBOOK", "GOOGLE", "QQ", "VK", "WECHAT", "LINE"};

    /** Players the operator has put on the blacklist. */
    private static final Set<Long> BLOCKED_PLAYERS = Collections.synchronizedSet(new HashSet<>());

    /** Puts a player on the blacklist, as an operator would. */
    public static void blockPlayer(long playerId) {
        BLOCKED_PLAYERS.add(playerId);
    }

    public static void unblockPlayer(long playerId) {
        BLOCKED_PLAYERS.remove(playerId);
    }

    private static final class Player {
        final long id;
        String token = UUID.randomUUID().toString();
        String session;
        String profileName;
        String profileImg = "";
        /** idp_id -> idp_user_id */
        final Map<String, String> idps = new LinkedHashMap<>();

        Player(long id) {
            this.id = id;
            this.profileName = "Player" + id;
        }
    }

    private final AtomicLong nextPlayerId = new AtomicLong(20_000_001L);
    private final Map<Long, Player> players = new HashMap<>();
    /** did -> its guest player */
    private final Map<String, Long> guests = new HashMap<>();
    /** "IDP|idp_user_id" -> player */
    private final Map<String, Long> links = new HashMap<>();

    private AuthV4Endpoints() {
    }

    public static void install(PlatformServer s) {
        AuthV4Endpoints a = new AuthV4Endpoints();
        s.route("/auth/signin", c -> a.signIn(c));
        s.route("/auth/signinidp", c -> a.signInIdp(c));
        s.route("/auth/signinplayer", c -> a.signInPlayer(c));
        s.route("/auth/connect", c -> a.connect(c));
        s.route("/auth/disconnect", c -> a.disconnect(c));
        s.route("/auth/selectidp", c -> a.selectIdp(c));
        s.route("/idp", c -> ok(c, idps()));
        s.route("/player/is-gamerid", c -> a.isGamerId(c));
        s.route("/player/get-idpuid", c -> a.getIdpUid(c));
        s.route("/player/get-policy", c -> a.getPolicy(c));
        s.route("/blacklist", c -> a.blacklist(c));
        s.route("/api/player/get-session", c -> a.getSession(c));
        s.route("/v4/profile/get-player", c -> a.getPlayer(c));
        s.route("/v4/profile/upload", c -> a.upload(c));
        s.route("/v4/profile/upload-file", c -> a.upload(c));
        s.route("/view/idp", c -> page("Sign in", idpLinks()));
        s.route("/view/selectidp", c -> a.selectIdpPage(c));
        s.route("/main/login", c -> a.memberLogin(c));
        s.route("/v4/view/profile/information/*", c -> a.profilePage(c));
        s.route("/", c -> page("Inquiry", "<p>Ask the game's support team.</p>"));
    }

    // region answers

    /** result_code 0 with the data (JSON null when data is null). */
    private static PlatformServer.Reply ok(PlatformServer.Call c, Object data) throws Exception {
        return result(c, 0, "success", data);
    }

    private static PlatformServer.Reply result(PlatformServer.Call c, int code, String msg, Object data) throws Exception {
        return PlatformServer.Reply.to(c, new JSONObject()
                .put("result_code", code)
                .put("result_msg", msg)
                .put("data", data == null ? JSONObject.NULL : data));
    }

    /** The player signed in: its id in data and its token in the Authorization header. */
    private static PlatformServer.Reply signedIn(PlatformServer.Call c, JSONObject data, Player p) throws Exception {
        PlatformServer.Reply r = PlatformServer.Reply.to(c, new JSONObject()
                .put("result_code", 0)
                .put("result_msg", "success")
                .put("data", data)
                .put("policy", new JSONObject().put("age_gate_u13", false)));
        r.headers.put("Authorization", p.token);
        return r;
    }

    /** 2001: the player is on the blacklist; data carries what the blacklist dialog shows. */
    private static PlatformServer.Reply blocked(PlatformServer.Call c, Player p) throws Exception {
        return result(c, 2001, "blacklist", blockInfo(p));
    }

    private static JSONObject blockInfo(Player p) throws Exception {
        return new JSONObject()
                .put("block_category_title", "Account restricted")
                .put("block_msg", "Player " + p.id + " is restricted.")
                .put("block_html_msg", "")
                .put("block_category_url", "")
                .put("block_category_action", 3)
                .put("remaining_time", -1)
                .put("block_button", "OK");
    }

    private static JSONArray idps() throws Exception {
        JSONArray list = new JSONArray();
        for (String idp : IDPS) list.put(new JSONObject().put("idp_id", idp));
        return list;
    }

    // endregion

    // region state

    private static String text(JSONObject req, String name) {
        Object v = req.opt(name);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    private synchronized Player newPlayer() {
        Player p = new Player(nextPlayerId.getAndIncrement());
        players.put(p.id, p);
        return p;
    }

    /** The player the request names, when its Authorization header holds that player's token. */
    private synchronized Player authorized(PlatformServer.Call c, JSONObject req) {
        Player p = players.get(req.optLong("player_id", -1));
        if (p == null || !p.token.equals(c.header("Authorization"))) return null;
        return p;
    }

    private synchronized JSONObject link(Player p, String idp, String idpUserId) throws Exception {
        p.idps.put(idp, idpUserId);
        links.put(idp + "|" + idpUserId, p.id);
        return new JSONObject().put("player_id", p.id).put("idp_id", idp).put("idp_user_id", idpUserId);
    }

    private synchronized JSONArray linked(Player p) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : p.idps.entrySet()) {
            list.put(new JSONObject().put("player_id", p.id).put("idp_id", e.getKey()).put("idp_user_id", e.getValue()));
        }
        return list;
    }

    // endregion

    // region sign-in

    /** GUEST: the device's guest player (a new one the first time), with a fresh token. */
    private PlatformServer.Reply signIn(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        String did = text(req, "did");
        Player p;
        synchronized (this) {
            Long id = guests.get(did);
            p = id == null ? null : players.get(id);
            if (p == null) {
                p = newPlayer();
                link(p, "GUEST", did);
                guests.put(did, p.id);
            }
            p.token = UUID.randomUUID().toString();
        }
        if (BLOCKED_PLAYERS.contains(p.id)) return blocked(c, p);
        return signedIn(c, new JSONObject().put("player_id", p.id).put("idp_id", "GUEST").put("idp_user_id", did), p);
    }

    /** IdP: the player linked to the IdP user (a new one the first time), or the player asked for. */
    private PlatformServer.Reply signInIdp(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        String idp = text(req, "idp_id");
        String idpUserId = text(req, "idp_user_id");
        if (idp.isEmpty() || idpUserId.isEmpty() || text(req, "idp_token").isEmpty()) {
            return result(c, 4001, "idp_id, idp_user_id and idp_token are required", null);
        }
        Player p;
        JSONObject data;
        synchronized (this) {
            Long id = links.get(idp + "|" + idpUserId);
            p = id == null ? null : players.get(id);
            if (p == null) p = newPlayer();
            p.token = UUID.randomUUID().toString();
            data = link(p, idp, idpUserId);
            data.put("list", linked(p));
        }
        if (BLOCKED_PLAYERS.contains(p.id)) return blocked(c, p);
        return signedIn(c, data, p);
    }

    /** AUTO: the saved player, when its token still holds. */
    private PlatformServer.Reply signInPlayer(PlatformServer.Call c) throws Exception {
        Player p = authorized(c, c.json());
        if (p == null) return result(c, 7001, "invalid session", null);
        if (BLOCKED_PLAYERS.contains(p.id)) return blocked(c, p);
        return ok(c, linked(p));
    }

    // endregion

    // region provider links

    /** Links an IdP user to the player; 1002 with the other player when that user is someone else's. */
    private PlatformServer.Reply connect(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Player p = authorized(c, req);
        if (p == null) return result(c, 7001, "invalid session", null);
        String idp = text(req, "idp_id");
        String idpUserId = text(req, "idp_user_id");
        synchronized (this) {
            Long owner = links.get(idp + "|" + idpUserId);
            if (owner != null && owner != p.id) {
                return result(c, 1002, "conflict player", new JSONObject()
                        .put("player_id", owner).put("idp_id", idp).put("idp_user_id", idpUserId));
            }
            return ok(c, link(p, idp, idpUserId));
        }
    }

    private PlatformServer.Reply disconnect(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Player p = authorized(c, req);
        if (p == null) return result(c, 7001, "invalid session", null);
        String idp = text(req, "idp_id");
        synchronized (this) {
            String idpUserId = p.idps.remove(idp);
            if (idpUserId == null) return result(c, 4001, idp + " is not connected", null);
            links.remove(idp + "|" + idpUserId);
        }
        return ok(c, new JSONObject().put("player_id", p.id).put("idp_id", idp));
    }

    /**
     * Gives the IdP user to the requesting player and takes it off the player the request's player
     * object names (the one that holds it now).
     */
    private PlatformServer.Reply selectIdp(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Player p = authorized(c, req);
        if (p == null) return result(c, 7001, "invalid session", null);
        Object playerField = req.opt("player");
        JSONObject holder = playerField instanceof JSONObject ? (JSONObject) playerField : new JSONObject(String.valueOf(playerField));
        String idp = text(holder, "idp_id");
        String idpUserId = text(holder, "idp_user_id");
        synchronized (this) {
            Player previous = players.get(holder.optLong("player_id", -1));
            if (previous == null) return result(c, 4001, "unknown player", null);
            previous.idps.remove(idp, idpUserId);
            return ok(c, link(p, idp, idpUserId));
        }
    }

    // endregion

    // region player lookups

    /**
     * An IdP user here belongs to one player at most, so no gamer-id page is needed: result 1 (a
     * success without a page to show).
     */
    private PlatformServer.Reply isGamerId(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        return result(c, 1, "no gamer id page", new JSONObject()
                .put("idp_id", text(req, "idp_id")).put("idp_user_id", text(req, "idp_user_id")));
    }

    /** The players of the IdP users named (comma-separated), those this server knows. */
    private PlatformServer.Reply getIdpUid(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        if (authorized(c, req) == null) return result(c, 7001, "invalid session", null);
        String idp = text(req, "idp_id");
        JSONArray data = new JSONArray();
        synchronized (this) {
            for (String idpUserId : text(req, "idp_user_id").split(",")) {
                Long owner = links.get(idp + "|" + idpUserId.trim());
                if (owner != null) data.put(new JSONObject().put("idp_user_id", idpUserId.trim()).put("player_id", owner));
            }
        }
        return ok(c, data);
    }

    /** No policy to agree to. */
    private PlatformServer.Reply getPolicy(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Player p = authorized(c, req);
        if (p == null) return result(c, 7001, "invalid session", null);
        return ok(c, new JSONObject()
                .put("player_id", String.valueOf(p.id))
                .put("idp_user_id", p.idps.getOrDefault("HIVE", ""))
                .put("is_policy", false)
                .put("url", ""));
    }

    /** data null: not blocked; otherwise what the blacklist dialog shows. */
    private PlatformServer.Reply blacklist(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Player p;
        synchronized (this) {
            p = players.get(req.optLong("player_id", -1));
        }
        if (p == null || !BLOCKED_PLAYERS.contains(p.id)) return ok(c, null);
        return ok(c, blockInfo(p));
    }

    // endregion

    // region member and profile

    /** A member session for the player (kept until the next one). */
    private PlatformServer.Reply getSession(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Player p = authorized(c, req);
        if (p == null) return result(c, 7001, "invalid session", null);
        synchronized (this) {
            p.session = UUID.randomUUID().toString();
        }
        return ok(c, new JSONObject().put("session_key", p.session).put("member", "m" + p.id));
    }

    /** The profiles of the players asked for, those this server knows. */
    private PlatformServer.Reply getPlayer(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Object ids = req.opt("player_id");
        JSONArray asked = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray(String.valueOf(ids));
        JSONArray data = new JSONArray();
        synchronized (this) {
            for (int i = 0; i < asked.length(); i++) {
                Player p = players.get(asked.optLong(i, -1));
                if (p != null) {
                    data.put(new JSONObject().put("player_id", p.id)
                            .put("profile_name", p.profileName).put("profile_img", p.profileImg));
                }
            }
        }
        return ok(c, data);
    }

    /** Takes the name (and image url, when sent) the player's IdP profile holds. */
    private PlatformServer.Reply upload(PlatformServer.Call c) throws Exception {
        JSONObject req = c.json();
        Player p = authorized(c, req);
        if (p == null) return result(c, 7001, "invalid session", null);
        synchronized (this) {
            if (!text(req, "profile_name").isEmpty()) p.profileName = text(req, "profile_name");
            if (!text(req, "profile_img").isEmpty()) p.profileImg = text(req, "profile_img");
        }
        return ok(c, new JSONObject().put("player_id", p.id));
    }

    // endregion

    // region pages

    static PlatformServer.Reply page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h1>" + title + "</h1>" + body + "</body></html>";
        return PlatformServer.Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The post data a page was opened with; none (a plain load) reads as empty. */
    static JSONObject pageData(PlatformServer.Call c) {
        try {
            return c.json();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The sign-in picker: one link per IdP, each ending at hive://signin?idp=... */
    private static String idpLinks() {
        StringBuilder sb = new StringBuilder("<ul>");
        for (String idp : IDPS) {
            sb.append("<li><a href=\"hive://signin?idp=").append(idp).append("\">").append(idp).append("</a></li>");
        }
        return sb.append("</ul>").toString();
    }

    /** The conflict picker: both players of the post data, each ending at hive://selectidp. */
    private PlatformServer.Reply selectIdpPage(PlatformServer.Call c) throws Exception {
        JSONObject req = pageData(c);
        StringBuilder sb = new StringBuilder("<ul>");
        JSONArray data = req.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject player = data.optJSONObject(i);
            if (player == null) continue;
            long id = player.optLong("player_id", -1);
            sb.append("<li><a href=\"hive://selectidp?action=success&playerid=").append(id).append("\">Player ")
                    .append(id).append("</a></li>");
        }
        sb.append("<li><a href=\"hive://selectidp?action=cancel\">Cancel</a></li></ul>");
        return page("Choose a player", sb.toString());
    }

    /**
     * The member login: the device's member (a HIVE user made from its did), ending at
     * hive://login with the member's uid, session and profile.
     */
    private PlatformServer.Reply memberLogin(PlatformServer.Call c) throws Exception {
        JSONObject req = pageData(c);
        String uid = "h" + Math.abs(text(req, "did").hashCode());
        String session = UUID.randomUUID().toString();
        String href = "hive://login?uid=" + uid + "&sessionkey=" + session + "&member=m" + uid
                + "&profile_name=Member" + uid + "&profile_img=";
        return page("HIVE login", "<a href=\"" + href + "\">Sign in as " + uid + "</a>");
    }

    /** The profile of the player the address names, closed by hive://close. */
    private PlatformServer.Reply profilePage(PlatformServer.Call c) {
        Player p;
        synchronized (this) {
            p = players.get(Long.parseLong(c.path.substring(c.path.lastIndexOf('/') + 1)));
        }
        String name = p == null ? "Unknown player" : p.profileName;
        return page(name, "<a href=\"hive://close\">Close</a>");
    }

    // endregion
}

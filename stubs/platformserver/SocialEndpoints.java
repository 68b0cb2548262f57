// Stand-in for the platform server's social (with the hub's pages), push, analytics and remote-logging services (see
// PlatformServer). Every answer is computed from the request: a user's uid is "9" + the vid of its
// session cookies, its friends are three players whose uids extend its own, and what a request
// stores (messages, friend requests, save data, push agreements, logs) is kept per user in memory.
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

public final class SocialEndpoints {

    /** Analytics log entries received at /v1/recv, in order. */
    public static final List<JSONObject> receivedLogs = new ArrayList<>();
    /** CCU reports received at /ccu, decoded. */
    public static final List<JSONObject> ccuReports = new ArrayList<>();
    /** Referrers received through the gateway. */
    public static final List<String> referrers = new ArrayList<>();
    /** Push opens logs received at /push/opens, in order. */
    public static final List<JSONObject> opens = new ArrayList<>();

    private static final Map<String, List<JSONObject>> inbox = new HashMap<>();
    private static final Map<String, Set<String>> friendRequests = new HashMap<>();
    private static final Map<String, JSONObject> saveData = new HashMap<>();
    private static final Map<String, String> comments = new HashMap<>();
    private static final Map<String, JSONObject> agreements = new HashMap<>();
    private static final Map<String, String> guests = new HashMap<>();
    private static KeyPair guestKeys;
    private static int uploads;

    private SocialEndpoints() {
    }

    public static void install(PlatformServer s) {
        // social api (plain JSON, error_code / error_msg)
        s.route("/user/me", c -> ok(profile(me(c))));
        s.route("/v2/user/me", c -> ok(profile(me(c))));
        s.route("/user/modify_info", c -> {
            String uid = me(c);
            synchronized (comments) {
                comments.put(uid, c.json().optString("comment"));
            }
            return ok(new JSONObject().put("comment", c.json().optString("comment")));
        });
        s.route("/users", c -> ok(new JSONObject().put("user_list", users(c.json().optJSONArray("uid_list")))));
        s.route("/v2/users", c -> ok(new JSONObject().put("user_list", users(c.json().optJSONArray("uid_list")))));
        s.route("/user/me/notifications", c -> ok(new JSONObject().put("messages", messages(me(c)))));
        s.route("/device/registered", c -> ok(new JSONObject().put("registered", vid(c) != null)));
        s.route("/wall/write", c -> ok(new JSONObject().put("text", c.json().optString("text"))));
        // a social account (uid, email, screen_name, picture as the request carries them) linked as sent
        s.route("/social/connect", c -> {
            JSONObject body = c.json();
            if (body.optString("uid").isEmpty()) return error(1101, "no uid");
            return ok(new JSONObject().put("uid", body.optString("uid")).put("email", body.optString("email"))
                    .put("screen_name", body.optString("screen_name")).put("picture", body.optString("picture")));
        });
        s.route("/upload/image_with_json", c -> {
            if (c.json().optString("image").isEmpty()) return error(1101, "no image");
            int n;
            synchronized (SocialEndpoints.class) {
                n = ++uploads;
            }
            return ok(new JSONObject().put("url", "/images/" + me(c) + "/" + n + ".png"));
        });
        s.route("/savedata/upload", c -> {
            JSONObject body = c.json();
            synchronized (saveData) {
                saveData.put(me(c), new JSONObject().put("data", body.optString("data")).put("hash", body.optString("hash")));
            }
            return ok(new JSONObject());
        });
        s.route("/savedata/download", c -> {
            JSONObject saved;
            synchronized (saveData) {
                saved = saveData.get(me(c));
            }
            return saved == null ? error(1101, "no save data") : ok(new JSONObject(saved.toString()));
        });
        s.route("/savedata/delete", c -> {
            synchronized (saveData) {
                return saveData.remove(me(c)) == null ? error(1101, "no save data") : ok(new JSONObject());
            }
        });
        s.route("/guest/key", c -> {
            String guestUid = c.json().optString("guest_uid");
            return ok(new JSONObject().put("public_key", Base64.getEncoder().encodeToString(guestKeys().getPublic().getEncoded()))
                    .put("signature", PlatformServer.hex(PlatformServer.digest("SHA-256", (guestUid + "guest").getBytes(StandardCharsets.UTF_8))))
                    .put("guest_uid", guestUid));
        });
        s.route("/guest/generate", c -> {
            JSONObject body = guestBody(c);
            String guestUid = "8" + PlatformServer.hex(PlatformServer.digest("SHA-1", body.optString("did").getBytes(StandardCharsets.UTF_8))).substring(0, 12);
            synchronized (guests) {
                guests.put(guestUid, body.optString("signature"));
            }
            return ok(new JSONObject().put("guest_uid", guestUid));
        });
        s.route("/guest/login", c -> {
            JSONObject body = guestBody(c);
            String guestUid = body.optString("guest_uid");
            synchronized (guests) {
                if (!guests.containsKey(guestUid)) return error(1300, "unknown guest");
            }
            return ok(new JSONObject().put("uid", guestUid).put("peppermint_guest", "g-" + guestUid));
        });
        s.route("/guest/status_savedata", c -> {
            String uid = c.json().optString("uid");
            synchronized (saveData) {
                return ok(new JSONObject().put("uid", uid).put("has_savedata", saveData.containsKey(uid)));
            }
        });
        s.route("/profile/get-user", c -> {
            if (c.envelope != PlatformServer.Envelope.PLAIN) return null;
            Object ids = c.json().opt("user_id");
            JSONArray list = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(String.valueOf(ids));
            JSONArray data = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                String uid = list.optString(i);
                data.put(new JSONObject().put("user_id", uid).put("profile_name", "player" + uid.substring(1))
                        .put("profile_img", "/images/" + uid + ".png").put("image_type", "profileImg").put("status", "1"));
            }
            return ok(new JSONObject().put("result_code", 0).put("data", data));
        });

        // the hub's pages for the player of the page data's cookies, closed by c2shub://close
        s.route("/home", c -> hubPage("Home", user(me(c)).optString("name")));
        s.route("/game", c -> hubPage("Game", user(me(c)).optString("name")));
        s.route("/profile", c -> profilePage(me(c)));
        s.route("/profile/*", c -> profilePage(c.path.substring(c.path.lastIndexOf('/') + 1)));
        s.route("/message", c -> hubPage("Messages", texts(messages(me(c)), null)));
        s.route("/message/view/*", c -> {
            String me = me(c), uid = c.path.substring(c.path.lastIndexOf('/') + 1);
            return hubPage("Messages with " + uid, texts(messages(me), uid) + texts(messages(uid), me));
        });
        // the guest pages end at the addresses their dialogs read: the candidate is the device's player
        s.route("/guest/acquire_uid", c -> AuthV4Endpoints.page("Guest", "<a href=\"c2shub://guest/candidate_uid?error_code=0&uid="
                + me(c) + "\">Take uid " + me(c) + "</a>"));
        s.route("/guest/bind/*", c -> {
            String[] uids = c.path.substring("/guest/bind/".length()).split("/");
            JSONObject cookies = c.json().optJSONObject("cookies");
            String href = "c2shub://guest/bind?error_code=0&uid=" + uids[1] + "&did=" + (cookies == null ? "" : cookies.optString("did"))
                    + "&sessionkey=" + UUID.randomUUID().toString().replace("-", "") + "&peppermint=p-" + uids[1];
            return AuthV4Endpoints.page("Guest", "<a href=\"" + href + "\">Bind guest " + uids[0] + " to " + uids[1] + "</a>");
        });

        // social friend api
        for (String path : new String[]{"/api/friends", "/api/v2/friends"}) {
            s.route(path, c -> ok(new JSONObject().put("friend_list", friends(c, null))));
        }
        for (String path : new String[]{"/api/friends/game", "/api/v2/friends/game"}) {
            s.route(path, c -> ok(new JSONObject().put("friend_list", friends(c, true))));
        }
        for (String path : new String[]{"/api/friends/other", "/api/v2/friends/other"}) {
            s.route(path, c -> ok(new JSONObject().put("friend_list", friends(c, false))));
        }
        s.route("/api/message/get_invitations", c -> {
            JSONArray invited = new JSONArray();
            int limit = c.json().optInt("limit", 50);
            JSONArray all = messages(me(c));
            for (int i = 0; i < all.length(); i++) {
                JSONObject msg = all.getJSONObject(i);
                if (msg.optBoolean("invite") && invited.length() < limit) invited.put(msg);
            }
            return ok(new JSONObject().put("friend_list", invited).put("messages", invited));
        });
        s.route("/api/message/noticount", c -> ok(new JSONObject().put("data",
                new JSONObject().put("messages_count", messages(me(c)).length()))));
        s.route("/api/message/write", c -> {
            JSONObject body = c.json();
            String to = body.optString("uid");
            if (to.isEmpty()) return error(1101, "no receiver");
            for (String uid : to.split(",")) {
                JSONObject msg = new JSONObject().put("from", me(c)).put("text", body.optString("text"))
                        .put("picture", body.optString("picture")).put("invite", body.optBoolean("invite"));
                synchronized (inbox) {
                    inbox.computeIfAbsent(uid, k -> new ArrayList<>()).add(msg);
                }
            }
            return ok(new JSONObject().put("uid", to).put("fbid", "")
                    .put("push_result", body.optBoolean("push")).put("invite_result", body.optBoolean("invite")));
        });
        s.route("/api/friends/request", c -> {
            String to = c.json().optString("friend_uid");
            if (to.isEmpty()) return error(1101, "no friend_uid");
            synchronized (friendRequests) {
                friendRequests.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(me(c));
            }
            return ok(new JSONObject().put("friend_uid", to));
        });
        s.route("/api/friends/receive_list", c -> {
            JSONArray list = new JSONArray();
            int count = c.json().optInt("count", 5);
            synchronized (friendRequests) {
                for (String uid : friendRequests.getOrDefault(me(c), new LinkedHashSet<>())) {
                    if (list.length() < count) list.put(user(uid));
                }
            }
            return ok(new JSONObject().put("receive_list", list));
        });
        s.route("/api/friends/reject_request", c -> {
            synchronized (friendRequests) {
                Set<String> from = friendRequests.get(me(c));
                return from != null && from.remove(c.json().optString("uid")) ? ok(new JSONObject()) : error(1101, "no such request");
            }
        });
        s.route("/api/friends/facebook", c -> ok(new JSONObject().put("friend_list", new JSONArray())));

        // push: tokens and the agreement stored with them
        s.route("/push/2/tokens", c -> {
            JSONObject body = c.json();
            String who = identifier(body.optJSONObject("identifier"));
            if (who == null || body.optString("token").isEmpty()) return PlatformServer.Reply.json(new JSONObject().put("reason", "identifier or token missing"));
            synchronized (agreements) {
                agreements.put(who, body.optJSONObject("agreement") == null ? new JSONObject() : body.optJSONObject("agreement"));
            }
            return PlatformServer.Reply.json(new JSONObject().put("identifier", body.optJSONObject("identifier")));
        });
        s.route("/push/agreement/info", c -> {
            JSONObject body = c.json();
            String who = identifier(body.optJSONObject("identifier"));
            if (who == null) return PlatformServer.Reply.json(new JSONObject().put("reason", "identifier missing"));
            JSONObject agreement;
            synchronized (agreements) {
                agreement = agreements.getOrDefault(who, new JSONObject().put("notice", 0).put("night", 0));
            }
            return PlatformServer.Reply.json(new JSONObject().put("identifier", body.optJSONObject("identifier"))
                    .put("app", body.optJSONObject("app")).put("agreement", agreement));
        });
        s.route("/push/opens", c -> {
            synchronized (opens) {
                opens.add(c.json());
            }
            return PlatformServer.Reply.json(new JSONObject());
        });

        // analytics: logs, CCU, referrer
        s.route("/v1/recv", c -> {
            JSONObject body = new JSONObject(new String(gunzip(c.body), StandardCharsets.UTF_8));
            JSONArray logs = body.optJSONArray("logBody");
            if (logs == null) return PlatformServer.Reply.status(400, "no logBody");
            synchronized (receivedLogs) {
                for (int i = 0; i < logs.length(); i++) receivedLogs.add(logs.getJSONObject(i));
            }
            return PlatformServer.Reply.json(new JSONObject().put("count", logs.length()));
        });
        s.route("/ccu", c -> {
            ByteBuffer b = ByteBuffer.wrap(c.body).order(ByteOrder.LITTLE_ENDIAN);
            if (c.body.length < 49) return PlatformServer.Reply.status(400, "short ccu report");
            JSONObject report = new JSONObject().put("epoch", b.getLong()).put("appindex", b.getLong())
                    .put("vid", b.getLong()).put("did", b.getLong()).put("sessionId", b.getLong())
                    .put("playTime", b.getLong());
            byte[] server = new byte[b.get() & 0xff];
            b.get(server);
            report.put("serverId", new String(server, StandardCharsets.UTF_8));
            synchronized (ccuReports) {
                ccuReports.add(report);
            }
            return PlatformServer.Reply.json(report);
        });
        s.route("/gateway.php", c -> {
            if (!"referrer".equals(c.api())) return null;
            String referrer = c.json().optString("referrer");
            synchronized (referrers) {
                referrers.add(referrer);
            }
            return PlatformServer.Reply.to(c, new JSONObject().put("errno", referrer.isEmpty() ? 1 : 0));
        });

        // remote logging: a token is valid for the device it was issued to ("rl-" + did)
        s.route("/configuration/verifyRemoteLogging", c -> {
            JSONObject body = c.json();
            boolean verify = !body.optString("did").isEmpty() && body.optString("token").equals("rl-" + body.optString("did"));
            return PlatformServer.Reply.to(c, new JSONObject().put("result_code", 0).put("result_msg", "")
                    .put("data", new JSONObject().put("verify", verify).put("remain_minutes", verify ? 30 : 0)));
        });
    }

    private static PlatformServer.Reply ok(JSONObject json) throws Exception {
        return PlatformServer.Reply.json(json.put("error_code", 0).put("error_msg", ""));
    }

    private static PlatformServer.Reply error(int code, String message) throws Exception {
        return PlatformServer.Reply.json(new JSONObject().put("error_code", code).put("error_msg", message));
    }

    /** The vid of the session cookies (else of the body, else the device's did), or null. */
    private static String vid(PlatformServer.Call c) throws Exception {
        JSONObject cookies = c.json().optJSONObject("cookies");
        String vid = cookies == null ? "" : cookies.optString("vid");
        if (vid.isEmpty()) vid = c.json().optString("vid");
        if (vid.isEmpty() && cookies != null) vid = cookies.optString("did");
        return vid.isEmpty() ? null : vid;
    }

    private static String me(PlatformServer.Call c) throws Exception {
        String vid = vid(c);
        if (vid == null) throw new IllegalArgumentException("no session");
        return "9" + vid;
    }

    private static JSONObject user(String uid) throws Exception {
        String comment;
        synchronized (comments) {
            comment = comments.getOrDefault(uid, "");
        }
        return new JSONObject().put("uid", uid).put("id", uid.substring(1)).put("name", "player" + uid.substring(1))
                .put("picture", "/images/" + uid + ".png").put("country", "KR").put("comment", comment);
    }

    private static JSONObject profile(String uid) throws Exception {
        return user(uid).put("email", "player" + uid.substring(1) + "@example.com");
    }

    private static JSONArray users(JSONArray uids) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) list.put(user(uids.optString(i)));
        return list;
    }

    /** Three friends per user; the first two play this game. inGame null = all of them. */
    private static JSONArray friends(PlatformServer.Call c, Boolean inGame) throws Exception {
        String vid = vid(c);
        if (vid == null) throw new IllegalArgumentException("no session");
        JSONArray list = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            boolean game = i <= 2;
            if (inGame == null || inGame == game) {
                list.put(user("9" + vid + "0" + i).put("game_friend", game).put("is_game", game));
            }
        }
        return list;
    }

    private static JSONArray messages(String uid) {
        synchronized (inbox) {
            return new JSONArray(inbox.getOrDefault(uid, new ArrayList<>()));
        }
    }

    private static PlatformServer.Reply hubPage(String title, String body) {
        return AuthV4Endpoints.page(title, "<p>" + body + "</p><a href=\"c2shub://close\">Close</a>");
    }

    /** A player's name and picture as the social api hands them out. */
    private static PlatformServer.Reply profilePage(String uid) throws Exception {
        JSONObject user = user(uid);
        return hubPage(user.optString("name"), "<img src=\"" + user.optString("picture") + "\">");
    }

    /** The texts of the messages (from the sender named, null: from anyone). */
    private static String texts(JSONArray messages, String from) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            if (from == null || from.equals(msg.optString("from"))) sb.append(msg.optString("text")).append("<br>");
        }
        return sb.toString();
    }

    private static String identifier(JSONObject identifier) {
        if (identifier == null) return null;
        for (String key : new String[]{"playerId", "vid", "uid", "did"}) {
            String v = identifier.optString(key);
            if (!v.isEmpty()) return key + ":" + v;
        }
        return null;
    }

    private static synchronized KeyPair guestKeys() throws Exception {
        if (guestKeys == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(4096);
            guestKeys = g.generateKeyPair();
        }
        return guestKeys;
    }

    /** Guest generate/login bodies are RSA-encrypted with the key /guest/key handed out. */
    private static JSONObject guestBody(PlatformServer.Call c) throws Exception {
        String text = new String(c.body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) return new JSONObject(text);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, guestKeys().getPrivate());
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8));
    }

    private static byte[] gunzip(byte[] body) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}

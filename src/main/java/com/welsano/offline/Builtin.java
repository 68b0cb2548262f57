package com.welsano.offline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Handlers for the connection/bootstrap endpoints: discovery, health checks, frontend login,
 * server time and server config. */
final class Builtin {

    /** The discovery API version this server supports. */
    static final int API_VERSION = 9;

    /** AC/CO config values, by config item name. */
    static final Map<String, Long> CONFIG = new HashMap<String, Long>();
    static {
        CONFIG.put("DEFAULT_DIAMONDS", 20L);
        CONFIG.put("DEFAULT_COINS", 100L);
        CONFIG.put("DAILY_TASKS_ALL_REWARD_ID", 67109408L);
        CONFIG.put("MAXIMUM_DAILY_TASKS", 3L);
        CONFIG.put("DEFAULT_GAME_ENERGY", 60L);
        CONFIG.put("SECONDS_PER_ENERGY_INCREASE", 300L);
        CONFIG.put("DEFAULT_SEASON_RACE_ENERGY_COST", 5L);
        CONFIG.put("DEFAULT_TIME_TRIAL_RACE_ENERGY_COST", 5L);
        CONFIG.put("ENERGY_REFILL_COST_DIAMONDS", 20L);
        CONFIG.put("CHANGE_NICKNAME_COST_DIAMONDS", 20L);
        CONFIG.put("CHANGE_NICKNAME_FREE_CHANGES", 1L);
        CONFIG.put("KEEP_MAILBOX_MESSAGES_DAYS", 30L);
    }

    private Builtin() {}

    /** Registers the bootstrap handlers. */
    static void install(Registry r) {
        r.register("DI/DI", new Handler() { public Msg handle(Msg q, Ctx c) { return discovery(q, c); } });
        r.register("/HE", new Handler() { public Msg handle(Msg q, Ctx c) { return c.ok(q); } });
        r.register("/HB", new Handler() { public Msg handle(Msg q, Ctx c) { return c.ok(q); } });
        r.register("FE/LI", new Handler() { public Msg handle(Msg q, Ctx c) { return login(q, c); } });
        r.register("FE/TS", new Handler() { public Msg handle(Msg q, Ctx c) {
            return c.ok(q).set("serverTimeMS", c.now()); } });
        r.register("AC/CO", new Handler() { public Msg handle(Msg q, Ctx c) { return serverConfig(q, c); } });
    }

    /** Discovery: the frontend endpoint is this server, over the HTTP transport on loopback; the
     *  client's API version must match {@link #API_VERSION}. */
    static Msg discovery(Msg q, Ctx c) {
        long clientVersion = q.getLong("apiVersion", 0L);
        // A request without apiVersion reads as 0 and gets the incompatible-version reply.
        if (clientVersion != API_VERSION) {
            return c.reply(q, "NynpDiscovery::DiscoveryResponseIncompatibleVersion")
                    .set("clientApiVersion", clientVersion)
                    .set("supportedApiVersion", (long) API_VERSION);
        }
        Map<String, Object> address = new LinkedHashMap<String, Object>();
        address.put("transport", "HT");
        // Points the client back at this same server's port on loopback.
        address.put("uri", "http://127.0.0.1:" + c.port + "/nynp/http/stream/frontend");
        List<Object> addresses = new ArrayList<Object>();
        addresses.add(address);
        return c.ok(q).set("frontEndAddresses", addresses).set("serverType", "LI");
    }

    /** Frontend login: returns the stored account's ids and its cookie (1 when none is stored). */
    static Msg login(Msg q, Ctx c) {
        Map<String, Object> account = c.store.map("account");
        return c.ok(q)
                .set("userId", c.store.accountUserId())
                .set("privileges", new ArrayList<Object>())
                .set("backendUserId", c.store.backendUserId())
                .set("cookie", Json.asLong(account.get("cookie"), 1L))
                .set("serverTimeMS", c.now());
    }

    /** Packs a two-character id, as the schema stores it, into the 16-bit integer the wire uses:
     *  the two bytes little-endian ("FE" → 0x4546). */
    static long id16(String twoCharacters) {
        // Only the low 8 bits of each character are kept. A string shorter than two characters
        // throws.
        return ((twoCharacters.charAt(0) & 0xFF) | ((twoCharacters.charAt(1) & 0xFF) << 8));
    }

    /** AC/CO: returns the schema's config items, only the requested ones when the request names
     *  any; items without a known value come back as a null entry. */
    static Msg serverConfig(Msg q, Ctx c) {
        List<Object> requested = q.getList("items");
        List<Object> values = new ArrayList<Object>();
        // Output follows schema order, not request order. Requested items absent from the schema
        // are simply left out.
        for (Map<String, Object> item : c.schema.configItems) {
            long component = id16((String) item.get("component"));
            long it = id16((String) item.get("item"));
            // An empty request list returns every schema item.
            if (!requested.isEmpty()) {
                boolean match = false;
                for (Object o : requested) {
                    Map<String, Object> s = Json.asMap(o);
                    // A missing or non-numeric item reads as -1, which no 16-bit id equals.
                    if (s == null || Json.asLong(s.get("item"), -1) != it) continue;
                    // A request without a component matches the item in any component. A
                    // non-numeric component also matches, since it defaults to this component.
                    if (!s.containsKey("component")
                            || Json.asLong(s.get("component"), component) == component) match = true;
                }
                if (!match) continue;
            }
            Map<String, Object> configItem = new LinkedHashMap<String, Object>();
            configItem.put("component", component);
            configItem.put("item", it);
            Map<String, Object> value = new LinkedHashMap<String, Object>();
            value.put("configItem", configItem);
            // Keys must match schema item names exactly. Any other name is sent as isNull.
            Long known = CONFIG.get((String) item.get("name"));
            if (known == null) value.put("isNull", Boolean.TRUE); else value.put("intValue", known);
            values.add(value);
        }
        return c.ok(q).set("values", values);
    }
}

// Stand-in for the platform's provision service (and its country-by-IP lookup): answers the
// SDK's provision calls in the signed and encrypted envelope, computed from each request and what
// the operator has set (a scheduled maintenance, blocked countries).
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProvisionEndpoints {

    /** The maintenance the operator has scheduled (get-maintenance), or null. */
    private static volatile JSONObject maintenance;

    public static void scheduleMaintenance(JSONObject entry) {
        maintenance = entry;
    }

    /** Countries the operator has blocked -> the notice their devices get (get-blocked-country). */
    private static final Map<String, JSONObject> BLOCKED_COUNTRIES = new ConcurrentHashMap<>();

    public static void blockCountry(String country, JSONObject notice) {
        BLOCKED_COUNTRIES.put(country, notice);
    }

    public static void unblockCountry(String country) {
        BLOCKED_COUNTRIES.remove(country);
    }

    private ProvisionEndpoints() {
    }

    /** The entry given, as the one element of a maintenance list; none gives an empty list. */
    private static JSONArray listOf(JSONObject entry) {
        JSONArray list = new JSONArray();
        if (entry != null) list.put(entry);
        return list;
    }

    public static void install(PlatformServer s) {
        s.route("/provision/integration", c -> ok(c, integration(c.json())));
        s.route("/provision/get-agreement", c -> ok(c, agreement(c.json(), "http://" + c.header("Host"))));
        s.route("/provision/get-maintenance", c -> ok(c, new JSONObject().put("maintenance", listOf(maintenance))));
        s.route("/provision/get-blocked-country", c -> ok(c, new JSONObject()
                .put("maintenance", listOf(BLOCKED_COUNTRIES.get(country(c.json()))))
                .put("hive_country", country(c.json()))
                .put("timezone", timezone(c.json()))));
        s.route("/provision/get-whitelist-domain", c -> ok(c, new JSONObject()
                .put("white_list", new JSONArray().put(new JSONObject()
                        .put("protocol", "http")
                        .put("domain", host(c))))));
        s.route("/provision/add-download", c -> ok(c, new JSONObject().put("appid", c.json().optString("appid"))));
        s.route("/provision/addset-info", c -> ok(c, new JSONObject().put("appid", c.json().optString("appid"))));
        s.route("/public/api/getCountryCodeByIp", c -> PlatformServer.Reply.json(new JSONObject()
                .put("result_code", 0)
                .put("result_message", "success")
                .put("timezone", timezone(c.json()))));
    }

    /** result_code 0 with the data, in the envelope the call came in. */
    static PlatformServer.Reply ok(PlatformServer.Call c, JSONObject data) throws Exception {
        return PlatformServer.Reply.to(c, new JSONObject()
                .put("result_code", 0)
                .put("result_msg", "success")
                .put("data", data));
    }

    /** The device keeps its did; a device without one gets one derived from what it sent. */
    static JSONObject integration(JSONObject req) throws Exception {
        String did = req.optString("did", "");
        if (did.isEmpty() || "null".equals(did)) {
            byte[] h = PlatformServer.digest("SHA-256", (req.optString("appid") + "|" + req.optString("android_id")
                    + "|" + req.optString("device_model")).getBytes(StandardCharsets.UTF_8));
            long v = 0;
            for (int i = 0; i < 6; i++) v = (v << 8) | (h[i] & 0xff);
            did = String.valueOf(v);
        }
        return new JSONObject()
                .put("did", did)
                .put("hive_country", country(req))
                .put("timezone", timezone(req))
                .put("maintenance", new JSONArray());
    }

    /**
     * The terms, shown for consent (the /agreement page) when the operator asks for it
     * (AuthEndpoints.requireConsent), no scheme; the country, time zone and company the app belongs to.
     */
    static JSONObject agreement(JSONObject req, String host) throws Exception {
        return new JSONObject()
                .put("hive_country", country(req))
                .put("timezone", timezone(req))
                .put("agreement", new JSONArray().put(new JSONObject()
                        .put("type", "terms").put("show", AuthEndpoints.consent).put("view_mode", "require")
                        .put("url", host + "/agreement").put("group_code", "").put("version", 1)
                        .put("review_url", host + "/terms").put("scheme", "")))
                .put("maintenance", new JSONArray())
                .put("company", "standin")
                .put("company_index", 1)
                .put("appindex", 1);
    }

    /** The country the request names (set country, then device country), else US. */
    static String country(JSONObject req) {
        for (String key : new String[]{"hive_country", "device_country", "country"}) {
            String v = req.optString(key, "");
            if (!v.isEmpty() && !"null".equals(v) && !"UNKNOWN".equals(v)) return v.toUpperCase(Locale.US);
        }
        return "US";
    }

    static JSONObject timezone(JSONObject req) throws Exception {
        return new JSONObject()
                .put("country_code", country(req))
                .put("timezone_offset", req.optInt("timezone_offset", 0));
    }

    static String host(PlatformServer.Call c) {
        String host = c.header("Host");
        if (host == null) return "127.0.0.1";
        int colon = host.lastIndexOf(':');
        return colon > 0 ? host.substring(0, colon) : host;
    }
}

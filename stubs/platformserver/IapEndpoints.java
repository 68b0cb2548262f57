// Stand-in for the platform's in-app purchase service: IAP v4 (/api_v4/call: market, product,
// pre-purchase, purchase, post-purchase; the market selection page), IAP v2 (/api/call: market,
// shop, purchase_check, purchase) and Lebi's module API (/module/api: item_list, blacklist, balance,
// purchase; the charge page), plain JSON dispatched on `api`. Each answer is computed from the
// request and this server's product catalogue; a purchase receipt is never confirmed and no Lebi
// balance is ever charged.
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

public final class IapEndpoints {

    /** Market ids as the SDK numbers them (IAPV4Type / IAPType values). */
    public static final int GOOGLE_PLAYSTORE = 2;
    public static final int HIVE_LEBI = 3;
    public static final int ONESTORE = 4;
    public static final int AMAZON_APPSTORE = 5;
    public static final int HUAWEI_APPGALLERY = 7;

    /** The name the market selection page answers for a market id (c2s://marketSelectResult?result=NAME). */
    private static final Map<Integer, String> MARKET_NAMES = Map.of(GOOGLE_PLAYSTORE, "google", HIVE_LEBI, "lebi",
            ONESTORE, "onestore", AMAZON_APPSTORE, "amazon", HUAWEI_APPGALLERY, "huawei");

    /**
     * The IAP v4 markets the operator offers, in order; none set: the device's own store (Play with
     * Google services, else ONE store). With more than one, the market answer names the selection page.
     */
    private static volatile int[] offeredMarkets = new int[0];

    /** Sets the IAP v4 market list, as an operator would; no ids go back to the device's own store. */
    public static void offerMarkets(int... marketIds) {
        offeredMarkets = marketIds.clone();
    }

    /** Every player's Lebi balance: the charge page takes no payment, so none is ever charged. */
    private static final int LEBI_BALANCE = 0;
    /** Lebi coins per USD of a catalogue price. */
    private static final int LEBI_PER_USD = 7;
    /** Refusal code of a Lebi purchase the player's balance does not cover. */
    static final int BALANCE_SHORT = 1000502;

    /** The catalogue: game pid, pid type, price in USD. A market pid is "<appid>.<game pid>". */
    private static final Object[][] CATALOGUE = {
            {"gem_100", "consumable", 1.99},
            {"gem_500", "consumable", 8.99},
            {"pass_month", "subscription", 4.99},
    };

    /** Refusal code of a purchase whose receipt is not confirmed. */
    static final int RECEIPT_NOT_VERIFIED = 1000500;
    /** Refusal code of a purchase check for a product the shop does not sell. */
    static final int PRODUCT_NOT_SOLD = 1000501;

    /** The ONE store licence: an RSA public key whose private half was never kept (made on first use). */
    private static String licenseKey;

    private IapEndpoints() {
    }

    private static synchronized String licenseKey() throws Exception {
        if (licenseKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            licenseKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        }
        return licenseKey;
    }

    public static void install(PlatformServer s) {
        IapEndpoints iap = new IapEndpoints();
        s.route("/api_v4/call", c -> {
            JSONObject answer = iap.v4(c.api(), c.json(), "http://" + c.header("Host"));
            return answer == null ? null : PlatformServer.Reply.json(answer);
        });
        s.route("/api/call", c -> {
            JSONObject answer = iap.v2(c.api(), c.json());
            return answer == null ? null : PlatformServer.Reply.json(answer);
        });
        s.route("/iapv4/market_select", c -> iap.marketSelectPage());
        s.route("/module/api", c -> c.api() == null ? iap.lebiChargePage(c.json())
                : PlatformServer.Reply.json(iap.lebi(c.api(), c.json())));
    }

    private JSONObject v4(String api, JSONObject req, String baseUrl) throws Exception {
        if (api == null) return null;
        switch (api) {
            case "market": {
                int[] markets = offeredMarkets;
                if (markets.length == 0) {
                    markets = new int[]{req.optBoolean("google_service_available", false) ? GOOGLE_PLAYSTORE : ONESTORE};
                }
                JSONArray list = new JSONArray();
                for (int marketId : markets) {
                    list.put(new JSONObject()
                            .put("market_id", marketId)
                            .put("market_app_id", req.optString("appid"))
                            .put("market_pid_list", marketPids(req.optString("appid"), req.optString("market_pid_type"))));
                }
                JSONObject answer = ok().put("market_list", list)
                        .put("market_select_url", markets.length > 1 ? baseUrl + "/iapv4/market_select" : "");
                for (int marketId : markets) {
                    if (marketId == ONESTORE) answer.put("onestore_license_key", licenseKey());
                }
                return answer;
            }
            case "product": {
                String appId = req.optString("appid");
                String pidType = req.optString("market_pid_type");
                JSONArray products = new JSONArray();
                JSONArray asked = req.optJSONArray("market_product_list");
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    Object[] item = item(appId, storePid(asked.optJSONObject(i)));
                    if (item == null || !item[1].equals(pidType)) continue;
                    double price = (Double) item[2];
                    products.put(new JSONObject()
                            .put("product_type", item[1])
                            .put("market_pid", appId + "." + item[0])
                            .put("currency", "USD")
                            .put("price", price)
                            .put("display_price", "$" + price)
                            .put("title", item[0])
                            .put("description", item[0])
                            .put("display_original_price", "")
                            .put("original_price", price)
                            .put("iconUrl", "")
                            .put("coins_reward", 0));
                }
                return ok().put("product_list", products);
            }
            case "pre-purchase":
                return ok();
            case "purchase":
            case "post-purchase":
                return new JSONObject().put("result", RECEIPT_NOT_VERIFIED).put("result_msg", "receipt not verified");
            default:
                return null;
        }
    }

    private JSONObject v2(String api, JSONObject req) throws Exception {
        if (api == null) return null;
        String appId = req.optString("appid");
        switch (api) {
            case "market":
                return ok().put("market_list", new JSONArray().put(new JSONObject()
                                .put("market_id", GOOGLE_PLAYSTORE)
                                .put("market_app_id", appId)
                                .put("market_pid_list", marketPids(appId, "consumable"))))
                        .put("market_select_url", "");
            case "shop": {
                JSONArray products = new JSONArray();
                JSONArray asked = req.optJSONArray("market_product_list");
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    Object[] item = item(appId, storePid(asked.optJSONObject(i)));
                    if (item == null) continue;
                    double price = (Double) item[2];
                    products.put(new JSONObject()
                            .put("pid", item[0])
                            .put("market_pid", appId + "." + item[0])
                            .put("currency", "USD")
                            .put("price", price)
                            .put("display_price", "$" + price));
                }
                return ok().put("shop", new JSONObject()
                        .put("location_code", req.optString("location_code"))
                        .put("shop_id", 1)
                        .put("type", "list")
                        .put("badge", 0)
                        .put("badge_img_url", "")
                        .put("product_list", products));
            }
            case "purchase_check": {
                Object[] item = item(appId, appId + "." + req.optString("pid"));
                if (item == null || (Double) item[2] != req.optDouble("price", -1)) {
                    return new JSONObject().put("result", PRODUCT_NOT_SOLD).put("result_msg", "product not sold");
                }
                return ok();
            }
            case "purchase":
                return new JSONObject().put("result", RECEIPT_NOT_VERIFIED).put("result_msg", "receipt not verified");
            default:
                return null;
        }
    }

    /** The market selection page: one link per offered market, answering the SDK's c2s scheme. */
    private PlatformServer.Reply marketSelectPage() {
        StringBuilder links = new StringBuilder();
        for (int marketId : offeredMarkets) {
            String name = MARKET_NAMES.get(marketId);
            links.append("<p><a href=\"c2s://marketSelectResult?result=").append(name).append("\">")
                    .append(name).append("</a></p>");
        }
        return PlatformServer.Reply.bytes("text/html; charset=utf-8",
                ("<html><body><h3>Choose a store</h3>" + links + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Lebi's module API as LebiStoreHelper calls it: the account fields and `api`, "result" 0 is success. */
    private JSONObject lebi(String api, JSONObject req) throws Exception {
        String appId = req.optString("appid");
        switch (api) {
            case "item_list": {
                JSONArray items = new JSONArray();
                for (Object[] item : CATALOGUE) {
                    if (!item[1].equals("consumable")) continue;
                    items.put(new JSONObject()
                            .put("game_name", appId)
                            .put("lebi", lebiPrice(item))
                            .put("usd", item[2])
                            .put("billitemid", appId + "." + item[0])
                            .put("sale_status", "Y")
                            .put("item_name", item[0])
                            .put("item_name_en", item[0])
                            .put("itemdiv", item[0]));
                }
                return ok().put("item_list", items);
            }
            case "blacklist":
                return ok().put("scheme_list", new JSONArray());
            case "balance":
                return ok().put("balance", new JSONObject().put("total", LEBI_BALANCE).put("real", LEBI_BALANCE).put("bonus", 0));
            case "purchase": {
                Object[] item = item(appId, req.optString("market_pid"));
                if (item == null || !item[1].equals("consumable")) {
                    return new JSONObject().put("result", PRODUCT_NOT_SOLD).put("result_msg", "product not sold");
                }
                return new JSONObject().put("result", BALANCE_SHORT)
                        .put("result_msg", "balance " + LEBI_BALANCE + " does not cover " + lebiPrice(item));
            }
            default:
                return new JSONObject().put("result", -1).put("result_msg", "unknown api " + api);
        }
    }

    /** Lebi's charge page (a form post of the account fields): the balance, and no way to pay. */
    private PlatformServer.Reply lebiChargePage(JSONObject form) {
        return PlatformServer.Reply.bytes("text/html; charset=utf-8",
                ("<html><body><h3>" + form.optString("vid") + ": " + LEBI_BALANCE + " Lebi</h3><p>No payment method is available.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static int lebiPrice(Object[] item) {
        return (int) Math.ceil((Double) item[2] * LEBI_PER_USD);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", 0).put("result_msg", "success");
    }

    private static JSONArray marketPids(String appId, String pidType) {
        JSONArray pids = new JSONArray();
        for (Object[] item : CATALOGUE) {
            if (item[1].equals(pidType)) pids.put(appId + "." + item[0]);
        }
        return pids;
    }

    /** The product id a store product carries, under the name its market uses. */
    private static String storePid(JSONObject product) {
        if (product == null) return "";
        return product.optString("product_id", product.optString("productId",
                product.optString("sku", product.optString("billitemid"))));
    }

    private static Object[] item(String appId, String marketPid) {
        for (Object[] item : CATALOGUE) {
            if ((appId + "." + item[0]).equals(marketPid)) return item;
        }
        return null;
    }
}

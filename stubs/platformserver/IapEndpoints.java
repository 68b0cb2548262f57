// Stand-in for the platform's in-app purchase service: IAP v4 (/api_v4/call: market, product,
// pre-purchase, purchase, post-purchase) and IAP v2 (/api/call: market, shop, purchase_check,
// purchase), plain JSON dispatched on `api`. Each answer is computed from the request and this
// server's product catalogue; a purchase receipt is never confirmed.
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPairGenerator;
import java.util.Base64;

public final class IapEndpoints {

    /** Market ids as the SDK numbers them (IAPV4Type / IAPType values). */
    static final int GOOGLE_PLAYSTORE = 2;
    static final int ONESTORE = 4;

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
            JSONObject answer = iap.v4(c.api(), c.json());
            return answer == null ? null : PlatformServer.Reply.json(answer);
        });
        s.route("/api/call", c -> {
            JSONObject answer = iap.v2(c.api(), c.json());
            return answer == null ? null : PlatformServer.Reply.json(answer);
        });
    }

    private JSONObject v4(String api, JSONObject req) throws Exception {
        if (api == null) return null;
        switch (api) {
            case "market": {
                boolean google = req.optBoolean("google_service_available", false);
                int marketId = google ? GOOGLE_PLAYSTORE : ONESTORE;
                JSONObject answer = ok().put("market_list", new JSONArray().put(new JSONObject()
                        .put("market_id", marketId)
                        .put("market_app_id", req.optString("appid"))
                        .put("market_pid_list", marketPids(req.optString("appid"), req.optString("market_pid_type")))))
                        .put("market_select_url", "");
                if (marketId == ONESTORE) answer.put("onestore_license_key", licenseKey());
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
        return product.optString("product_id", product.optString("productId", product.optString("sku")));
    }

    private static Object[] item(String appId, String marketPid) {
        for (Object[] item : CATALOGUE) {
            if ((appId + "." + item[0]).equals(marketPid)) return item;
        }
        return null;
    }
}

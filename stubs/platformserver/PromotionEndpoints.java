// Stand-in for the platform server's promotion services (see PlatformServer): promotion init, more
// games (exit), review, banner info, invitation (UA) data, the news navigation and its banner
// lists, the banner/video/cpi logs (acknowledged), the coupon page and the pages the promotion views
// open (each closed by hivepromotion://close). Every answer is computed
// from the request: the pages and images it names are addresses on this server built from the
// request's webview type, content key, pid and language, and a coupon is used up once per device.
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import platformserver.PlatformServer.Reply;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PromotionEndpoints {

    private static final Set<String> usedCoupons = new HashSet<>();
    private static final int[] BANNER_PIDS = {1001, 1002};

    private PromotionEndpoints() {
    }

    public static void install(PlatformServer s) {
        String base = s.baseUrl();

        s.route("/api/init", c -> {
            JSONObject body = c.json();
            JSONObject promotion = body.optJSONObject("promotion");
            String type = promotion == null ? "" : promotion.optString("type_webview");
            String contentKey = promotion == null ? "" : promotion.optString("content_key");
            String language = language(body);
            JSONArray webviews = new JSONArray();
            JSONArray images = new JSONArray();
            switch (type) {
                case "banner_detail":
                    for (int pid : BANNER_PIDS) {
                        JSONObject webview = webview(base, type, "", pid, language).put("style", "banner");
                        String image = base + "/promotion/image/" + pid + ".png";
                        webview.put("banner_detail", new JSONObject()
                                .put("image", image)
                                .put("interwork_url", "")
                                .put("port_image", "")
                                .put("land_image", "")
                                .put("bucket_number", pid % 10)
                                // opened in the promotion's full-screen web view (the SDK takes a tapped link as a scheme)
                                .put("link", "hivepromotion://fullscreen?url=" + URLEncoder.encode(
                                        base + "/promotion/page/banner/" + pid + "?lang=" + language, StandardCharsets.UTF_8))
                                .put("type_link", "webview"));
                        webviews.put(webview);
                        images.put(image);
                    }
                    break;
                case "banner":
                    webviews.put(webview(base, type, "", BANNER_PIDS[0], language)
                            .put("style", "banner")
                            .put("web_banner", new JSONObject().put("use", 1)));
                    break;
                case "all":
                    long now = System.currentTimeMillis() / 1000;
                    String[] badged = {"news", "notice", "custom_view", "custom_board"};
                    for (int i = 0; i < badged.length; i++) {
                        webviews.put(webview(base, badged[i], badged[i].startsWith("custom") ? "key" + i : "", 2000 + i, language)
                                .put("badge", new JSONObject()
                                        .put("type_badge", i % 2 == 0 ? "new" : "hot")
                                        .put("startdate", now - 60)
                                        .put("expire_second", 86400)));
                    }
                    break;
                case "companion":
                    break;
                default:
                    // news, notice, offerwall, custom contents: one page of that type
                    JSONObject webview = webview(base, type, contentKey, 3000, language)
                            .put("style", type.startsWith("custom") ? "banner" : "fullscreen");
                    if (type.startsWith("custom") || type.equals("spot")) {
                        webview.put("appearance", new JSONObject().put("type", "fullscreen"));
                    }
                    webviews.put(webview);
            }
            return Reply.json(ok().put("count", webviews.length()).put("webview", webviews).put("image_list", images));
        });

        s.route("/api/moregames", c -> {
            String language = language(c.json());
            return Reply.json(ok()
                    .put("url", base + "/promotion/moregames?lang=" + language)
                    .put("label", new JSONObject()
                            .put("msg", "[" + language + "] Exit the game?")
                            .put("more", "More games")
                            .put("close", "Exit")
                            .put("cancel", "Cancel")));
        });

        s.route("/api/review", c -> {
            String language = language(c.json());
            return Reply.json(ok()
                    .put("state", 1)
                    .put("url", base + "/promotion/review?lang=" + language)
                    .put("label", new JSONObject()
                            .put("title", "[" + language + "] Enjoying the game?")
                            .put("msg", "Please leave a review.")
                            .put("ok", "Review")
                            .put("no", "No thanks")
                            .put("next", "Later")));
        });

        s.route("/api/banner", c -> {
            JSONObject promotion = c.json().optJSONObject("promotion");
            String camp = promotion == null ? "" : promotion.optString("type_camp");
            String bannerType = promotion == null ? "" : promotion.optString("type_banner");
            JSONArray banners = new JSONArray();
            for (int pid : BANNER_PIDS) {
                banners.put(new JSONObject()
                        .put("pid", pid)
                        .put("type_camp", camp.isEmpty() ? "event" : camp)
                        .put("type_banner", bannerType.isEmpty() ? "rolling" : bannerType)
                        .put("img_url", base + "/promotion/image/" + pid + ".png")
                        .put("link_url", base + "/promotion/page/banner/" + pid));
            }
            return Reply.json(ok().put("count", banners.length()).put("banner", banners));
        });

        s.route("/ua/user", c -> {
            JSONObject user = c.json().optJSONObject("user");
            String vid = user == null ? "" : user.optString("vid");
            String invite = base + "/ua/invite/" + vid;
            return Reply.json(ok().put("content", new JSONObject()
                    .put("invite_common_link", invite)
                    .put("invite_hivemsg_link", invite + "?via=msg")
                    .put("invite_facebook_link", invite + "?via=facebook")
                    .put("invite_message", "Join me! " + invite)
                    .put("each_campaign_list", new JSONArray().put(new JSONObject().put("title", "invite").put("count", 0)))
                    .put("stage_campaign_list", new JSONArray())));
        });

        s.route("/api/dashboard/nav", c -> {
            JSONObject body = c.json();
            String language = body.optString("game_language", "en");
            JSONArray menus = new JSONArray()
                    .put(menu(1, "News", "news", "", "webview", base + "/news?lang=" + language))
                    .put(menu(2, "Notice", "fixed_notice", "", "webview", base + "/news/notice?lang=" + language))
                    .put(menu(3, "Events", "event", "rolling", "native", ""));
            return Reply.json(new JSONObject()
                    .put("errors", new JSONArray())
                    .put("result", new JSONObject()
                            .put("gift_box_icon_url", base + "/promotion/image/gift.png")
                            .put("badge_expire_second", 86400)
                            .put("menu_list", menus)));
        });

        s.route("/api/banner/list", c -> {
            JSONObject promotion = c.json().optJSONObject("promotion");
            String camp = promotion == null ? "event" : promotion.optString("type_camp", "event");
            long now = System.currentTimeMillis() / 1000;
            JSONArray banners = new JSONArray();
            for (int pid : BANNER_PIDS) {
                banners.put(new JSONObject()
                        .put("pid", pid)
                        .put("image", base + "/promotion/image/" + pid + ".png")
                        .put("link", base + "/promotion/page/banner/" + pid)
                        .put("view_type", "frame")
                        .put("type_camp", camp)
                        .put("start_unixtimstamp", now - 3600)
                        .put("end_unixtimstamp", now + 86400)
                        .put("badge_expire_second", 86400));
            }
            return Reply.json(new JSONObject().put("banner", banners).put("count", banners.length()).put("result_code", 200));
        });

        for (String path : new String[]{"/news/log_open/banner_image", "/video/end", "/video/close", "/api/cpi",
                "/api/review/click", "/api/moregames/click"}) {
            s.route(path, c -> Reply.json(ok()));
        }
        s.route("/news/log_click/banner_image", c -> {
            JSONObject promotion = c.json().optJSONObject("promotion");
            int pid = promotion == null ? 0 : promotion.optInt("pid");
            return Reply.json(ok().put("click_id", pid).put("click_tail", "t" + pid));
        });

        // The coupon page: form fields; code 100 uses the coupon, 200 a missing one, 304 a used one.
        s.route("/ci/coupon_page/version2/submit", c -> {
            Map<String, String> form = c.form();
            String coupon = form.getOrDefault("coupon", "");
            String did = form.getOrDefault("did", "");
            int code;
            synchronized (usedCoupons) {
                if (coupon.isEmpty()) code = 200;
                else if (!usedCoupons.add(did + "/" + coupon)) code = 304;
                else code = 100;
            }
            return Reply.json(new JSONObject().put("code", code).put("msg", code == 100 ? "coupon " + coupon + " used" : "coupon " + coupon + " refused"));
        });

        // The pages the promotion views open (an /api/init page, a banner's, more games, review, the news
        // menus', the direct contents): titled by the address, naming the content key posted or in the query, ending at
        // hivepromotion://close.
        for (String path : new String[]{"/promotion/page/*", "/promotion/moregames", "/promotion/review", "/news", "/news/notice", "/news/direct"}) {
            s.route(path, c -> {
                JSONObject promotion = AuthV4Endpoints.pageData(c).optJSONObject("promotion");
                String key = promotion == null ? c.query.getOrDefault("content_key", "") : promotion.optString("content_key");
                return AuthV4Endpoints.page(c.path.substring(1), "<p>Content key: " + key + "</p><a href=\"hivepromotion://close\">Close</a>");
            });
        }

        // The banner and icon images the answers name: a small solid PNG each.
        for (String image : new String[]{"1001.png", "1002.png", "gift.png"}) {
            s.route("/promotion/image/" + image, c -> Reply.bytes("image/png", png(image.hashCode())));
        }
    }

    /** An 8x8 PNG of one colour. */
    private static byte[] png(int rgb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[1024];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes("ISO-8859-1"));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result_code", 0).put("result_msg", "success");
    }

    private static String language(JSONObject body) {
        JSONObject user = body.optJSONObject("user");
        String language = user == null ? "" : user.optString("language");
        return language.isEmpty() ? "en" : language;
    }

    private static JSONObject webview(String base, String type, String contentKey, int pid, String language) throws Exception {
        return new JSONObject()
                .put("url", base + "/promotion/page/" + type + "/" + pid + "?lang=" + language
                        + (contentKey.isEmpty() ? "" : "&content_key=" + contentKey))
                .put("type_webview", type)
                .put("content_key", contentKey)
                .put("pid", pid)
                .put("state", 1);
    }

    private static JSONObject menu(int id, String title, String promotionType, String bannerType, String area, String link) throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("order", id)
                .put("title", title)
                .put("promotion_type", promotionType)
                .put("banner_type", bannerType)
                .put("last_banner_updated", 0)
                .put("contents", new JSONObject()
                        .put("area", area)
                        .put("link", link)
                        .put("accept", area.equals("native") ? "banner" : "webview"));
    }
}

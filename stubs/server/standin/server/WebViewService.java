// Stand-in for the web view contents' servers (notice, coupon, game guide, self certification, forum, channel
// connect, China real-name auth, game info, customer support): the GMC2 keys that point at them, their JSON APIs
// and a tiny HTML page for every page URL. Everything lives under /webview on the StandInServer.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class WebViewService {
    static final String PREFIX = "/webview";

    // State (the same for every server in this process; tests set it through the static methods).
    private static volatile int noticeCount = 2;
    private static volatile String cafeId = "1001";
    private static final Set<String> rnAuthenticated = new HashSet<>();

    private WebViewService() {}

    /** Serves /webview on http. */
    public static void register(HttpServer http) {
        http.createContext(PREFIX, WebViewService::handle);
    }

    /** The GMC2 keys of the web view contents, pointing back at base. */
    public static void constants(String base, Map<String, String> constants) {
        String root = base + PREFIX;
        constants.put("noticeUrl", root + "/notice");
        constants.put("webviewUrl", root);
        constants.put("couponUrl", root + "/coupon");
        constants.put("gameGuideUrl", root + "/guide");
        constants.put("selfCertificationUrl", root + "/selfcert");
        constants.put("forumServerUrl", root + "/forum-api");
        constants.put("forumWebViewUrl", root + "/forum/");
        constants.put("channel_connect_url", root + "/channel");
        constants.put("channelViewConf", "{\"guestPopupEnable\":true,\"defaultPopupEnable\":true,\"maxDefaultPopupCount\":3}");
        constants.put("china_rnauth_url", root + "/rnauth");
        constants.put("aos_rnauth", "true");
        constants.put("gameInfoUrl", root + "/gameinfo");
        constants.put("customerSupportUrl", root + "/cs");
    }

    /** The totalCount the notice count answers (2 at first). */
    public static void setNoticeCount(int count) {
        noticeCount = count;
    }

    /** The official cafe id the forum answers ("" = none). */
    public static void setCafeId(String id) {
        cafeId = id;
    }

    /** Marks the player as having passed real-name authentication: the judge then gives no instruction. */
    public static void setRnAuthenticated(String playerID, boolean authenticated) {
        synchronized (rnAuthenticated) {
            if (authenticated) rnAuthenticated.add(playerID); else rnAuthenticated.remove(playerID);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        exchange.getRequestBody().readAllBytes();
        try {
            JSONObject json = api(exchange.getRequestMethod(), path, base);
            if (json != null) {
                StandInServer.send(exchange, 200, "application/json", json.toString());
            } else {
                String title = StandInServer.decode(path);
                StandInServer.send(exchange, 200, "text/html",
                        "<html><head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>");
            }
        } catch (JSONException e) {
            StandInServer.send(exchange, 500, "application/json", "{\"errorCode\":500,\"errorMessage\":\"" + e + "\"}");
        }
    }

    /** The JSON answer of an API path, or null for a page. */
    private static JSONObject api(String method, String path, String base) throws JSONException {
        if (method.equals("POST") && path.matches("/mobileNotice/[^/]+/getNoticeCount")) {
            return new JSONObject().put("rtnCode", 0).put("totalCount", noticeCount);
        }
        if (path.equals("/forum-api/cafe/officialCafeId")) {
            return cafeId.isEmpty()
                    ? new JSONObject().put("resultCode", "NOT_FOUND").put("resultMessage", "no official cafe")
                    : new JSONObject().put("resultCode", "SUCCESS").put("cafeId", cafeId);
        }
        if (method.equals("POST") && path.startsWith("/rnauth/judge/login/")) {
            String playerID = StandInServer.decode(path.substring("/rnauth/judge/login/".length()));
            boolean passed;
            synchronized (rnAuthenticated) {
                passed = rnAuthenticated.contains(playerID);
            }
            JSONArray instructions = new JSONArray();
            if (!passed) {
                instructions.put(new JSONObject().put("type", "auth")
                        .put("url", base + PREFIX + "/rnauth/page?playerId=" + playerID));
            }
            return new JSONObject().put("errorCode", 0).put("errorMessage", "")
                    .put("resultData", new JSONObject().put("playerId", playerID).put("instructions", instructions));
        }
        if (path.equals("/gameinfo")) {
            return new JSONObject().put("games", new JSONArray().put(new JSONObject()
                    .put("packageName", new JSONObject().put("googlePackage", "com.example.game"))
                    .put("appStores", new JSONArray().put(new JSONObject().put("appStoreType", "googleMobile")
                            .put("appStoreUrl", "market://details?id=com.example.game")))));
        }
        return null;
    }
}

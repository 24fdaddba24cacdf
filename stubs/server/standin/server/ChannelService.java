// Stand-in for the auth server's channel link and the Sign in with Apple page, part of the server stand-in.
//   POST /mobileauth/v2/players/{playerID}/channels/{channelCode}
//        body {gameCode, deviceKey, gameToken, targetPlayerID, nmDeviceKey, <channel fields>} (ChannelNetwork.setChannel)
//        Channel 29 (GoogleSignIn) reads googleIdToken and googleClientId: the token's "sub" is the channel account,
//        its "aud" must be googleClientId. The account is linked to targetPlayerID when given, else to playerID;
//        an account linked to another player without a targetPlayerID gets errorCode 409. The links fill what
//        POST /mobileauth/v2/channels/{channelName}/players answers. Other paths under /mobileauth/v2/players/
//        go on to the StandInServer's own routes.
//   GET  /siwa/{gameCode}  the Sign in with Apple page (constant signInWithAppleViewUrl = <base>/siwa): its sign-in
//        link is the SDK's zalvovan://nmwebview/authenticate?resultCode=0&user=&authorizationCode=&identityToken=.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChannelService {
    private static final Pattern LINK = Pattern.compile("/mobileauth/v2/players/([^/]+)/channels/([^/]+)");
    public static final String APPLE_USER = "000123.standin.apple";

    private final Map<String, List<String>> playerIDsByChannel;
    private final HttpHandler next;

    /** playerIDsByChannel: "channelName/channelId" -> players (the StandInServer's); next: its other routes. */
    public ChannelService(Map<String, List<String>> playerIDsByChannel, HttpHandler next) {
        this.playerIDsByChannel = playerIDsByChannel;
        this.next = next;
    }

    public void addTo(HttpServer http) {
        http.createContext("/mobileauth/v2/players/", this::link);
        http.createContext("/siwa/", this::page);
    }

    static void constants(Map<String, String> constants, String base) {
        constants.put("signInWithAppleViewUrl", base + "/siwa");
    }

    private void link(HttpExchange exchange) throws IOException {
        Matcher matcher = LINK.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches() || !exchange.getRequestMethod().equals("POST")) {
            next.handle(exchange);
            return;
        }
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = link(matcher.group(1), matcher.group(2), text.isBlank() ? new JSONObject() : new JSONObject(text));
        } catch (JSONException e) {
            answer = error(400, "body is not a JSON object");
        }
        int status = answer.optInt("errorCode") == 0 ? 200 : answer.optInt("errorCode");
        StandInServer.send(exchange, status, "application/json", answer.toString());
    }

    private JSONObject link(String playerID, String channelCode, JSONObject body) throws JSONException {
        for (String key : new String[] {"gameCode", "deviceKey", "gameToken"}) {
            if (body.optString(key).isEmpty()) {
                return error(400, key + " is required");
            }
        }
        if (!channelCode.equals("29")) {
            return error(400, "unknown channel: " + channelCode);
        }
        JSONObject token = readToken(body.optString("googleIdToken"));
        if (token == null || token.optString("sub").isEmpty()
                || !token.optString("aud").equals(body.optString("googleClientId"))) {
            return error(401, "invalid googleIdToken");
        }
        String target = body.optString("targetPlayerID");
        String linkTo = target.isEmpty() ? playerID : target;
        String key = "GoogleSignIn/" + token.getString("sub");
        synchronized (playerIDsByChannel) {
            List<String> linked = playerIDsByChannel.getOrDefault(key, List.of());
            if (target.isEmpty() && !linked.isEmpty() && !linked.contains(linkTo)) {
                return error(409, "the channel account is linked to another player");
            }
            playerIDsByChannel.put(key, new ArrayList<>(List.of(linkTo)));
        }
        return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("playerID", linkTo);
    }

    /** The payload of a JWT-shaped token, or null. */
    private static JSONObject readToken(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /** The sign-in page; each load carries a new authorization code. */
    private void page(HttpExchange exchange) throws IOException {
        String code = UUID.randomUUID().toString().replace("-", "");
        String idToken = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"iss\":\"https://appleid.apple.com\",\"sub\":\"" + APPLE_USER + "\"}").getBytes(StandardCharsets.UTF_8));
        String link = "zalvovan://nmwebview/authenticate?resultCode=0&resultMessage=" + encode("Success")
                + "&user=" + encode(APPLE_USER) + "&authorizationCode=" + code + "&identityToken=none." + idToken + ".stand-in";
        StandInServer.send(exchange, 200, "text/html", "<html><body><h1>Sign in with Apple</h1><a id=\"signin\" href=\"" + link
                + "\">Continue with Apple ID</a></body></html>");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static JSONObject error(int errorCode, String message) {
        try {
            return new JSONObject().put("errorCode", errorCode).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

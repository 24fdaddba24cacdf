// Stand-in for the game's servers (GMC2 constants, mobile auth, platform logs, ...): one small HTTP server on
// loopback, run in-process by the tests and the start, or on its own through main(). It keeps its state in memory
// and computes every answer from the request. The route table in the constructor describes the HTTP API: each
// endpoint is one entry of it. Two settings, system properties read when it starts:
// standin.country (the country that sign-in answers, KR by default) and standin.ageGate (true turns the age gate on).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInServer {
    public static final int DEFAULT_PORT = 18741;
    /** The start settings' system properties. */
    public static final String COUNTRY = "standin.country", AGE_GATE = "standin.ageGate";

    /** The game codes the constants endpoint knows. */
    private static final Set<String> GAME_CODES = Set.of("bbm3");

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String country = System.getProperty(COUNTRY, "KR");
    private final boolean ageGate = Boolean.getBoolean(AGE_GATE);

    // State, each guarded by itself.
    private final Map<String, String> playerIDByDeviceKey = new HashMap<>();
    /** "channelName/channelId" -> the players linked to that channel account (filled by channel link). */
    private final Map<String, List<String>> playerIDsByChannel = new HashMap<>();
    private final List<JSONObject> platformLogs = new ArrayList<>();

    private StandInServer(HttpServer http) {
        this.http = http;
        ForumService.register(http);
        route("GET", "/gmc2/v1/constants", this::constants);
        route("POST", "/mobileauth/v2/players/signin", this::signIn);
        route("POST", "/mobileauth/v2/channels/{channelName}/players", this::channelPlayers);
        route("POST", "/log/v1/platform", this::platformLog);
        TermsService.register(http);
        WebViewService.register(http);
        FacebookStandIn.register(http);
        http.createContext("/", this::dispatch);
        new ChannelService(playerIDsByChannel, this::dispatch).addTo(http);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        HttpServer http = bind(port);
        StandInServer server = new StandInServer(http);
        TalkServer.attach(server);
        http.start();
        return server;
    }

    /** Waits up to two minutes for the port: test runs of one machine take turns on the configured port. */
    private static HttpServer bind(int port) throws IOException {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        TalkServer.detach(this);
    }

    /** The bodies /log/v1/platform received, oldest first. */
    public List<JSONObject> platformLogs() {
        synchronized (platformLogs) {
            return new ArrayList<>(platformLogs);
        }
    }

    /** Runs on port args[0] (default 18741) until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = start(port);
        System.out.println("StandInServer listening on " + server.baseUrl());
    }

    // ---- endpoints ----

    /** The GMC2 URL table (all values strings), every URL pointing back at this server. */
    private Map<String, String> constantsFor(String base) {
        Map<String, String> constants = new LinkedHashMap<>();
        constants.put("logUrl", base + "/log/v1/platform");
        constants.put("promotionRotation", "true");
        constants.put("skipCount", "3");
        TermsService.constants(base, constants, ageGate);
        WebViewService.constants(base, constants);
        FacebookStandIn.constants(base, constants);
        constants.putAll(TalkServer.constants(base));
        ChannelService.constants(constants, base);
        return constants;
    }

    /** GET /gmc2/v1/constants: the table and its checksum; the table is left out when the client's checksum is current. */
    private Answer constants(Request request) throws JSONException {
        String gameCode = request.query("gameCode");
        if (!GAME_CODES.contains(gameCode)) {
            return Answer.error(404, 404, "unknown gameCode: " + gameCode);
        }
        JSONObject constants = new JSONObject(constantsFor(request.base));
        String checksum = sha1Hex(constants.toString());
        JSONObject answer = new JSONObject().put("checksum", checksum);
        if (!checksum.equals(request.query("checksum"))) {
            answer.put("constants", constants);
        }
        return Answer.ok(answer);
    }

    /** POST /mobileauth/v2/players/signin: guest sign-in; the same deviceKey always gets the same playerID. */
    private Answer signIn(Request request) throws JSONException {
        JSONObject body = request.body();
        String gameCode = body.optString("gameCode");
        String deviceKey = body.optString("deviceKey");
        if (gameCode.isEmpty() || deviceKey.isEmpty()) {
            return Answer.error(400, 400, "gameCode and deviceKey are required");
        }
        String requested = body.optString("playerID");
        String playerID;
        synchronized (playerIDByDeviceKey) {
            playerID = playerIDByDeviceKey.computeIfAbsent(deviceKey,
                    key -> requested.isEmpty() ? randomHex(16).toUpperCase() : requested);
        }
        return Answer.ok(new JSONObject()
                .put("playerID", playerID)
                .put("gameToken", randomHex(32))
                .put("countryCode", country)
                .put("joinedCountryCode", country)
                .put("region", country)
                .put("world", "1")
                .put("city", "Seoul")
                .put("clientIP", request.clientIP));
    }

    /** POST /mobileauth/v2/channels/{channelName}/players {"channelId"}: the players linked to that channel account. */
    private Answer channelPlayers(Request request) throws JSONException {
        String channelId = request.body().optString("channelId");
        if (channelId.isEmpty()) {
            return Answer.error(400, 400, "channelId is required");
        }
        List<String> playerIDs;
        synchronized (playerIDsByChannel) {
            playerIDs = new ArrayList<>(playerIDsByChannel.getOrDefault(
                    request.pathParam("channelName") + "/" + channelId, List.of()));
        }
        return Answer.ok(new JSONObject().put("playerIDs", new JSONArray(playerIDs))
                .put("playerID", playerIDs.isEmpty() ? JSONObject.NULL : playerIDs.get(0)));
    }

    /** POST /log/v1/platform: keeps the log in memory. */
    private Answer platformLog(Request request) throws JSONException {
        JSONObject body = request.body();
        if (!body.has("logId")) {
            return Answer.error(400, 400, "logId is required");
        }
        synchronized (platformLogs) {
            platformLogs.add(body);
        }
        return Answer.ok(new JSONObject());
    }

    // ---- routing ----

    private interface Handler {
        Answer handle(Request request) throws Exception;
    }

    /** A path pattern such as /a/{name}/b: a {segment} matches any one segment and is kept as a path parameter. */
    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }

        /** The path parameters when path matches, else null. */
        Map<String, String> match(String path) {
            String[] parts = path.split("/");
            if (parts.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String segment = segments[i];
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    params.put(segment.substring(1, segment.length() - 1), decode(parts[i]));
                } else if (!segment.equals(parts[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = Answer.error(404, 404, "no such path");
            String path = exchange.getRequestURI().getRawPath();
            for (Route route : routes) {
                Map<String, String> params = route.match(path);
                if (params == null) {
                    continue;
                }
                if (!route.method.equals(exchange.getRequestMethod())) {
                    answer = Answer.error(405, 405, "method not allowed");
                    continue;
                }
                answer = route.handler.handle(new Request(exchange, params));
                break;
            }
        } catch (BadRequest e) {
            answer = Answer.error(400, 400, e.getMessage());
        } catch (Exception e) {
            answer = Answer.error(500, 500, String.valueOf(e));
        }
        send(exchange, answer.status, "application/json", answer.body.toString());
    }

    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    private static final class Request {
        /** This server's base URL as the client named it (the Host header). */
        final String base;
        final String clientIP;
        private final Map<String, String> pathParams;
        private final Map<String, String> query;
        private final String bodyText;

        Request(HttpExchange exchange, Map<String, String> pathParams) throws IOException {
            String host = exchange.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
            this.clientIP = exchange.getRemoteAddress().getAddress().getHostAddress();
            this.pathParams = pathParams;
            this.query = StandInServer.query(exchange.getRequestURI().getRawQuery());
            this.bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** A query parameter, "" when absent. */
        String query(String name) {
            return query.getOrDefault(name, "");
        }

        String pathParam(String name) {
            return pathParams.get(name);
        }

        /** The JSON body ({} when empty). */
        JSONObject body() {
            if (bodyText.isBlank()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(bodyText);
            } catch (JSONException e) {
                throw new BadRequest("body is not a JSON object");
            }
        }
    }

    private static final class Answer {
        final int status;
        final JSONObject body;

        private Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        static Answer ok(JSONObject body) throws JSONException {
            return new Answer(200, body.put("errorCode", 0).put("errorMessage", ""));
        }

        static Answer error(int status, int errorCode, String errorMessage) {
            JSONObject body = new JSONObject();
            try {
                body.put("errorCode", errorCode).put("errorMessage", errorMessage);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Answer(status, body);
        }
    }

    // ---- helpers ----

    /** The parameters of a raw query string, decoded; a name without '=' has "". */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    query.put(decode(pair), "");
                } else {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    private static String sha1Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

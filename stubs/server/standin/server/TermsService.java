// Stand-in for the terms of service and COPPA servers: the GMC2 keys that point at them, the terms list, the
// players' agreements, the COPPA status API and tiny HTML pages (terms details, the COPPA parent e-mail page).
// Everything lives under /tos on the StandInServer; the state is kept in memory, shared by the servers of a process.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class TermsService {
    static final String PREFIX = "/tos";

    public static final int COPPA_STATE_NONE = 1;
    public static final int COPPA_STATE_CHILD_AND_AGREED = 4;
    public static final int COPPA_STATE_CHILD_AND_PARENT_CANCELED = 5;

    /** termsCode -> {title, required}; the same list for every game and country. */
    private static final String[][] TERMS = {
            {"service", "Terms of Service", "true"},
            {"privacy", "Privacy Policy", "true"},
            {"marketing", "Marketing Notifications", "false"},
    };

    private static final Map<String, JSONObject> agreementsByPlayer = new HashMap<>();
    private static final Map<String, Integer> coppaStateByPlayer = new HashMap<>();

    private TermsService() {}

    /** Serves /tos on http. */
    public static void register(HttpServer http) {
        http.createContext(PREFIX, TermsService::handle);
    }

    /** The GMC2 keys of terms and COPPA: COPPA on for KR (adult at 14) and US (13), the age gate as given (adult at 13). */
    public static void constants(String base, Map<String, String> constants, boolean ageGate) {
        String root = base + PREFIX;
        constants.put("termsUrl", root);
        constants.put("termsPrivacyKRLink", root + "/page/privacy-kr");
        constants.put("useCoppa", "true");
        constants.put("coppaCountries", "{\"KR\":14,\"US\":13}");
        constants.put("coppaUrl", root);
        constants.put("useAgeGateAndroid", String.valueOf(ageGate));
        constants.put("ageGateAdultAge", "13");
        constants.put("ageGateRestrictedCountries", "[]");
        constants.put("ageGateUrl", root);
    }

    /** Forgets every agreement and COPPA state. */
    public static void reset() {
        synchronized (agreementsByPlayer) {
            agreementsByPlayer.clear();
            coppaStateByPlayer.clear();
        }
    }

    /** The COPPA state the server holds for the player (1 = none), as a parent's action would set it. */
    public static void setCoppaState(String playerId, int state) {
        synchronized (agreementsByPlayer) {
            coppaStateByPlayer.put(playerId, state);
        }
    }

    public static int coppaState(String playerId) {
        synchronized (agreementsByPlayer) {
            return coppaStateByPlayer.getOrDefault(playerId, COPPA_STATE_NONE);
        }
    }

    /** Records an agreement as if the player had agreed on another device. */
    public static void setAgreement(String playerId, String termsCode, boolean agreed) {
        synchronized (agreementsByPlayer) {
            try {
                agreementsByPlayer.computeIfAbsent(playerId, key -> new JSONObject()).put(termsCode, agreed);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The agreements the server holds for the player ({} when none). */
    public static JSONObject agreements(String playerId) {
        synchronized (agreementsByPlayer) {
            JSONObject agreements = agreementsByPlayer.get(playerId);
            try {
                return agreements == null ? new JSONObject() : new JSONObject(agreements.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
        String bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/page/") || path.equals("/coppa") || path.startsWith("/coppa/") && method.equals("GET")
                    && !path.equals("/coppa/status")) {
                StandInServer.send(exchange, 200, "text/html", page(path, query));
                return;
            }
            JSONObject body = bodyText.isBlank() ? new JSONObject() : new JSONObject(bodyText);
            JSONObject answer;
            if (path.equals("/terms") && method.equals("GET")) {
                answer = terms(base);
            } else if (path.equals("/agreements") && method.equals("GET")) {
                answer = getAgreements(query.getOrDefault("playerId", ""));
            } else if (path.equals("/agreements") && method.equals("POST")) {
                answer = postAgreements(body);
            } else if (path.equals("/coppa/status") && method.equals("GET")) {
                answer = result(200, "").put("resultData",
                        new JSONObject().put("state", coppaState(query.getOrDefault("playerId", ""))));
            } else if (path.equals("/coppa/status") && method.equals("POST")) {
                answer = registerCoppa(body);
            } else {
                StandInServer.send(exchange, 404, "application/json", result(404, "no such path").toString());
                return;
            }
            StandInServer.send(exchange, 200, "application/json", answer.toString());
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"resultCode\":400,\"resultMessage\":\"bad JSON\"}");
        }
    }

    private static JSONObject terms(String base) throws JSONException {
        JSONArray terms = new JSONArray();
        for (String[] term : TERMS) {
            terms.put(new JSONObject()
                    .put("termsCode", term[0])
                    .put("title", term[1])
                    .put("required", Boolean.parseBoolean(term[2]))
                    .put("url", base + PREFIX + "/page/" + term[0])
                    .put("hasContent", true));
        }
        return result(0, "").put("terms", terms);
    }

    /** 30001 while the player has no agreement. */
    private static JSONObject getAgreements(String playerId) throws JSONException {
        JSONObject agreements = agreements(playerId);
        if (agreements.length() == 0) {
            return result(30001, "agreement empty");
        }
        return result(0, "").put("agreements", agreements);
    }

    private static JSONObject postAgreements(JSONObject body) throws JSONException {
        String playerId = body.optString("playerId");
        JSONObject posted = body.optJSONObject("agreements");
        if (playerId.isEmpty() || posted == null) {
            return result(400, "playerId and agreements are required");
        }
        synchronized (agreementsByPlayer) {
            JSONObject agreements = agreementsByPlayer.computeIfAbsent(playerId, key -> new JSONObject());
            for (java.util.Iterator<String> it = posted.keys(); it.hasNext(); ) {
                String code = it.next();
                agreements.put(code, posted.optBoolean(code));
            }
        }
        return result(0, "");
    }

    /** 1002 when the player already has that state. */
    private static JSONObject registerCoppa(JSONObject body) throws JSONException {
        String playerId = body.optString("playerId");
        int state = body.optInt("state", -1);
        if (playerId.isEmpty() || state < 1) {
            return result(400, "playerId and state are required");
        }
        synchronized (agreementsByPlayer) {
            Integer old = coppaStateByPlayer.put(playerId, state);
            if (old != null && old == state) {
                return result(1002, "already exists");
            }
        }
        return result(200, "registered");
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("resultCode", code).put("resultMessage", message);
    }

    /** The COPPA parent e-mail page (its links end the page: agreed, back) and the terms detail pages. */
    private static String page(String path, Map<String, String> query) {
        if (path.equals("/coppa")) {
            String playerId = query.getOrDefault("playerId", "");
            return "<html><body><h1>Parent consent</h1><p>Age " + query.getOrDefault("coppaAge", "")
                    + ". Enter your parent's e-mail address.</p>"
                    + "<form action=\"" + PREFIX + "/coppa/agreed\"><input type=\"hidden\" name=\"playerId\" value=\""
                    + playerId + "\"><input name=\"email\" type=\"email\"><button>Send</button></form>"
                    + "<a href=\"" + PREFIX + "/coppa/back\">Back</a></body></html>";
        }
        if (path.equals("/coppa/agreed")) {
            String playerId = query.getOrDefault("playerId", "");
            if (!playerId.isEmpty()) setCoppaState(playerId, COPPA_STATE_CHILD_AND_AGREED);
            return "<html><body>Sent.</body></html>";
        }
        return "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1) + "</h1><p>Terms text.</p></body></html>";
    }
}

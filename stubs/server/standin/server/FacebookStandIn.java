// Stand-in for the game server's Facebook API (which players the game knows by Facebook ID, and who invited whom),
// part of the server stand-in. It keeps its state in memory and answers as the calling session's player
// ("playerID" in each body). Endpoints, all POST with JSON bodies carrying "gameCode" and "playerID":
//   /facebook/v1/players          {"facebookIDs":[...]}  -> {"players":{facebookID: playerID}} (unknown IDs left out)
//   /facebook/v1/inviters         {}                      -> {"inviters":[{"playerID","facebookID","name"}]}
//   /facebook/v1/inviters/delete  {"playerIDs":[...]}     -> {"deleted": how many were removed}
// Constants: facebookUrl = <base>/facebook/v1.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FacebookStandIn {
    /** Players who linked Facebook earlier: Facebook ID -> {playerID, name} (the Facebook stand-in user's friends). */
    private static final Map<String, String[]> LINKED = new LinkedHashMap<>();

    static {
        LINKED.put("10000000000002", new String[] {"FB0000000000000000000002", "Mina Stand-in"});
        LINKED.put("10000000000003", new String[] {"FB0000000000000000000003", "Joon Stand-in"});
    }

    /** Inviters by invited player; a player not asked about yet was invited by every linked player. */
    private final Map<String, List<String>> inviterFacebookIDsByPlayer = new HashMap<>();

    static void constants(String base, Map<String, String> constants) {
        constants.put("facebookUrl", base + "/facebook/v1");
    }

    /** Serves /facebook/v1/ on the server stand-in's HttpServer, with a fresh state. */
    static void register(HttpServer http) {
        http.createContext("/facebook/v1/", new FacebookStandIn()::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                answer = error(405, "method not allowed");
            } else if (path.equals("/facebook/v1/players")) {
                answer = players(body);
            } else if (path.equals("/facebook/v1/inviters")) {
                answer = inviters(body);
            } else if (path.equals("/facebook/v1/inviters/delete")) {
                answer = deleteInviters(body);
            } else {
                status = 404;
                answer = error(404, "no such path");
            }
            if (status == 200) {
                answer.put("errorCode", 0).put("errorMessage", "");
            }
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            answer = error(400, e.getMessage());
        }
        StandInServer.send(exchange, status, "application/json", answer.toString());
    }

    private static JSONObject error(int errorCode, String errorMessage) {
        try {
            return new JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POST /facebook/v1/players: the player IDs of the Facebook IDs the game knows. */
    JSONObject players(JSONObject body) throws JSONException {
        requirePlayer(body);
        JSONArray facebookIDs = body.optJSONArray("facebookIDs");
        if (facebookIDs == null) {
            throw new IllegalArgumentException("facebookIDs is required");
        }
        JSONObject players = new JSONObject();
        for (int i = 0; i < facebookIDs.length(); i++) {
            String[] player = LINKED.get(facebookIDs.optString(i));
            if (player != null) {
                players.put(facebookIDs.optString(i), player[0]);
            }
        }
        return new JSONObject().put("players", players);
    }

    /** POST /facebook/v1/inviters: who invited the player. */
    JSONObject inviters(JSONObject body) throws JSONException {
        String playerID = requirePlayer(body);
        JSONArray inviters = new JSONArray();
        synchronized (inviterFacebookIDsByPlayer) {
            for (String facebookID : inviterIDs(playerID)) {
                String[] player = LINKED.get(facebookID);
                inviters.put(new JSONObject().put("playerID", player[0]).put("facebookID", facebookID)
                        .put("name", player[1]));
            }
        }
        return new JSONObject().put("inviters", inviters);
    }

    /** POST /facebook/v1/inviters/delete: removes the given inviters of the player; unknown IDs are skipped. */
    JSONObject deleteInviters(JSONObject body) throws JSONException {
        String playerID = requirePlayer(body);
        JSONArray playerIDs = body.optJSONArray("playerIDs");
        if (playerIDs == null) {
            throw new IllegalArgumentException("playerIDs is required");
        }
        int deleted = 0;
        synchronized (inviterFacebookIDsByPlayer) {
            List<String> inviters = inviterIDs(playerID);
            for (int i = 0; i < playerIDs.length(); i++) {
                for (String facebookID : new ArrayList<>(inviters)) {
                    if (LINKED.get(facebookID)[0].equals(playerIDs.optString(i)) && inviters.remove(facebookID)) {
                        deleted++;
                    }
                }
            }
        }
        return new JSONObject().put("deleted", deleted);
    }

    private List<String> inviterIDs(String playerID) {
        return inviterFacebookIDsByPlayer.computeIfAbsent(playerID, id -> new ArrayList<>(LINKED.keySet()));
    }

    private static String requirePlayer(JSONObject body) {
        String playerID = body.optString("playerID");
        if (playerID.isEmpty() || body.optString("gameCode").isEmpty()) {
            throw new IllegalArgumentException("gameCode and playerID are required");
        }
        return playerID;
    }
}

// Stand-in for the forum server's guild API (the "forumServerUrl" of the constants, /webview/forum-api, under
// /game): game players, characters, guilds, their members and articles, kept in memory per server. The cafe
// path (/cafe/officialCafeId) and the constants are WebViewService's. The caller is the NMPlayerID of the
// Cookie, which must also carry NMGameCode and NMGameToken. Answers: {"resultCode":"SUCCESS","resultMessage":""...}
// or an error name with HTTP 400 (bad request), 401 (no session), 403 (not allowed), 404 (unknown), 409 (exists).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory forum whose maps and counters are touched only inside handle's synchronized block,
 * so requests are answered one at a time. Characters belong to the player who first sent them. A
 * guild exists exactly while it has entries in guilds, members and articles, which are added and
 * removed together.
 */
public final class ForumService {
    /**
     * The context matches by prefix, and handle cuts this prefix off before splitting. For
     * example, "/webview/forum-api/game/guilds/g1" leaves "/guilds/g1", which becomes {"",
     * "guilds", "g1"}.
     */
    static final String PREFIX = "/webview/forum-api/game";

    private final Map<String, JSONObject> players = new HashMap<>();        // playerID -> player
    private final Map<String, JSONObject> characters = new HashMap<>();     // characterId -> character
    private final Map<String, String> characterOwners = new HashMap<>();    // characterId -> playerID
    private final Map<String, JSONObject> guilds = new HashMap<>();         // guildId -> guild (+ bbsId)
    private final Map<String, Set<String>> members = new HashMap<>();       // guildId -> characterIds
    private final Map<String, List<JSONObject>> articles = new HashMap<>(); // guildId -> articles
    /**
     * Article IDs are numbered across all guilds, starting at 1.
     */
    private long nextArticleId = 1;
    /**
     * Post-incremented in createGuild, so the first guild gets bbsId 100 and the second gets 101.
     */
    private long nextBbsId = 100;

    private ForumService() {}

    /** Serves PREFIX on http with a fresh, empty forum. */
    public static void register(HttpServer http) {
        // Each call builds a new instance, so every HttpServer gets its own empty forum.
        http.createContext(PREFIX, new ForumService()::handle);
    }

    /**
     * Carries the HTTP status and the resultCode name; the exception message becomes
     * resultMessage.
     */
    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            // Splits the raw path before decoding each segment, so an encoded slash inside an ID
            // stays in one segment. split drops trailing empty parts, so "/guilds/" gives {"",
            // "guilds"}.
            String[] path = exchange.getRequestURI().getRawPath().substring(PREFIX.length()).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The cookie is checked before the body is parsed and before routing. A request
            // without a session therefore gets 401, even when its body or path is bad.
            String playerID = caller(exchange.getRequestHeaders().getFirst("Cookie"));
            JSONObject body;
            try {
                body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Failure(400, "INVALID_PARAMETER", "body is not a JSON object");
            }
            // All state is read and changed only inside this block, which keeps the cross-map
            // updates of one request whole.
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, query, body, playerID);
            }
            // Success markers are added after the route's answer is built. Failures never reach
            // here and get a fresh error object instead.
            answer.put("resultCode", "SUCCESS").put("resultMessage", "");
        } catch (Failure f) {
            status = f.status;
            answer = error(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error("SERVER_ERROR", String.valueOf(e));
        }
        StandInServer.send(exchange, status, "application/json", answer.toString());
    }

    /** path[0] is "" (the part before the first slash): {"", "player"}, {"", "guilds", id, "members", cid}, ... */
    private JSONObject answer(String method, String[] path, Map<String, String> query, JSONObject body, String playerID)
            throws Failure, JSONException {
        StringBuilder route = new StringBuilder(method).append(' ');
        for (int i = 1; i < path.length; i++) {
            route.append(i == 1 ? "" : "/").append(i % 2 == 1 ? path[i] : "*");
        }
        switch (route.toString()) {
            case "GET news": return news(query.getOrDefault("type", ""), query.getOrDefault("characterId", ""));
            case "POST player":
                required(body, "nickname");
                if (players.containsKey(playerID)) throw new Failure(409, "PLAYER_ALREADY_EXISTS", "player exists");
                players.put(playerID, player(new JSONObject(), body));
                return new JSONObject();
            case "PUT player":
                required(body, "nickname");
                // Updates the stored object in place. A profileImageUrl missing from the body is
                // stored as "".
                player(player(playerID), body);
                return new JSONObject();
            // The player is returned as a copy made through its JSON text, so the answer does not
            // share the stored object.
            case "GET player": return new JSONObject().put("player", new JSONObject(player(playerID).toString()));
            case "POST characters":
                required(body, "characterId");
                if (characters.containsKey(body.optString("characterId"))) {
                    throw new Failure(409, "CHARACTER_ALREADY_EXISTS", "character exists");
                }
                characters.put(body.optString("characterId"), character(new JSONObject(), body));
                // The first sender of a characterId becomes its owner for all later owner checks.
                characterOwners.put(body.optString("characterId"), playerID);
                return new JSONObject();
            case "PUT characters/*": character(ownCharacter(path[2], playerID), body); return new JSONObject();
            case "DELETE characters/*":
                ownCharacter(path[2], playerID);
                characters.remove(path[2]);
                characterOwners.remove(path[2]);
                // Deleting a character also drops it from every guild's member set.
                for (Set<String> set : members.values()) set.remove(path[2]);
                return new JSONObject();
            case "GET characters/*": return new JSONObject().put("character", new JSONObject(character(path[2]).toString()));
            // Answers whether the guild exists instead of failing with 404.
            case "GET guilds/*": return new JSONObject().put("isGuild", guilds.containsKey(path[2]));
            case "POST guilds": return createGuild(body, playerID);
            case "PUT guilds/*": {
                JSONObject guild = guild(path[2]);
                for (String key : new String[] {"guildName", "introduction"}) {
                    // An empty or absent name or introduction leaves the old value in place.
                    if (!body.optString(key).isEmpty()) guild.put(key, body.optString(key));
                }
                // The member count changes only when the body has the key; optInt then reads it.
                if (body.has("guildMemberCount")) guild.put("guildMemberCount", body.optInt("guildMemberCount"));
                return new JSONObject();
            }
            case "DELETE guilds/*": {
                JSONObject guild = guild(path[2]);
                // The master is named by the characterId query parameter and compared with the
                // masterCharacterId stored when the guild was created.
                if (!guild.optString("masterCharacterId").equals(query.getOrDefault("characterId", ""))) {
                    throw new Failure(403, "NOT_GUILD_MASTER", "only the master closes the guild");
                }
                guilds.remove(path[2]);
                members.remove(path[2]);
                articles.remove(path[2]);
                return new JSONObject();
            }
            case "POST guilds/*/members": return join(path[2], body, playerID);
            case "DELETE guilds/*/members/*": {
                JSONObject guild = guild(path[2]);
                // members.get is non-null here, because guild() has just proved that the guild
                // exists.
                if (!members.get(path[2]).remove(path[4])) throw new Failure(404, "MEMBER_NOT_FOUND", "not a member");
                // The count comes from the query; without the parameter it becomes 0.
                guild.put("guildMemberCount", Integer.parseInt(query.getOrDefault("guildMemberCount", "0")));
                return new JSONObject();
            }
            case "POST guilds/*/articles": return write(path[2], body);
            default:
                throw new Failure(404, "NOT_FOUND", "no such path: " + method + " " + String.join("/", path));
        }
    }

    /**
     * The character must exist, and that check runs before type is validated. Type "1" always
     * counts 0. Type "2" counts articles by other characters in the guilds this character belongs
     * to. For example, a member of g1, which holds 3 articles with 1 of them its own, gets count 2
     * and isNews true.
     */
    private JSONObject news(String type, String characterId) throws Failure, JSONException {
        character(characterId);
        int count = 0;
        if (type.equals("2")) {
            for (Map.Entry<String, Set<String>> guild : members.entrySet()) {
                if (!guild.getValue().contains(characterId)) continue;
                for (JSONObject article : articles.getOrDefault(guild.getKey(), List.of())) {
                    if (!article.optString("characterId").equals(characterId)) count++;
                }
            }
        } else if (!type.equals("1")) {
            throw new Failure(400, "INVALID_PARAMETER", "type must be 1 or 2");
        }
        return new JSONObject().put("count", count).put("isNews", count > 0);
    }

    /**
     * The caller must own the master character. The master becomes the first member.
     */
    private JSONObject createGuild(JSONObject body, String playerID) throws Failure, JSONException {
        required(body, "guildId");
        required(body, "masterCharacterId");
        String guildId = body.optString("guildId");
        if (guilds.containsKey(guildId)) throw new Failure(409, "GUILD_ALREADY_EXISTS", "guild exists");
        String master = body.optString("masterCharacterId");
        ownCharacter(master, playerID);
        // The guild is stored as a copy of the whole body plus a bbsId, so any extra body fields
        // are stored with it.
        guilds.put(guildId, new JSONObject(body.toString()).put("bbsId", nextBbsId++));
        members.put(guildId, new LinkedHashSet<>(List.of(master)));
        articles.put(guildId, new ArrayList<>());
        return new JSONObject();
    }

    /** The character (made or updated from the body, owned by the caller) joins the guild. */
    private JSONObject join(String guildId, JSONObject body, String playerID) throws Failure, JSONException {
        JSONObject guild = guild(guildId);
        required(body, "characterId");
        String characterId = body.optString("characterId");
        if (characters.containsKey(characterId)) {
            character(ownCharacter(characterId, playerID), body);
        } else {
            characters.put(characterId, character(new JSONObject(), body));
            characterOwners.put(characterId, playerID);
        }
        if (!members.get(guildId).add(characterId)) throw new Failure(409, "MEMBER_ALREADY_EXISTS", "already a member");
        // An absent guildMemberCount stores 0.
        guild.put("guildMemberCount", body.optInt("guildMemberCount"));
        return new JSONObject();
    }

    private JSONObject write(String guildId, JSONObject body) throws Failure, JSONException {
        JSONObject guild = guild(guildId);
        required(body, "characterId");
        required(body, "title");
        if (!members.get(guildId).contains(body.optString("characterId"))) {
            throw new Failure(403, "NOT_GUILD_MEMBER", "the character is not a member of " + guildId);
        }
        long articleId = nextArticleId++;
        // The article is a copy of the body with its new articleId added.
        articles.get(guildId).add(new JSONObject(body.toString()).put("articleId", articleId));
        return new JSONObject().put("articleId", articleId).put("bbsId", guild.getLong("bbsId"));
    }

    /**
     * Absent fields are stored as "".
     */
    private static JSONObject player(JSONObject player, JSONObject body) throws JSONException {
        return player.put("nickname", body.optString("nickname")).put("profileImageUrl", body.optString("profileImageUrl"));
    }

    /**
     * The characterId is kept unless the body gives one. Nickname, guildId and level are always
     * overwritten, with "" or 0 when absent.
     */
    private static JSONObject character(JSONObject character, JSONObject body) throws JSONException {
        return character.put("characterId", body.optString("characterId", character.optString("characterId")))
                .put("nickname", body.optString("nickname")).put("guildId", body.optString("guildId"))
                .put("level", body.optInt("level"));
    }

    private JSONObject player(String playerID) throws Failure {
        JSONObject player = players.get(playerID);
        if (player == null) throw new Failure(404, "PLAYER_NOT_FOUND", "no game player " + playerID);
        return player;
    }

    private JSONObject character(String characterId) throws Failure {
        JSONObject character = characters.get(characterId);
        if (character == null) throw new Failure(404, "CHARACTER_NOT_FOUND", "no character " + characterId);
        return character;
    }

    /**
     * An unknown character gives 404 before ownership is checked; ownership failures give 403.
     */
    private JSONObject ownCharacter(String characterId, String playerID) throws Failure {
        JSONObject character = character(characterId);
        if (!playerID.equals(characterOwners.get(characterId))) {
            throw new Failure(403, "NOT_CHARACTER_OWNER", "character " + characterId + " is another player's");
        }
        return character;
    }

    private JSONObject guild(String guildId) throws Failure {
        JSONObject guild = guilds.get(guildId);
        if (guild == null) throw new Failure(404, "GUILD_NOT_FOUND", "no guild " + guildId);
        return guild;
    }

    private static void required(JSONObject body, String key) throws Failure {
        if (body.optString(key).isEmpty()) throw new Failure(400, "INVALID_PARAMETER", key + " is required");
    }

    /** The NMPlayerID of a forum Cookie that also names the game and a token. */
    private static String caller(String cookie) throws Failure {
        // Splits the Cookie header on ';' and trims names and values. Pairs without '=', or with
        // '=' first, are skipped, and a repeated name keeps its last value. For example,
        // "NMGameCode=g; NMPlayerID=p1; NMGameToken=t" gives "p1".
        Map<String, String> values = new HashMap<>();
        for (String pair : (cookie == null ? "" : cookie).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        String playerID = values.getOrDefault("NMPlayerID", "");
        if (values.getOrDefault("NMGameCode", "").isEmpty() || playerID.isEmpty()
                || values.getOrDefault("NMGameToken", "").isEmpty()) {
            throw new Failure(401, "NOT_AUTHENTICATED", "the forum cookie lacks game code, player or token");
        }
        return playerID;
    }

    /**
     * Builds error answers in the same resultCode/resultMessage shape that handle adds on success.
     */
    private static JSONObject error(String code, String message) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("resultCode", code).put("resultMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }
}

/*
 * Turns each public guild-forum call into one HTTP request through send: the caller builds a path,
 * an optional query map or JSON body, and a missing-parameter message from require. send checks
 * that message, the server URL and the session cookie before starting an HttpAsyncTask. It then
 * maps the answer to a Result and hands it, with the parsed JSON or {} on failure, to a Response
 * that unpacks the needed fields into the caller's listener. sendPlayer and sendCharacter share
 * the logging and checks for player and character bodies, and no state is kept between calls.
 */
package com.zalvovan;

import android.webkit.URLUtil;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guild forum calls of the forum server (the "forumServerUrl" of the constants). Every request
 * carries the session as the forum contents send it: the Cookie "NMGameCode=..; NMLanguage=..;
 * NMPlayerID=..; NMGameToken=..; callType=0; ". The server answers JSON with "resultCode"
 * ("SUCCESS" or an error name) and "resultMessage".
 *
 * Every listener may be null (the call is still made). Results: 0 success; 196610 a missing or
 * empty parameter (nothing is sent), no server URL, or no game code, language or player ID;
 * 196609 no game token; the transport code of HttpAsyncTask (65537 no answer, 65538 HTTP error with
 * the status as detail code) with the server's resultMessage; 196613 an answer that is not JSON;
 * 65538 a resultCode other than SUCCESS. On failure the values are 0, false, "" or an empty
 * parameter object, never null.
 */
public class ForumGuild {
    /**
     * Tag of the Log.d and Log.w lines written while an answer is handled.
     */
    private static final String TAG = "ForumGuild";
    /**
     * Compared ignoring case with the answer's resultCode, so "success" also counts.
     */
    private static final String SUCCESS = "SUCCESS";

    public interface IsNewsListener {
        void onReceived(Result result, int count, boolean isNews);
    }

    public interface CreateArticleListener {
        void onReceived(Result result, long articleId, long bbsId);
    }

    public interface CreateGamePlayerListener {
        void onReceived(Result result);
    }

    public interface UpdateGamePlayerListener {
        void onReceived(Result result);
    }

    public interface RequestGamePlayerListener {
        void onReceived(Result result, ForumPlayerParameter player);
    }

    public interface CreateGuildMemberListener {
        void onReceived(Result result);
    }

    public interface WithdrawUserListener {
        void onReceived(Result result);
    }

    public interface CheckGuildExistenceListener {
        void onReceived(Result result, boolean isGuild);
    }

    public interface CreateGuildListener {
        void onReceived(Result result);
    }

    public interface UpdateGuildInfoListener {
        void onReceived(Result result);
    }

    public interface CloseGuildListener {
        void onReceived(Result result);
    }

    public interface CreateGameCharacterListener {
        void onReceived(Result result);
    }

    public interface UpdateGameCharacterListener {
        void onReceived(Result result);
    }

    public interface DeleteGameCharacterListener {
        void onReceived(Result result);
    }

    public interface RequestGameCharacterListener {
        void onReceived(Result result, ForumCharacterParameter character);
    }

    public interface OfficialCafeIdListener {
        void onReceived(Result result, String cafeId);
    }

    /** The answer of one request: data is the server's JSON, {} on failure. */
    interface Response {
        void onResponse(Result result, JSONObject data);
    }

    /**
     * Only static calls are offered, so no instance is made.
     */
    private ForumGuild() {
    }

    /**
     * count is the number of new articles the character has not written in that forum.
     */
    public static void isNews(ForumCommunityType forumCommunityType, String characterId, final IsNewsListener listener) {
        final String api = "void ForumGuild.isNews()";
        Log.APICalled(api, "Parameters\nforumCommunityType : " + forumCommunityType + ", characterId : " + characterId);
        Map<String, String> params = new HashMap<>();
        // A null forum type falls back to OFFICIAL; for example GUILD sends type=2 in the query.
        params.put("type", String.valueOf((forumCommunityType == null ? ForumCommunityType.OFFICIAL : forumCommunityType).getType()));
        // A null ID is put as "" only to keep the map free of null; require below already fails
        // such a call before anything is sent.
        params.put("characterId", characterId == null ? "" : characterId);
        // No body is given, so params go as the query string of the GET.
        send(api, "GET", "/game/news", require("characterId", characterId), params, null, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    // On failure data is {}, so the listener gets count 0 and isNews false.
                    listener.onReceived(result, data.optInt("count"), data.optBoolean("isNews"));
                }
            }
        });
    }

    public static void createGuildArticle(String guildId, ForumArticleParameter article, final CreateArticleListener listener) {
        final String api = "void ForumGuild.createGuildArticle()";
        // Logged before any check, so a null article shows as "null" in the log.
        Log.APICalled(api, "Parameters\nguildId : " + guildId + ", article : " + json(article == null ? null : article.toJSONObject()));
        // Checks run in order and only the first gap is reported: guildId, then a null article,
        // then characterId and title. For example an empty guildId with a null article gives
        // "guildId is empty".
        String missing = require("guildId", guildId);
        if (missing == null) {
            missing = article == null ? "article is null"
                    : require("characterId", article.getCharacterId(), "title", article.getTitle());
        }
        // encode turns a null guildId into "", but a missing guildId has already set missing, so
        // that path is never requested.
        send(api, "POST", "/game/guilds/" + encode(guildId) + "/articles", missing, null,
                article == null ? null : article.toJSONObject(), new Response() {
                    @Override
                    public void onResponse(Result result, JSONObject data) {
                        if (listener != null) {
                            // optLong gives 0 when the key is absent, as with the {} of a failed
                            // call.
                            listener.onReceived(result, data.optLong("articleId"), data.optLong("bbsId"));
                        }
                    }
                });
    }

    public static void createGamePlayer(ForumPlayerParameter player, final CreateGamePlayerListener listener) {
        final String api = "void ForumGuild.createGamePlayer()";
        // POST to /game/player creates the forum player; updateGamePlayer sends the same body with
        // PUT to the same path.
        sendPlayer(api, "POST", player, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    listener.onReceived(result);
                }
            }
        });
    }

    public static void updateGamePlayer(ForumPlayerParameter player, final UpdateGamePlayerListener listener) {
        final String api = "void ForumGuild.updateGamePlayer()";
        sendPlayer(api, "PUT", player, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    listener.onReceived(result);
                }
            }
        });
    }

    public static void requestGamePlayer(final RequestGamePlayerListener listener) {
        final String api = "void ForumGuild.requestGamePlayer()";
        // The call takes no parameters, so nothing but the API name is logged.
        Log.APICalled(api, null);
        // With no missing message, only the server URL and cookie checks can fail this call before
        // it is sent.
        send(api, "GET", "/game/player", null, null, null, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    // optJSONObject yields null when "player" is absent or not an object, which is
                    // always the case for the {} of a failed call.
                    listener.onReceived(result, new ForumPlayerParameter(data.optJSONObject("player")));
                }
            }
        });
    }

    /**
     * The character joins the guild of its guildId; guildMemberCount is the guild's member count
     * after joining, as the game counts it.
     */
    public static void createGuildMember(ForumCharacterParameter character, int guildMemberCount, final CreateGuildMemberListener listener) {
        final String api = "void ForumGuild.createGuildMember()";
        Log.APICalled(api, "Parameters\ncharacter : " + json(character == null ? null : character.toJSONObject())
                + ", guildMemberCount : " + guildMemberCount);
        // The null check comes first so the getters are never called on a null character.
        String missing = character == null ? "character is null"
                : require("characterId", character.getCharacterId(), "guildId", character.getGuildId());
        // The body is built only for a real character; guildMemberCount is added to the
        // character's own JSON so one object carries both.
        JSONObject body = null;
        if (character != null) {
            body = character.toJSONObject();
            put(body, "guildMemberCount", guildMemberCount);
        }
        // The guild ID goes both into the path and, through the character JSON, into the body.
        send(api, "POST", "/game/guilds/" + encode(character == null ? null : character.getGuildId()) + "/members",
                missing, null, body, new Response() {
                    @Override
                    public void onResponse(Result result, JSONObject data) {
                        if (listener != null) {
                            listener.onReceived(result);
                        }
                    }
                });
    }

    public static void withdrawGuildMember(String guildId, String characterId, int guildMemberCount, final WithdrawUserListener listener) {
        final String api = "void ForumGuild.withdrawGuildMember()";
        Log.APICalled(api, "Parameters\nguildId : " + guildId + ", characterId : " + characterId
                + ", guildMemberCount : " + guildMemberCount);
        Map<String, String> params = new HashMap<>();
        // A DELETE here carries no body, so the count travels in the query; for example 5 is sent
        // as "5".
        params.put("guildMemberCount", String.valueOf(guildMemberCount));
        // Both IDs are URL-encoded into the path; require checks guildId before characterId.
        send(api, "DELETE", "/game/guilds/" + encode(guildId) + "/members/" + encode(characterId),
                require("guildId", guildId, "characterId", characterId), params, null, new Response() {
                    @Override
                    public void onResponse(Result result, JSONObject data) {
                        if (listener != null) {
                            listener.onReceived(result);
                        }
                    }
                });
    }

    /**
     * An unknown guild is a success with isGuild false.
     */
    public static void checkGuildExistence(String guildId, final CheckGuildExistenceListener listener) {
        final String api = "void ForumGuild.checkGuildExistence()";
        Log.APICalled(api, "Parameters\nguildId : " + guildId);
        // The guild ID alone names the resource; the server's isGuild tells whether it exists.
        send(api, "GET", "/game/guilds/" + encode(guildId), require("guildId", guildId), null, null, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    // An absent isGuild reads as false, so a failed call also reports no guild.
                    listener.onReceived(result, data.optBoolean("isGuild"));
                }
            }
        });
    }

    /**
     * The master character becomes the guild's first member.
     */
    public static void createGuild(ForumGuildParameter guild, final CreateGuildListener listener) {
        final String api = "void ForumGuild.createGuild()";
        Log.APICalled(api, "Parameters\nguild : " + json(guild == null ? null : guild.toJSONObject()));
        // Creating needs both the guild ID and its master character ID; updateGuild below needs
        // only the guild ID.
        String missing = guild == null ? "guild is null"
                : require("guildId", guild.getGuildId(), "masterCharacterId", guild.getMasterCharacterId());
        // toJSONObject is called again here, so the body is a separate object from the one that
        // was logged.
        send(api, "POST", "/game/guilds", missing, null, guild == null ? null : guild.toJSONObject(), new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    listener.onReceived(result);
                }
            }
        });
    }

    public static void updateGuild(ForumGuildParameter guild, final UpdateGuildInfoListener listener) {
        final String api = "void ForumGuild.updateGuild()";
        Log.APICalled(api, "Parameters\nguild : " + json(guild == null ? null : guild.toJSONObject()));
        String missing = guild == null ? "guild is null" : require("guildId", guild.getGuildId());
        // The path uses the guild ID of the parameter object, and the whole object goes as the PUT
        // body.
        send(api, "PUT", "/game/guilds/" + encode(guild == null ? null : guild.getGuildId()), missing, null,
                guild == null ? null : guild.toJSONObject(), new Response() {
                    @Override
                    public void onResponse(Result result, JSONObject data) {
                        if (listener != null) {
                            listener.onReceived(result);
                        }
                    }
                });
    }

    /**
     * characterId must be the guild's master.
     */
    public static void closeGuild(String guildId, String characterId, final CloseGuildListener listener) {
        final String api = "void ForumGuild.closeGuild()";
        Log.APICalled(api, "Parameters\nguildId : " + guildId + ", characterId : " + characterId);
        Map<String, String> params = new HashMap<>();
        // The master's character ID goes in the query because the DELETE has no body.
        params.put("characterId", characterId == null ? "" : characterId);
        send(api, "DELETE", "/game/guilds/" + encode(guildId), require("guildId", guildId, "characterId", characterId),
                params, null, new Response() {
                    @Override
                    public void onResponse(Result result, JSONObject data) {
                        if (listener != null) {
                            listener.onReceived(result);
                        }
                    }
                });
    }

    public static void createGameCharacter(ForumCharacterParameter character, final CreateGameCharacterListener listener) {
        final String api = "void ForumGuild.createGameCharacter()";
        // sendCharacter posts to the character collection; the PUT of updateGameCharacter goes to
        // the character's own path.
        sendCharacter(api, "POST", character, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    listener.onReceived(result);
                }
            }
        });
    }

    public static void updateGameCharacter(ForumCharacterParameter character, final UpdateGameCharacterListener listener) {
        final String api = "void ForumGuild.updateGameCharacter()";
        sendCharacter(api, "PUT", character, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    listener.onReceived(result);
                }
            }
        });
    }

    public static void deleteGameCharacter(String characterId, final DeleteGameCharacterListener listener) {
        final String api = "void ForumGuild.deleteGameCharacter()";
        Log.APICalled(api, "Parameters\ncharacterId : " + characterId);
        // The character is named only by the encoded ID in the path; there is no body or query.
        send(api, "DELETE", "/game/characters/" + encode(characterId), require("characterId", characterId), null, null,
                new Response() {
                    @Override
                    public void onResponse(Result result, JSONObject data) {
                        if (listener != null) {
                            listener.onReceived(result);
                        }
                    }
                });
    }

    public static void requestGameCharacter(String characterId, final RequestGameCharacterListener listener) {
        final String api = "void ForumGuild.requestGameCharacter()";
        Log.APICalled(api, "Parameters\ncharacterId : " + characterId);
        send(api, "GET", "/game/characters/" + encode(characterId), require("characterId", characterId), null, null,
                new Response() {
                    @Override
                    public void onResponse(Result result, JSONObject data) {
                        if (listener != null) {
                            // ForumCharacterParameter turns a null JSON into empty values and
                            // level 0, so a failed call still yields an object.
                            listener.onReceived(result, new ForumCharacterParameter(data.optJSONObject("character")));
                        }
                    }
                });
    }

    /**
     * The official forum's cafe id, the one the official forum view opens.
     */
    public static void officialCafeId(final OfficialCafeIdListener listener) {
        final String api = "void ForumGuild.officialCafeId()";
        Log.APICalled(api, null);
        send(api, "GET", "/cafe/officialCafeId", null, null, null, new Response() {
            @Override
            public void onResponse(Result result, JSONObject data) {
                if (listener != null) {
                    // optString gives "" when cafeId is absent, as on failure.
                    listener.onReceived(result, data.optString("cafeId"));
                }
            }
        });
    }

    private static void sendPlayer(String api, String method, ForumPlayerParameter player, Response response) {
        Log.APICalled(api, "Parameters\nplayer : " + json(player == null ? null : player.toJSONObject()));
        // A player needs only a non-empty nickname; other fields go unchecked in the body.
        String missing = player == null ? "player is null" : require("nickname", player.getNickname());
        send(api, method, "/game/player", missing, null, player == null ? null : player.toJSONObject(), response);
    }

    private static void sendCharacter(String api, String method, ForumCharacterParameter character, Response response) {
        Log.APICalled(api, "Parameters\ncharacter : " + json(character == null ? null : character.toJSONObject()));
        String missing = character == null ? "character is null" : require("characterId", character.getCharacterId());
        // The method picks the path: POST goes to /game/characters, any other method to
        // /game/characters/<encoded ID>, so an ID "a b" becomes "a+b" by URLEncoder's form
        // encoding.
        String path = method.equals("POST") ? "/game/characters"
                : "/game/characters/" + encode(character == null ? null : character.getCharacterId());
        send(api, method, path, missing, null, character == null ? null : character.toJSONObject(), response);
    }

    /**
     * The message "<name> is empty" of the first null or empty value of the name/value pairs, or
     * null when all are given.
     */
    static String require(String... namesAndValues) {
        // Values are read in name/value pairs; an odd trailing name has no value and is skipped.
        // For example ("guildId", "g1", "characterId", "") returns "characterId is empty".
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1];
            if (value == null || value.isEmpty()) {
                return namesAndValues[i] + " is empty";
            }
        }
        return null;
    }

    /**
     * One request to the forum server. missing (from require) fails the call with 196610 before
     * anything is sent. A body goes as JSON; otherwise params go as the query (GET, DELETE).
     */
    static void send(final String api, String method, String path, String missing, Map<String, String> params,
                     JSONObject body, final Response response) {
        // A missing parameter fails the call at once, calling the Response on the caller's own
        // thread with {} and sending nothing.
        if (missing != null) {
            callback(api, response, new Result(196610, missing), new JSONObject());
            return;
        }
        // The URL is read from the session on every call, so a change to the session's URLs takes
        // effect on the next request.
        String serverUrl = SessionImpl.getInstance().getUrl("forumServerUrl");
        // URLUtil.isValidUrl rejects a value with no known scheme, which is reported with the same
        // code as an empty URL.
        if (serverUrl == null || serverUrl.isEmpty() || !URLUtil.isValidUrl(serverUrl)) {
            callback(api, response, new Result(196610, "forumServerUrl is empty"), new JSONObject());
            return;
        }

        String cookie;
        // The exception type chosen by cookie decides the code: IllegalArgumentException gives
        // 196610 and IllegalStateException gives 196609, each with its message.
        try {
            cookie = cookie();
        } catch (IllegalArgumentException e) {
            callback(api, response, new Result(196610, e.getMessage()), new JSONObject());
            return;
        } catch (IllegalStateException e) {
            callback(api, response, new Result(196609, e.getMessage()), new JSONObject());
            return;
        }

        // The path is appended to the server URL as it stands.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(serverUrl + path, method);
        httpAsyncTask.addHeader("Cookie", cookie);
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                Log.d(TAG, "result : " + data);
                // A null answer is parsed as "", which throws, so answer stays null just as for
                // text that is not JSON.
                JSONObject answer = null;
                try {
                    answer = new JSONObject(data == null ? "" : data);
                } catch (JSONException e) {
                    Log.w(TAG, "answer is not JSON: " + data);
                }

                // A transport failure is handled first, whatever the body holds; the server's
                // resultCode and resultMessage are appended only when the body parsed and carries
                // a non-empty resultMessage.
                if (!result.isSuccess()) {
                    String message = result.getMessage();
                    if (answer != null && !answer.optString("resultMessage").isEmpty()) {
                        message += " | " + answer.optString("resultCode") + " " + answer.optString("resultMessage");
                    }
                    // The transport code and detail code are kept, so an HTTP error still shows
                    // its status.
                    callback(api, response, new Result(result.getCode(), result.getDetailCode(), message), new JSONObject());
                } else if (answer == null) {
                    callback(api, response, new Result(196613, "JSON parse error: " + data), new JSONObject());
                } else if (!SUCCESS.equalsIgnoreCase(answer.optString("resultCode"))) {
                    callback(api, response, new Result(65538, "resultCode != " + SUCCESS + " | "
                            + answer.optString("resultMessage")), new JSONObject());
                } else {
                    // Only here does the listener get the server's full JSON; every other outcome
                    // passes {}.
                    callback(api, response, new Result(0, "Success"), answer);
                }
            }
        };
        // A body wins over params; params are used only when non-empty, so an empty map sends a
        // plain request. The execute overload is chosen by the argument's type.
        if (body != null) {
            httpAsyncTask.execute(body, httpListener);
        } else if (params != null && !params.isEmpty()) {
            httpAsyncTask.execute(params, httpListener);
        } else {
            httpAsyncTask.execute(httpListener);
        }
    }

    /**
     * Every outcome, early or from the server, is logged here before the Response runs.
     */
    private static void callback(String api, Response response, Result result, JSONObject data) {
        Log.APICallback(api, "result : " + result + "\ndata : " + data);
        response.onResponse(result, data);
    }

    /**
     * The forum cookie, checked in order as the forum contents do: a missing game code, language or
     * player ID throws IllegalArgumentException, a missing game token IllegalStateException.
     */
    static String cookie() {
        // All four values are read before any check, and the checks then run in a fixed order, so
        // only the first missing one is reported.
        String gameCode = Configuration.getGameCode();
        // The default locale's string form, such as "en_US"; it can be empty for the root locale,
        // which the next checks catch.
        String language = Locale.getDefault().toString();
        String playerId = SessionImpl.getInstance().getPlayerID();
        String gameToken = SessionImpl.getInstance().getGameToken();

        if (gameCode == null || gameCode.isEmpty()) {
            throw new IllegalArgumentException("NMGameCode is null");
        }
        if (language.isEmpty()) {
            throw new IllegalArgumentException("NMLanguage is null");
        }
        if (playerId == null || playerId.isEmpty()) {
            throw new IllegalArgumentException("NMPlayerID is null");
        }
        if (gameToken == null || gameToken.isEmpty()) {
            throw new IllegalStateException("Not Authenticated: NMGameToken is null");
        }
        // For example game code "G", language "en_US", player "p1" and token "t" give
        // "NMGameCode=G; NMLanguage=en_US; NMPlayerID=p1; NMGameToken=t; callType=0; ".
        return "NMGameCode=" + gameCode + "; NMLanguage=" + language + "; NMPlayerID=" + playerId
                + "; NMGameToken=" + gameToken + "; callType=0; ";
    }

    /**
     * A null value encodes as "", and the charset failure branch also returns "", so the result is
     * never null.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Wraps the checked JSONException so createGuildMember can add the count inline; a failure is
     * only printed.
     */
    private static void put(JSONObject jsonObject, String key, int value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives "null" for a missing object so log lines can show it without a null check.
     */
    private static String json(JSONObject jsonObject) {
        return jsonObject == null ? "null" : jsonObject.toString();
    }
}

/*
 * Routes the game's Facebook features through two paths: the Facebook SDK for login, profile,
 * friends, game requests and posts, and the game server for matching Facebook IDs to player IDs
 * and for inviter lists. Every request that needs Facebook first goes through logIn, which reuses
 * the current token, refreshes an expired one, or starts a login. The game-server requests go
 * through callServer, which adds the player's identity to the JSON body. Logins that start while
 * another is under way share it: startLogIn queues their callbacks in loginSteps, and endLogIn
 * hands all of them the same outcome. requestFriends uses both paths, reading the Graph friend
 * list and then asking the server for each friend's player ID.
 */
package com.zalvovan.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.zalvovan.Configuration;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Facebook kit behind com.zalvovan.Facebook. Facebook's side (login, profile, friends, game requests, posts)
 * goes through the Facebook SDK; the game's side (Facebook IDs to player IDs, inviters) goes to the game server at
 * the session URL "facebookUrl", as the session's player. Listeners are never null here and are called on the main
 * thread.
 */
public class FacebookImpl {
    private static final String TAG = FacebookImpl.class.getSimpleName();

    /**
     * Only failures from the Facebook SDK or the Graph API (RESPONSE_ERROR) carry this domain;
     * every other Result here is built without one.
     */
    public static final String DOMAIN = "FACEBOOK_DOMAIN";

    /** With DOMAIN: the Facebook SDK or the Graph API failed; the detail code is the Graph error code (-1 if none). */
    private static final int RESPONSE_ERROR = 65537;
    /** The game server answered an error; the detail code is its errorCode. */
    private static final int SERVER_ERROR = 65538;
    /**
     * Returned when the user closes the login dialog or the game request dialog without finishing.
     */
    private static final int USER_CANCELED = 131073;
    /**
     * Covers bad arguments and also missing preconditions: no Activity, no signed-in player, or no
     * facebookUrl in the session.
     */
    private static final int INVALID_PARAM = 196610;
    /**
     * Built by jsonError whenever writing a request body or reading an answer throws
     * JSONException.
     */
    private static final int JSON_PARSING_FAIL = 196613;

    /** Session URL of the game server's Facebook API. */
    private static final String URL_KEY = "facebookUrl";

    /**
     * A current token is reused only if it holds every one of these; otherwise a login asks for
     * the whole list.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends");
    /**
     * Because this list contains publish_actions, startLogIn uses the publish-permission login
     * flow for it.
     */
    private static final List<String> PUBLISH_PERMISSIONS = Collections.singletonList("publish_actions");

    private static final FacebookImpl instance = new FacebookImpl();

    /** Answered once Facebook login ends: a success Result with the token, or a failure with null. */
    private interface LoginStep {
        void run(Result result, AccessToken token);
    }

    /** Answered once the game server answers: a success Result with its JSON, or a failure with null. */
    private interface ServerStep {
        void run(Result result, JSONObject json);
    }

    /**
     * Both the login callback and the game request dialog callback are registered on this one
     * manager.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /** Steps waiting for the login under way; its answer serves all of them. */
    private final List<LoginStep> loginSteps = new ArrayList<>();

    /**
     * Queued logins are only shared because every caller reaches loginSteps through this single
     * instance.
     */
    public static FacebookImpl getInstance() {
        return instance;
    }

    /**
     * Uses read permissions. The profile pairs the session's player ID with the Graph "me" id and
     * name; if either field is missing, the caller gets JSON_PARSING_FAIL and no profile.
     */
    public void requestMyProfile(final Facebook.RequestMyProfileListener listener) {
        logIn(READ_PERMISSIONS, (result, token) -> {
            if (!result.isSuccess()) {
                listener.onReceived(result, null);
                return;
            }
            GraphRequest.newMeRequest(token, (object, response) -> {
                if (response.getError() != null) {
                    listener.onReceived(graphError("me", response.getError()), null);
                    return;
                }
                try {
                    listener.onReceived(success(), new Facebook.FacebookProfile(SessionImpl.getInstance().getPlayerID(),
                            object.getString("id"), object.getString("name")));
                } catch (JSONException e) {
                    listener.onReceived(jsonError("me", e), null);
                }
            }).executeAsync();
        });
    }

    /** Friends who use the app, each with its player ID in this game ("" when it has none). */
    public void requestFriends(final Facebook.RequestFriendsListener listener) {
        logIn(READ_PERMISSIONS, (result, token) -> {
            if (!result.isSuccess()) {
                listener.onReceived(result, null);
                return;
            }
            GraphRequest.newMyFriendsRequest(token, (objects, response) -> {
                if (response.getError() != null) {
                    listener.onReceived(graphError("me/friends", response.getError()), null);
                    return;
                }
                // A LinkedHashMap keeps Graph's friend order in the result. A repeated id keeps
                // its first position but takes the last name seen.
                final Map<String, String> names = new LinkedHashMap<>();
                try {
                    for (int i = 0; i < objects.length(); i++) {
                        JSONObject friend = objects.getJSONObject(i);
                        names.put(friend.getString("id"), friend.getString("name"));
                    }
                } catch (JSONException e) {
                    listener.onReceived(jsonError("me/friends", e), null);
                    return;
                }
                // When no friend uses the app, no /players call is made, and the caller gets an
                // empty list as a success.
                if (names.isEmpty()) {
                    listener.onReceived(success(), new ArrayList<>());
                    return;
                }
                // If the server lookup fails, the whole request fails with the server's Result.
                // There is no partial list of friends without player IDs.
                requestPlayerIDs(new ArrayList<>(names.keySet()), (playersResult, players) -> {
                    if (!playersResult.isSuccess()) {
                        listener.onReceived(playersResult, null);
                        return;
                    }
                    List<Facebook.FacebookProfile> profiles = new ArrayList<>();
                    for (Map.Entry<String, String> friend : names.entrySet()) {
                        // A friend the server did not map gets "" as its player ID. For example,
                        // friends A and B with only A in the server's answer become (pA, A) and
                        // ("", B).
                        String playerID = players.get(friend.getKey());
                        profiles.add(new Facebook.FacebookProfile(playerID != null ? playerID : "", friend.getKey(),
                                friend.getValue()));
                    }
                    listener.onReceived(success(), profiles);
                });
            }).executeAsync();
        });
    }

    public void inviteFriends(final String message, final String title, final Facebook.InviteFriendsListener listener) {
        logIn(READ_PERMISSIONS, (result, token) -> {
            if (!result.isSuccess()) {
                listener.onInvite(result, null);
                return;
            }
            GameRequestDialog dialog = new GameRequestDialog(ActivityManager.getInstance().getActivity());
            dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result requestResult) {
                    Log.d(TAG, "game request " + requestResult.getRequestId());
                    // The listener gets the recipient IDs that Facebook reports for the request it
                    // sent.
                    listener.onInvite(success(), requestResult.getRequestRecipients());
                }

                @Override
                public void onCancel() {
                    listener.onInvite(canceled(), null);
                }

                @Override
                public void onError(FacebookException error) {
                    FacebookLogger.e("game request : " + error.getMessage(), FacebookLogger.ERROR_GRAPH_RESPONSE, null);
                    // FacebookException carries no Graph error code, so the detail code is -1.
                    // String.valueOf turns a null message into the text "null".
                    listener.onInvite(new Result(DOMAIN, RESPONSE_ERROR, -1, String.valueOf(error.getMessage())), null);
                }
            });
            dialog.show(new GameRequestContent.Builder().setMessage(message).setTitle(title).build());
        });
    }

    /** The players who invited the session's player, as the game server keeps them. */
    public void requestInviters(final Facebook.RequestInvitersListener listener) {
        // The body starts empty; callServer adds gameCode and playerID to it before sending.
        callServer("/inviters", new JSONObject(), (result, json) -> {
            if (!result.isSuccess()) {
                listener.onReceived(result, null);
                return;
            }
            List<Facebook.FacebookProfile> profiles = new ArrayList<>();
            try {
                // Expects an "inviters" array of objects with playerID, facebookID and name. One
                // missing field fails the whole answer, so no partial list is returned.
                JSONArray inviters = json.getJSONArray("inviters");
                for (int i = 0; i < inviters.length(); i++) {
                    JSONObject inviter = inviters.getJSONObject(i);
                    profiles.add(new Facebook.FacebookProfile(inviter.getString("playerID"),
                            inviter.getString("facebookID"), inviter.getString("name")));
                }
            } catch (JSONException e) {
                listener.onReceived(jsonError("/inviters", e), null);
                return;
            }
            listener.onReceived(success(), profiles);
        });
    }

    public void deleteInviters(List<String> playerIdList, final Facebook.DeleteInvitersListener listener) {
        // The list is checked before any network call, so bad input never reaches the server.
        if (playerIdList == null || playerIdList.isEmpty()) {
            listener.onDelete(new Result(INVALID_PARAM, "playerIdList is null or empty."));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // The server reads the IDs to delete from the "playerIDs" array.
            body.put("playerIDs", new JSONArray(playerIdList));
        } catch (JSONException e) {
            listener.onDelete(jsonError("/inviters/delete", e));
            return;
        }
        // Only the Result reaches the listener; any JSON the server sends back on success is
        // dropped.
        callServer("/inviters/delete", body, (result, json) -> listener.onDelete(result));
    }

    public void postPhoto(final String message, final Bitmap bitmap, final Facebook.PostPhotoListener listener) {
        // A null bitmap fails before logIn, so no login prompt appears for a request that could
        // not be sent.
        if (bitmap == null) {
            listener.onPost(new Result(INVALID_PARAM, "bitmap is null."));
            return;
        }
        logIn(PUBLISH_PERMISSIONS, (result, token) -> {
            if (!result.isSuccess()) {
                listener.onPost(result);
                return;
            }
            // Uploads with no extra parameters. The message becomes the photo caption, and
            // postResult turns the Graph response into a Result.
            GraphRequest.newUploadPhotoRequest(token, "me/photos", bitmap, message, null,
                    response -> listener.onPost(postResult("me/photos", response))).executeAsync();
        });
    }

    /**
     * Posts to the feed: the non-empty texts (message may be null) and then extra's entries as post fields.
     */
    public void postStatusUpdate(String message, String name, String picture, String link, String caption,
                                 String description, Map<String, Object> extra,
                                 final Facebook.PostStatusUpdateListener listener) {
        // The post is built before logging in, so a JSON error answers the caller without showing
        // any login dialog.
        final JSONObject post = new JSONObject();
        try {
            String[] keys = {"message", "name", "picture", "link", "caption", "description"};
            String[] values = {message, name, picture, link, caption, description};
            for (int i = 0; i < keys.length; i++) {
                // Null and empty texts are skipped. For example, message "Hi" with name "" gives
                // {"message":"Hi"}.
                if (!TextUtils.isEmpty(values[i])) {
                    post.put(keys[i], values[i]);
                }
            }
            if (extra != null) {
                for (Map.Entry<String, Object> entry : extra.entrySet()) {
                    // extra is applied after the texts, so an extra "link" entry replaces the link
                    // argument. A null value, or a value that wrap cannot convert, makes put drop
                    // that key, even if a text above had set it.
                    post.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                }
            }
        } catch (JSONException e) {
            listener.onPost(jsonError("me/feed", e));
            return;
        }
        logIn(PUBLISH_PERMISSIONS, (result, token) -> {
            if (!result.isSuccess()) {
                listener.onPost(result);
                return;
            }
            GraphRequest.newPostRequest(token, "me/feed", post,
                    response -> listener.onPost(postResult("me/feed", response))).executeAsync();
        });
    }

    /** Logs in again asking for the permissions; false (nothing asked) when the list is null or empty. */
    public boolean addPermissions(List<String> permissions) {
        // No login is started for a null or empty list; the false return is the caller's only
        // signal.
        if (permissions == null || permissions.isEmpty()) {
            return false;
        }
        // The login outcome is only logged. The true return means a login was asked for, not that
        // the permissions were granted.
        logIn(permissions, (result, token) -> Log.d(TAG, "addPermissions " + result
                + (token != null ? ", permissions : " + token.getPermissions() : "")));
        return true;
    }

    /** Never answers a null map: failures come with an empty one. */
    public void requestProfiles(List<String> facebookIdList, final Facebook.RequestProfilesListener listener) {
        if (facebookIdList == null || facebookIdList.isEmpty()) {
            // The map is empty rather than null, as the method's contract above promises.
            listener.onReceived(new Result(INVALID_PARAM, "facebookIdList is null or empty."), new HashMap<>());
            return;
        }
        // requestPlayerIDs answers null on failure, and that null is replaced by an empty map
        // here.
        requestPlayerIDs(facebookIdList, (result, players) ->
                listener.onReceived(result, players != null ? players : new HashMap<>()));
    }

    /** The game server maps the Facebook IDs to player IDs (a failure answers null). */
    private void requestPlayerIDs(List<String> facebookIdList, final Facebook.RequestProfilesListener listener) {
        JSONObject body = new JSONObject();
        try {
            // The server reads the IDs to look up from the "facebookIDs" array.
            body.put("facebookIDs", new JSONArray(facebookIdList));
        } catch (JSONException e) {
            listener.onReceived(jsonError("/players", e), null);
            return;
        }
        callServer("/players", body, (result, json) -> {
            if (!result.isSuccess()) {
                listener.onReceived(result, null);
                return;
            }
            Map<String, String> players = new HashMap<>();
            try {
                // Expects a "players" object mapping each Facebook ID to a player ID. IDs the
                // server leaves out are simply absent from the map.
                JSONObject map = json.getJSONObject("players");
                for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                    String facebookID = keys.next();
                    // getString coerces non-string values, so a numeric player ID arrives as its
                    // decimal text.
                    players.put(facebookID, map.getString(facebookID));
                }
            } catch (JSONException e) {
                listener.onReceived(jsonError("/players", e), null);
                return;
            }
            listener.onReceived(success(), players);
        });
    }

    // ---- Facebook login ----

    /**
     * Goes on with the current token when it is valid and holds the permissions; refreshes an expired one first,
     * and logs in (asking for the permissions) otherwise.
     */
    private void logIn(final Collection<String> permissions, final LoginStep step) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && token.isExpired()) {
            // The expired token is refreshed before anything else. The permissions are checked on
            // the refreshed token, and a full login follows only if some are still missing.
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    if (accessToken.getPermissions().containsAll(permissions)) {
                        step.run(success(), accessToken);
                    } else {
                        startLogIn(permissions, step);
                    }
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    FacebookLogger.w("token refresh : " + exception.getMessage(), FacebookLogger.WARNING_TOKEN_REFRESH, null);
                    // A failed refresh is logged as a warning and falls back to an interactive
                    // login instead of failing the request.
                    startLogIn(permissions, step);
                }
            });
            return;
        }
        // A valid token that already holds the permissions runs the step at once on the calling
        // thread, with no dialog.
        if (token != null && token.getPermissions().containsAll(permissions)) {
            step.run(success(), token);
            return;
        }
        startLogIn(permissions, step);
    }

    private void startLogIn(Collection<String> permissions, LoginStep step) {
        Activity activity = ActivityManager.getInstance().getActivity();
        // Without an Activity no login can be shown. The step fails at once and is never queued.
        if (activity == null) {
            step.run(new Result(INVALID_PARAM, "Activity is null. try again after createSession."), null);
            return;
        }
        // Only the first step queued starts a login; later steps just wait for its answer. For
        // example, requestMyProfile and requestFriends called back to back share one dialog, and
        // both get the same Result and token.
        synchronized (loginSteps) {
            loginSteps.add(step);
            if (loginSteps.size() > 1) {
                return;
            }
        }
        LoginManager manager = LoginManager.getInstance();
        // The callback is registered before the login starts, so its answer always reaches
        // endLogIn and drains the queue.
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Declining some permissions still counts as a successful login; the declined ones
                // are only logged.
                if (!loginResult.getRecentlyDeniedPermissions().isEmpty()) {
                    Log.w(TAG, "declined permissions : " + loginResult.getRecentlyDeniedPermissions());
                }
                endLogIn(success(), loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                endLogIn(canceled(), null);
            }

            @Override
            public void onError(FacebookException error) {
                FacebookLogger.e("login : " + error.getMessage(), FacebookLogger.ERROR_LOGIN, null);
                endLogIn(new Result(DOMAIN, RESPONSE_ERROR, -1, String.valueOf(error.getMessage())), null);
            }
        });
        // Any list with publish_actions uses the publish flow; every other list uses the read
        // flow.
        if (permissions.contains("publish_actions")) {
            manager.logInWithPublishPermissions(activity, permissions);
        } else {
            manager.logInWithReadPermissions(activity, permissions);
        }
    }

    private void endLogIn(Result result, AccessToken token) {
        List<LoginStep> steps;
        synchronized (loginSteps) {
            // The queue is copied and cleared under the lock, and the steps run outside it. A step
            // that needs another login therefore starts a fresh one instead of joining the
            // finished one.
            steps = new ArrayList<>(loginSteps);
            loginSteps.clear();
        }
        for (LoginStep step : steps) {
            step.run(result, token);
        }
    }

    // ---- game server ----

    /**
     * POSTs body (plus gameCode and the session's playerID) to the game server's Facebook API. A transport failure
     * keeps HttpAsyncTask's Result; an errorCode in the answer gives SERVER_ERROR with that code as detail code.
     */
    private void callServer(final String path, JSONObject body, final ServerStep step) {
        SessionImpl session = SessionImpl.getInstance();
        String playerID = session.getPlayerID();
        // Server calls need a signed-in player; without a player ID nothing is sent.
        if (TextUtils.isEmpty(playerID)) {
            step.run(new Result(INVALID_PARAM, "Not signed in."), null);
            return;
        }
        String url = session.getUrl(URL_KEY);
        if (TextUtils.isEmpty(url)) {
            step.run(new Result(INVALID_PARAM, URL_KEY + " is missing."), null);
            return;
        }
        try {
            // These fields overwrite any keys of the same name already in the caller's body.
            body.put("gameCode", Configuration.getGameCode());
            body.put("playerID", playerID);
        } catch (JSONException e) {
            step.run(jsonError(path, e), null);
            return;
        }
        // The path is appended directly to the session URL, so "/players" is posted to the
        // facebookUrl value followed by "/players".
        HttpAsyncTask task = new HttpAsyncTask(url + path, "POST");
        task.addHeader("GameToken", session.getGameToken());
        task.execute(body, (result, text) -> {
            // A null text means the transport produced no body, so HttpAsyncTask's Result is
            // passed on unchanged.
            if (text == null) {
                step.run(result, null);
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
                // getInt throws when errorCode is missing, so a body without one is treated as a
                // parse failure, not as a success.
                int errorCode = json.getInt("errorCode");
                if (errorCode != 0) {
                    // The server's code becomes the detail code. optString gives "" when
                    // errorMessage is absent.
                    step.run(new Result(SERVER_ERROR, errorCode, json.optString("errorMessage")), null);
                    return;
                }
            } catch (JSONException e) {
                // An unreadable body after a failed transport keeps the transport Result. Only an
                // unreadable body after a successful transport becomes JSON_PARSING_FAIL.
                step.run(result.isSuccess() ? jsonError(path, e) : result, null);
                return;
            }
            // The transport Result is passed through as it is, so the step still checks isSuccess
            // even when errorCode was 0.
            step.run(result, json);
        });
    }

    // ---- results ----

    private static Result success() {
        // Code 0 is the success code that every caller here checks through isSuccess.
        return new Result(0, "Success");
    }

    private static Result canceled() {
        return new Result(USER_CANCELED, "User canceled.");
    }

    private static Result graphError(String graphPath, FacebookRequestError error) {
        // The Graph path and error code go into the log's extra map, and the error code also
        // becomes the Result's detail code.
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("graphPath", graphPath);
        extra.put("graphErrorCode", error.getErrorCode());
        FacebookLogger.e(graphPath + " : " + error.getErrorMessage(), FacebookLogger.ERROR_GRAPH_RESPONSE, extra);
        return new Result(DOMAIN, RESPONSE_ERROR, error.getErrorCode(), String.valueOf(error.getErrorMessage()));
    }

    private static Result postResult(String graphPath, GraphResponse response) {
        // A post with a Graph error becomes a graphError Result; otherwise the returned JSON, such
        // as the new post's id, is only logged.
        if (response.getError() != null) {
            return graphError(graphPath, response.getError());
        }
        Log.d(TAG, graphPath + " posted " + response.getJSONObject());
        return success();
    }

    private static Result jsonError(String what, JSONException e) {
        // JSON failures are logged as warnings, with a label naming the Graph path or server path
        // involved.
        FacebookLogger.w(what + " : " + e.getMessage(), FacebookLogger.WARNING_JSON_PARSING, null);
        return new Result(JSON_PARSING_FAIL, String.valueOf(e.getMessage()));
    }
}

// Stand-in for the Facebook SDK (a sign-in service): com.facebook.GraphRequest, a Graph API request. Nothing is
// fetched: the stand-in answers from its own small state (the stand-in user, its friends who play the game, and the
// posts and photos it has published) on the main thread, as executeAsync's callbacks arrive there.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** Names by Facebook ID: the stand-in user (the one LoginManager signs in) and its friends who use the app. */
    private static final Map<String, String> PEOPLE = new LinkedHashMap<>();
    private static final List<String> FRIENDS = List.of("10000000000002", "10000000000003");

    static {
        PEOPLE.put("10000000000001", "Stand-in User");
        PEOPLE.put("10000000000002", "Mina Stand-in");
        PEOPLE.put("10000000000003", "Joon Stand-in");
    }

    /** What the stand-in user has published (feed posts and photos), oldest first. */
    private static final List<JSONObject> published = new ArrayList<>();

    private final AccessToken accessToken;
    private final String method;
    private final String graphPath;
    private final JSONObject params;
    private final Bitmap image;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String method, String graphPath, JSONObject params, Bitmap image,
                         Callback callback) {
        this.accessToken = accessToken;
        this.method = method;
        this.graphPath = graphPath;
        this.params = params;
        this.image = image;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "GET", "me", new JSONObject(), null,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "GET", "me/friends", new JSONObject(), null, response -> {
            JSONObject body = response.getJSONObject();
            callback.onCompleted(body == null ? null : body.optJSONArray("data"), response);
        });
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject,
                                              Callback callback) {
        return new GraphRequest(accessToken, "POST", graphPath, graphObject != null ? graphObject : new JSONObject(),
                null, callback);
    }

    public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, Bitmap image,
                                                     String caption, Bundle params, Callback callback) {
        JSONObject object = new JSONObject();
        try {
            if (caption != null && !caption.isEmpty()) {
                object.put("caption", caption);
            }
            if (params != null) {
                for (String key : params.keySet()) {
                    object.put(key, String.valueOf(params.get(key)));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return new GraphRequest(accessToken, "POST", graphPath, object, image, callback);
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns a GraphRequestAsyncTask. The answer is
     * also built on the main thread rather than on a background thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response;
            try {
                response = answer();
            } catch (JSONException e) {
                response = error(1, "GraphMethodException", e.getMessage());
            }
            callback.onCompleted(response);
        });
    }

    private GraphResponse answer() throws JSONException {
        // Token validity is checked here in the stub, while the SDK leaves that to the Graph API
        // server.
        if (accessToken == null || accessToken.isExpired()) {
            return error(190, "OAuthException", "Error validating access token: the session is invalid or has expired.");
        }
        String userId = accessToken.getUserId();
        String route = method + " " + graphPath;
        if (route.equals("GET me")) {
            return new GraphResponse(new JSONObject().put("id", userId).put("name", PEOPLE.get(userId)), null);
        }
        if (route.equals("GET me/friends")) {
            // Permissions are checked against the token's own set, and only these four routes
            // answer; any other path gives error 2500.
            if (!accessToken.getPermissions().contains("user_friends")) {
                return error(200, "OAuthException", "(#200) Requires user_friends permission");
            }
            JSONArray data = new JSONArray();
            for (String id : FRIENDS) {
                data.put(new JSONObject().put("id", id).put("name", PEOPLE.get(id)));
            }
            return new GraphResponse(new JSONObject().put("data", data), null);
        }
        if (route.equals("POST me/feed") || route.equals("POST me/photos")) {
            if (!accessToken.getPermissions().contains("publish_actions")) {
                return error(200, "OAuthException", "(#200) Requires publish_actions permission");
            }
            boolean photo = graphPath.equals("me/photos");
            if (photo && image == null) {
                return error(324, "OAuthException", "(#324) Requires upload file");
            }
            if (!photo && !hasContent()) {
                return error(100, "OAuthException", "(#100) Missing message or attachment");
            }
            JSONObject post = new JSONObject(params.toString());
            JSONObject answer;
            synchronized (published) {
                // IDs are made up from a shared counter: the first item published by user
                // 10000000000001 gets 10000000000001_1, and the next gets _2, whether it is a post
                // or a photo.
                String postId = userId + "_" + (published.size() + 1);
                post.put("id", postId);
                if (photo) {
                    post.put("width", image.getWidth()).put("height", image.getHeight());
                }
                published.add(post);
                // For a photo, id is the count of published items as text and post_id is the
                // made-up post ID.
                answer = photo ? new JSONObject().put("id", String.valueOf(published.size())).put("post_id", postId)
                        : new JSONObject().put("id", postId);
            }
            return new GraphResponse(answer, null);
        }
        return error(2500, "OAuthException", "Unknown path components: /" + graphPath);
    }

    /** A feed post needs a message or a link. */
    private boolean hasContent() {
        return !params.optString("message").isEmpty() || !params.optString("link").isEmpty();
    }

    private static GraphResponse error(int code, String type, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, type, message));
    }
}

/*
 * Unity-facing static entry points that turn primitive and JSON-string arguments into calls on the
 * Facebook module, then turn each asynchronous result into maps, lists or JSON objects inside an
 * NMGMessage. A handler number of zero means no reply: the module is called with a null listener
 * and nothing is sent. Any other number is captured by an anonymous listener, so the reply carries
 * the same number the caller passed. JSON arguments that are empty or fail to parse become null
 * rather than stopping the call, so the module is still invoked with whatever was parsed. The last
 * three methods call FacebookSdk directly and return nothing to Unity.
 */
package com.zalvovan.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge called from Unity. Each method forwards to the Zalvovan Facebook module and, when
 * given a handler number, sends the result back through NMGUnityPlayer as an NMGMessage tagged
 * with that number.
 */
public class NMGFacebookUnity {
    public static final String VERSION = "4.6.0.1.1";

    /**
     * Log prefix taken from the class's simple name, so every log line here starts with
     * "NMGFacebookUnity".
     */
    private static final String TAG = NMGFacebookUnity.class.getSimpleName();

    /**
     * Fetches the current user's profile; the reply holds key facebookProfile with playerId,
     * facebookId and name, or null when the module supplies no profile.
     */
    public static void nmg_facebook_requestMyProfile(final int handlerNum) {
        Log.i(TAG, "nmg_facebook_requestMyProfile");

        // With handler 0 no listener is registered, so no message is ever sent for this request.
        if (handlerNum == 0) {
            Facebook.requestMyProfile(null);
            return;
        }

        Facebook.requestMyProfile(new Facebook.RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, Facebook.FacebookProfile facebookProfile) {
                // The message is built from handlerNum and result before any payload is added, so
                // the Result reaches Unity even when the profile is missing.
                NMGMessage message = new NMGMessage(handlerNum, result);

                // Left null when no profile arrives, so the facebookProfile key is still put, but
                // with a null value instead of an empty map.
                Map<String, Object> facebookProfileMap = null;
                if (facebookProfile != null) {
                    facebookProfileMap = new HashMap<>();
                    facebookProfileMap.put("playerId", facebookProfile.getPlayerID());
                    facebookProfileMap.put("facebookId", facebookProfile.getFacebookID());
                    facebookProfileMap.put("name", facebookProfile.getName());
                }
                message.put("facebookProfile", facebookProfileMap);

                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Same reply shape as requestMyProfile but for a list: each friend becomes the same three-key
     * map, in the order the module's list gives them.
     */
    public static void nmg_facebook_requestFriends(final int handlerNum) {
        Log.i(TAG, "nmg_facebook_requestFriends");

        if (handlerNum == 0) {
            Facebook.requestFriends(null);
            return;
        }

        Facebook.requestFriends(new Facebook.RequestFriendsListener() {
            @Override
            public void onReceived(Result result, List<Facebook.FacebookProfile> facebookProfileList) {
                NMGMessage message = new NMGMessage(handlerNum, result);

                // A null list from the module stays null, while an empty list becomes an empty
                // ArrayList, so Unity can tell no data from no friends.
                List<Map<String, Object>> facebookProfileListForUnity = null;
                if (facebookProfileList != null) {
                    facebookProfileListForUnity = new ArrayList<>();
                    for (Facebook.FacebookProfile facebookProfile : facebookProfileList) {
                        Map<String, Object> facebookProfileMap = new HashMap<>();
                        facebookProfileMap.put("playerId", facebookProfile.getPlayerID());
                        facebookProfileMap.put("facebookId", facebookProfile.getFacebookID());
                        facebookProfileMap.put("name", facebookProfile.getName());
                        facebookProfileListForUnity.add(facebookProfileMap);
                    }
                }
                message.put("facebookProfileList", facebookProfileListForUnity);

                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Message and title are passed through unchanged; the reply carries the module's id list under
     * facebookIdList exactly as given, null included.
     */
    public static void nmg_facebook_inviteFriends(String message, String title, final int handlerNum) {
        Log.i(TAG, "nmg_facebook_inviteFriends (message: " + message + ", title: " + title + ")");

        if (handlerNum == 0) {
            Facebook.inviteFriends(message, title, null);
            return;
        }

        Facebook.inviteFriends(message, title, new Facebook.InviteFriendsListener() {
            @Override
            public void onInvite(Result result, List<String> list) {
                // This local message shadows the invite-text parameter of the same name, so inside
                // onInvite the name refers only to the reply.
                NMGMessage message = new NMGMessage(handlerNum, result);
                message.put("facebookIdList", list);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Reply shape matches requestFriends, using the same facebookProfileList key and the same
     * per-profile map.
     */
    public static void nmg_facebook_requestInviters(final int handlerNum) {
        Log.i(TAG, "nmg_facebook_requestInviters");

        if (handlerNum == 0) {
            Facebook.requestInviters(null);
            return;
        }

        Facebook.requestInviters(new Facebook.RequestInvitersListener() {
            @Override
            public void onReceived(Result result, List<Facebook.FacebookProfile> facebookProfileList) {
                NMGMessage message = new NMGMessage(handlerNum, result);

                List<Map<String, Object>> facebookProfileListForUnity = null;
                if (facebookProfileList != null) {
                    facebookProfileListForUnity = new ArrayList<>();
                    for (Facebook.FacebookProfile facebookProfile : facebookProfileList) {
                        Map<String, Object> facebookProfileMap = new HashMap<>();
                        facebookProfileMap.put("playerId", facebookProfile.getPlayerID());
                        facebookProfileMap.put("facebookId", facebookProfile.getFacebookID());
                        facebookProfileMap.put("name", facebookProfile.getName());
                        facebookProfileListForUnity.add(facebookProfileMap);
                    }
                }
                message.put("facebookProfileList", facebookProfileListForUnity);

                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * The id list is parsed before the handler check, so both the reply and no-reply paths pass
     * the same value to the module.
     */
    public static void nmg_facebook_deleteInviters(String playerIdListJson, final int handlerNum) {
        Log.i(TAG, "nmg_facebook_deleteInviters (playerIdJson: " + playerIdListJson + ")");

        List<String> playerIdList = null;
        // Null or "" skips parsing and leaves the list null; text that is not a JSON array, such
        // as "abc", throws JSONException, which is only printed, so the list also stays null.
        if (!TextUtils.isEmpty(playerIdListJson)) {
            try {
                JSONArray jsonArray = new JSONArray(playerIdListJson);
                playerIdList = Utils.toList(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (handlerNum == 0) {
            Facebook.deleteInviters(playerIdList, null);
            return;
        }

        Facebook.deleteInviters(playerIdList, new Facebook.DeleteInvitersListener() {
            @Override
            public void onDelete(Result result) {
                // No payload is added: the reply carries only the handler number and the Result.
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    /**
     * If the file cannot be opened or decoded, the exception is only printed and bitmap stays
     * null, so postPhoto still runs and receives null.
     */
    public static void nmg_facebook_postPhoto(String userMessage, String imagePath, final int handlerNum) {
        Log.i(TAG, "nmg_facebook_postPhoto (message: " + userMessage + ", imagePath: " + imagePath + ")");

        // The two streams are closed in reverse order when the try block ends.
        // BitmapFactory.decodeStream returns null without throwing when the bytes are not an
        // image, and a null imagePath makes FileInputStream throw, which this catch also absorbs.
        Bitmap bitmap = null;
        try (InputStream inputStream = new FileInputStream(imagePath);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The file is read and decoded before this check, so it is loaded even when no reply is
        // wanted.
        if (handlerNum == 0) {
            Facebook.postPhoto(userMessage, bitmap, null);
            return;
        }

        Facebook.postPhoto(userMessage, bitmap, new Facebook.PostPhotoListener() {
            @Override
            public void onPost(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    /**
     * All six strings are forwarded unchanged; unlike postPhoto, imagePath is passed on as a
     * string and not decoded here.
     */
    public static void nmg_facebook_postStatusUpdateWithMessage(String message, String name, String imagePath, String link, String caption, String description, final int handlerNum) {
        Log.i(TAG, "nmg_facebook_postStatusUpdateWithMessage (message: " + message +
                ", name: " + name + ", picture: " + imagePath +
                ", link: " + link + ", caption: " + caption + ", description: " + description + ")");

        if (handlerNum == 0) {
            Facebook.postStatusUpdate(message, name, imagePath, link, caption, description, null);
            return;
        }

        // This overload is picked because its sixth argument is the String description; the other
        // postStatusUpdate call below takes a Map in that position.
        Facebook.postStatusUpdate(message, name, imagePath, link, caption, description, new Facebook.PostStatusUpdateListener() {
            @Override
            public void onPost(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    /**
     * extraJson must be a JSON object; it is turned into a map and passed to the module alongside
     * the five strings.
     */
    public static void nmg_facebook_postStatusUpdate(String name, String imagePath, String link, String caption, String description, String extraJson, final int handlerNum) {
        Log.i(TAG, "nmg_facebook_postStatusUpdate (name: " + name + ", picture: " + imagePath +
                ", link: " + link + ", caption: " + caption + ", description: " + description +
                ", extraJson: " + extraJson + ")");

        Map<String, Object> extra = null;
        // Null or empty text, or text that is not a JSON object, leaves extra null, and the post
        // still goes ahead.
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject jsonObject = new JSONObject(extraJson);
                extra = Utils.toMap(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (handlerNum == 0) {
            // extra is declared as a Map, so the compiler picks the Map overload even when its
            // value is null; a bare null literal here could not be resolved between the two
            // overloads.
            Facebook.postStatusUpdate(name, imagePath, link, caption, description, extra, null);
            return;
        }

        Facebook.postStatusUpdate(name, imagePath, link, caption, description, extra, new Facebook.PostStatusUpdateListener() {
            @Override
            public void onPost(Result result) {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
            }
        });
    }

    /**
     * Has no handler number, so there is never a reply; an empty or unparsable permissionsJson
     * hands the module a null list.
     */
    public static void nmg_facebook_addPermissions(String permissionsJson) {
        Log.i(TAG, "nmg_facebook_addPermissions (permissionsJson: " + permissionsJson + ")");

        List<String> permissionList = null;
        if (!TextUtils.isEmpty(permissionsJson)) {
            try {
                JSONArray jsonArray = new JSONArray(permissionsJson);
                permissionList = Utils.toList(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Facebook.addPermissions(permissionList);
    }

    /**
     * profilesJson is parsed as a JSON array of strings; the reply copies the module's
     * String-to-String map into a JSONObject under the profiles key.
     */
    public static void nmg_facebook_requestProfiles(String profilesJson, final int handlerNum) {
        Log.i(TAG, "nmg_facebook_requestProfiles (profilesJson: " + profilesJson + ")");

        List<String> profiles = null;
        if (!TextUtils.isEmpty(profilesJson)) {
            try {
                JSONArray jsonArray = new JSONArray(profilesJson);
                profiles = Utils.toList(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (handlerNum == 0) {
            Facebook.requestProfiles(profiles, null);
            return;
        }

        Facebook.requestProfiles(profiles, new Facebook.RequestProfilesListener() {
            @Override
            public void onReceived(Result result, Map<String, String> map) {
                NMGMessage message = new NMGMessage(handlerNum, result);

                // A fresh JSONObject is used because the reply needs a JSON value rather than the
                // module's Map.
                JSONObject jsonObject = new JSONObject();
                try {
                    // Each entry is copied key by key; if a put throws, copying stops there, the
                    // entries already added stay, and the message is still sent.
                    for (String key : map.keySet()) {
                        jsonObject.put(key, map.get(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.put("profiles", jsonObject);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Passed straight to FacebookSdk, with no listener and no reply.
     */
    public static void nmg_facebook_setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i(TAG, "nmg_facebook_setAutoLogAppEventsEnabled (enabled: " + enabled + ")");
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    public static void nmg_facebook_initialize() {
        Log.i(TAG, "nmg_facebook_initialize");
        // The auto-init flag is set before fullyInitialize, so the full initialization runs with
        // auto-init already turned on.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
    }

    /**
     * Passed straight to FacebookSdk; like the other SDK toggles it sends nothing back to Unity.
     */
    public static void nmg_facebook_setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i(TAG, "nmg_facebook_setAdvertiserIDCollectionEnabled (enabled: " + enabled + ")");
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }
}

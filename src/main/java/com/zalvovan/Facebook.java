package com.zalvovan;

import android.graphics.Bitmap;

import com.zalvovan.facebook.FacebookImpl;

import java.util.List;
import java.util.Map;

/**
 * Static facade of the Facebook kit. Every listener may be null (Unity's handler 0); the call still runs and its
 * answer is only logged. Listeners are called on the main thread. Each failure is reported through its listener's
 * Result, with a null profile or list (or an empty map for requestProfiles).
 */
public class Facebook {
    private static final String TAG = Facebook.class.getName();

    /** A Facebook user as the game knows it: the player ID is "" when the user has no player in this game. */
    public static class FacebookProfile {
        private final String playerID;
        private final String facebookID;
        private final String name;

        public FacebookProfile(String playerID, String facebookID, String name) {
            this.playerID = playerID;
            this.facebookID = facebookID;
            this.name = name;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getFacebookID() {
            return facebookID;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "{playerID: " + playerID + ", facebookID: " + facebookID + ", name: " + name + "}";
        }
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, FacebookProfile facebookProfile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    public interface InviteFriendsListener {
        void onInvite(Result result, List<String> facebookIdList);
    }

    public interface RequestInvitersListener {
        void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    public interface DeleteInvitersListener {
        void onDelete(Result result);
    }

    public interface PostPhotoListener {
        void onPost(Result result);
    }

    public interface PostStatusUpdateListener {
        void onPost(Result result);
    }

    /** Facebook IDs mapped to player IDs; IDs with no player in this game are left out. */
    public interface RequestProfilesListener {
        void onReceived(Result result, Map<String, String> profiles);
    }

    /**
     * [기능] 로그인한 Facebook 사용자의 프로필을 요청합니다. 플레이어 ID는 현재 세션의 플레이어 ID입니다.
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        final String api = called("void Facebook.requestMyProfile()", "listener : " + listener);
        FacebookImpl.getInstance().requestMyProfile((result, facebookProfile) -> {
            callback(api, "result : " + result + ", facebookProfile : " + facebookProfile);
            if (listener != null) {
                listener.onReceived(result, facebookProfile);
            }
        });
    }

    /**
     * [기능] 게임을 하는 Facebook 친구 목록을 플레이어 ID와 함께 요청합니다.
     */
    public static void requestFriends(final RequestFriendsListener listener) {
        final String api = called("void Facebook.requestFriends()", "listener : " + listener);
        FacebookImpl.getInstance().requestFriends((result, facebookProfileList) -> {
            callback(api, "result : " + result + ", facebookProfileList : " + facebookProfileList);
            if (listener != null) {
                listener.onReceived(result, facebookProfileList);
            }
        });
    }

    /**
     * [기능] Facebook 게임 요청으로 친구를 초대합니다. 초대받은 친구의 Facebook ID 목록을 돌려줍니다.
     */
    public static void inviteFriends(String message, String title, final InviteFriendsListener listener) {
        final String api = called("void Facebook.inviteFriends()",
                "message : " + message + ", title : " + title + ", listener : " + listener);
        FacebookImpl.getInstance().inviteFriends(message, title, (result, facebookIdList) -> {
            callback(api, "result : " + result + ", facebookIdList : " + facebookIdList);
            if (listener != null) {
                listener.onInvite(result, facebookIdList);
            }
        });
    }

    /**
     * [기능] 현재 플레이어를 게임에 초대한 플레이어 목록을 요청합니다.
     */
    public static void requestInviters(final RequestInvitersListener listener) {
        final String api = called("void Facebook.requestInviters()", "listener : " + listener);
        FacebookImpl.getInstance().requestInviters((result, facebookProfileList) -> {
            callback(api, "result : " + result + ", facebookProfileList : " + facebookProfileList);
            if (listener != null) {
                listener.onReceived(result, facebookProfileList);
            }
        });
    }

    /**
     * [기능] 초대한 플레이어 목록에서 주어진 플레이어들을 지웁니다.
     */
    public static void deleteInviters(List<String> playerIdList, final DeleteInvitersListener listener) {
        final String api = called("void Facebook.deleteInviters()",
                "playerIdList : " + playerIdList + ", listener : " + listener);
        FacebookImpl.getInstance().deleteInviters(playerIdList, result -> {
            callback(api, "result : " + result);
            if (listener != null) {
                listener.onDelete(result);
            }
        });
    }

    /**
     * [기능] 사진을 메시지와 함께 Facebook에 올립니다.
     */
    public static void postPhoto(String message, Bitmap bitmap, final PostPhotoListener listener) {
        final String api = called("void Facebook.postPhoto()",
                "message : " + message + ", bitmap : " + bitmap + ", listener : " + listener);
        FacebookImpl.getInstance().postPhoto(message, bitmap, result -> {
            callback(api, "result : " + result);
            if (listener != null) {
                listener.onPost(result);
            }
        });
    }

    /**
     * [기능] 메시지와 링크 정보를 담은 글을 Facebook에 올립니다.
     */
    public static void postStatusUpdate(String message, String name, String picture, String link, String caption,
                                        String description, final PostStatusUpdateListener listener) {
        final String api = called("void Facebook.postStatusUpdate()", "message : " + message + ", name : " + name
                + ", picture : " + picture + ", link : " + link + ", caption : " + caption
                + ", description : " + description + ", listener : " + listener);
        FacebookImpl.getInstance().postStatusUpdate(message, name, picture, link, caption, description, null,
                statusListener(api, listener));
    }

    /**
     * [기능] 링크 정보를 담은 글을 Facebook에 올립니다. extra의 항목은 글의 필드로 함께 보냅니다 (null이면 없음).
     */
    public static void postStatusUpdate(String name, String picture, String link, String caption, String description,
                                        Map<String, Object> extra, final PostStatusUpdateListener listener) {
        final String api = called("void Facebook.postStatusUpdate()", "name : " + name + ", picture : " + picture
                + ", link : " + link + ", caption : " + caption + ", description : " + description
                + ", extra : " + extra + ", listener : " + listener);
        FacebookImpl.getInstance().postStatusUpdate(null, name, picture, link, caption, description, extra,
                statusListener(api, listener));
    }

    /**
     * [기능] Facebook 권한을 추가로 요청합니다 (Facebook 로그인).
     *
     * @return true면 요청을 시작했고, false면 목록이 비어 있어 요청하지 않았습니다.
     */
    public static boolean addPermissions(List<String> permissions) {
        String api = called("boolean Facebook.addPermissions()", "permissions : " + permissions);
        boolean ret = FacebookImpl.getInstance().addPermissions(permissions);
        String logMsg = "result : " + ret;
        Log.d(TAG, logMsg);
        Log.APIReturn(api, logMsg);
        return ret;
    }

    /**
     * [기능] Facebook ID 목록을 플레이어 ID로 바꿉니다.
     */
    public static void requestProfiles(List<String> facebookIdList, final RequestProfilesListener listener) {
        final String api = called("void Facebook.requestProfiles()",
                "facebookIdList : " + facebookIdList + ", listener : " + listener);
        FacebookImpl.getInstance().requestProfiles(facebookIdList, (result, profiles) -> {
            callback(api, "result : " + result + ", profiles : " + profiles);
            if (listener != null) {
                listener.onReceived(result, profiles);
            }
        });
    }

    private static PostStatusUpdateListener statusListener(final String api, final PostStatusUpdateListener listener) {
        return result -> {
            callback(api, "result : " + result);
            if (listener != null) {
                listener.onPost(result);
            }
        };
    }

    private static String called(String api, String params) {
        String logMsg = "Parameters\n" + params;
        Log.APICalled(api, logMsg);
        Log.d(TAG, logMsg);
        return api;
    }

    private static void callback(String api, String logMsg) {
        Log.d(TAG, api + " callback " + logMsg);
        Log.APICallback(api, logMsg);
    }
}

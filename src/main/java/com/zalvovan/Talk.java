/*
 * Hands talk-room requests to the TalkManager singleton and carries the data they use. A listener
 * is registered with setTalkListener, and requests go out through execute with an Action constant
 * and a parameter map. Answers and server pushes return to that listener as a response type with a
 * map. The nested data classes implement TalkData: each reads itself from a JSON object with
 * capitalised keys such as "RoomID" and "PlayerID" and writes back under the same keys, nesting
 * TalkUser and TalkRoomID objects where one holds the other.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over the TalkManager singleton for talk rooms. Calls are logged, and TalkManager's
 * result is returned unchanged.
 */
public class Talk
{
    private static final String TAG = Talk.class.getName();

    /**
     * Odd values answer the Action of the same value; even values are pushed by the server for
     * what other sessions did.
     */
    public interface TalkListener {
        final int CREATED_TALK_ROOM = 1;
        final int RECEIVED_JOINED_TALK_ROOM = 2;
        final int LEFT_TALK_ROOM = 3;
        final int RECEIVED_LEFT_TALK_ROOM = 4;
        final int SENT = 5;
        final int RECEIVED_TALK_MESSAGE = 6;
        final int READ_MESSAGE = 7;
        /**
         * RESPONSE_TALK_MESSAGES, RESPONSE_TALK_ROOMS and RESPONSE_TALK_USER share the values 8, 9
         * and 10 with the matching Action requests, just as READ_MESSAGE is 7 in both, so a
         * response type can be compared directly with the Action that asked for it.
         */
        final int RESPONSE_TALK_MESSAGES = 8;
        final int RESPONSE_TALK_ROOMS = 9;
        final int RESPONSE_TALK_USER = 10;

        void onReceived(int responseType, Map<String, Object> dictionary);
    }

    /**
     * Parameters: CREATE_TALK_ROOM talkRoom (+ talkUserList to invite); LEAVE_TALK_ROOM talkRoomID;
     * SEND_MESSAGE talkRoomID, talkMessage; READ_MESSAGE talkRoomID, lastReadMessageIndex;
     * REQUEST_TALK_MESSAGES talkRoomID, index (the first message wanted); REQUEST_TALK_ROOMS
     * talkRoomIDList; REQUEST_TALK_USER talkUser.
     */
    public interface Action {
        final int CREATE_TALK_ROOM = 1;
        final int LEAVE_TALK_ROOM = 3;
        final int SEND_MESSAGE = 5;
        final int READ_MESSAGE = 7;
        final int REQUEST_TALK_MESSAGES = 8;
        final int REQUEST_TALK_ROOMS = 9;
        final int REQUEST_TALK_USER = 10;
    }

    /**
     * [초기화] Talk 이벤트 리스너를 설정합니다.
     * @return true인 경우 성공, false인 경우 실패입니다
     */
    public static boolean setTalkListener(TalkListener listener) {
        // The listener is logged through its toString; null is passed on to TalkManager without a
        // check here.
        Log.APICalled("boolean Talk.setTalkListener()", "Parameters\n" + "listener : " + listener);

        boolean ret = TalkManager.getInstance().setTalkListener(listener);
        String logMsg = "result : " + ret;

        // The result is logged twice: at debug level under Talk's own tag, and at info level under
        // the API tag through APIReturn.
        Log.d(TAG, logMsg);
        Log.APIReturn("boolean Talk.setTalkListener()", logMsg);

        return ret;
    }

    /**
     * Talk 을 리스너에서 등록 해제합니다.
     * @return true - 성공 , false - 실패
     */
    public static boolean removeTalkListener() {
        Log.APICalled("boolean Talk.removeTalkListener()", null);

        boolean ret = TalkManager.getInstance().removeTalkListener();
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean Talk.removeTalkListener()", logMsg);

        return ret;
    }

    /**
     * The device language as a two-letter ISO 639 code, such as "en" or "ko".
     */
    public static String getISO2LanguageCode() {
        Log.APICalled("String Talk.getISO2LanguageCode()", null);

        String ret = TalkManager.getInstance().getISO2LanguageCode();
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("String Talk.getISO2LanguageCode()", logMsg);

        return ret;
    }

    /**
     * [기능] Talk 작업을 실행합니다.
     * @param type Talk 작업 ID, Action.*
     * @param param Talk 작업에 필요한 파라미터
     * @return Talk 작업으로 요청한 결과
     */
    public static int execute(int type, Map<String, Object> param) {
        // The map is logged through its toString, so each data object in it shows as its own
        // toString, for example {talkRoomID=TalkRoomID{roomType=1, roomTag='a', roomID='b'}}.
        String logMsg = "Parameters\n" + "type : " + type + ", map : " + param;
        Log.APICalled("int Talk.execute", logMsg);
        Log.d(TAG, logMsg);

        // The int comes straight from TalkManager.executeTalk; this method neither checks type
        // against Action nor reads param itself.
        int ret = TalkManager.getInstance().executeTalk(type, param);
        logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("int Talk.execute", logMsg);

        return ret;
    }

    /**
     * Identifies a talk room: the server gives roomID when the room is created; roomType and
     * roomTag are what spam policies are applied to.
     */
    public static class TalkRoomID implements TalkData {
        /**
         * Defaults of 0 and "" let an object built without arguments still write all three keys.
         */
        private int roomType = 0;
        private String roomTag = "";
        private String roomID = "";

        public TalkRoomID() {}

        /**
         * Values are stored as given, so a null roomTag or roomID stays null, and toJSONObject
         * then leaves that key out because put with a null value removes the mapping.
         */
        public TalkRoomID(int roomType, String roomTag, String roomID) {
            this.roomType = roomType;
            this.roomTag = roomTag;
            this.roomID = roomID;
        }

        /**
         * Missing keys give 0 and "" through optInt and optString; a null json keeps the defaults.
         */
        public TalkRoomID(JSONObject json) {
            if (json != null) {
                roomType = json.optInt("RoomType");
                roomTag = json.optString("RoomTag");
                roomID = json.optString("RoomID");
            }
        }

        public int getRoomType() {
            return roomType;
        }

        public String getRoomTag() {
            return roomTag;
        }

        public String toString() {
            return "TalkRoomID{" +
                    "roomType=" + roomType +
                    ", roomTag='" + roomTag + '\'' +
                    ", roomID='" + roomID + '\'' +
                    '}';
        }

        /**
         * Uses the same keys as the JSON constructor, so new TalkRoomID(id.toJSONObject()) carries
         * the same three values.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("RoomType", roomType);
                jsonObject.put("RoomTag", roomTag);
                jsonObject.put("RoomID", roomID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    public static class TalkUser implements TalkData {
        private String playerID = "";
        private String nickname = "";

        public TalkUser() {}

        /**
         * Like TalkRoomID's, this constructor stores null as given, and toJSONObject then omits
         * that key.
         */
        public TalkUser(String playerID, String nickname) {
            this.playerID = playerID;
            this.nickname = nickname;
        }

        public TalkUser(JSONObject json) {
            if (json != null) {
                playerID = json.optString("PlayerID");
                nickname = json.optString("Nickname");
            }
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getNickname() {
            return nickname;
        }

        public String toString() {
            return "TalkUser{" +
                    "playerID='" + playerID + '\'' +
                    ", nickname='" + nickname + '\'' +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("PlayerID", playerID);
                jsonObject.put("Nickname", nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * A message of a talk room, a channel or the world. The server fills index (its place in the
     * room), talkUser (the sender) and timestamp; a sender only writes message.
     */
    public static class TalkMessage implements TalkData {
        /**
         * index and timestamp default to 0, which the JSON constructor also gives when a key is
         * missing.
         */
        private long index = 0;
        private TalkUser talkUser = null;
        private String message = "";
        private long timestamp = 0;

        public TalkMessage() {}

        /**
         * Only message is set, so toJSONObject writes index and timestamp as 0 and leaves the
         * TalkUser key out; new TalkMessage("hi") gives {"Index":0,"Message":"hi","Timestamp":0}.
         */
        public TalkMessage(String message) {
            this.message = message;
        }

        public TalkMessage(JSONObject json) {
            if (json != null) {
                index = json.optLong("Index");
                // A missing TalkUser, or one that is not an object, leaves talkUser null rather
                // than an empty user.
                JSONObject jsonObject = json.optJSONObject("TalkUser");
                if (jsonObject != null)
                    talkUser = new TalkUser(jsonObject);
                message = json.optString("Message");
                timestamp = json.optLong("Timestamp");
            }
        }

        public String getMessage() {
            return message;
        }

        public String toString() {
            return "TalkMessage{" +
                    "index=" + index +
                    ", talkUser=" + talkUser +
                    ", message='" + message + '\'' +
                    ", timestamp=" + timestamp +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Index", index);
                // The key is left out, not written as null, when there is no sender.
                if (talkUser != null)
                    jsonObject.put("TalkUser", talkUser.toJSONObject());
                jsonObject.put("Message", message);
                jsonObject.put("Timestamp", timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * A talk room as the server keeps it. When it is created, title, talkRoomID's roomType and
     * roomTag come from the caller, the rest from the server.
     */
    public static class TalkRoom implements TalkData {
        private TalkRoomID talkRoomID = null;
        private String title = "";
        private String masterPlayerID = "";
        /**
         * Starts empty, not null, so toJSONObject always writes a TalkUserList array, empty when
         * the json had none.
         */
        private List<TalkUser> talkUserList = new ArrayList<>();
        private long lastMessageIndex = 0;

        public TalkRoom() {}

        public TalkRoom(JSONObject json) {
            if (json != null) {
                JSONObject jsonObject = json.optJSONObject("TalkRoomID");
                if (jsonObject != null)
                    talkRoomID = new TalkRoomID(jsonObject);
                title = json.optString("Title");
                masterPlayerID = json.optString("MasterPlayerID");
                JSONArray jsonArray = json.optJSONArray("TalkUserList");
                if (jsonArray != null) {
                    // optJSONObject gives null for an entry that is not an object, and TalkUser's
                    // constructor turns that into a user with empty fields, so the list keeps one
                    // user per entry; [{"PlayerID":"a"}, 5] yields two users, the second with ""
                    // and "".
                    for (int i = 0; i < jsonArray.length(); i++) {
                        talkUserList.add(new TalkUser(jsonArray.optJSONObject(i)));
                    }
                }
                // A missing LastMessageIndex gives 0.
                lastMessageIndex = json.optLong("LastMessageIndex");
            }
        }

        public String toString() {
            return "TalkRoom{" +
                    "talkRoomID=" + talkRoomID +
                    ", title='" + title + '\'' +
                    ", masterPlayerID='" + masterPlayerID + '\'' +
                    ", talkUserList=" + talkUserList +
                    ", lastMessageIndex=" + lastMessageIndex +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                // The TalkRoomID key is written only when one was read.
                if (talkRoomID != null)
                    jsonObject.put("TalkRoomID", talkRoomID.toJSONObject());
                jsonObject.put("Title", title);
                jsonObject.put("MasterPlayerID", masterPlayerID);
                JSONArray jsonArray = new JSONArray();
                // Each user is written with its own toJSONObject, keeping the list's order.
                for (TalkUser talkUser : talkUserList) {
                    jsonArray.put(talkUser.toJSONObject());
                }
                jsonObject.put("TalkUserList", jsonArray);
                jsonObject.put("LastMessageIndex", lastMessageIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * A user a request could not reach, with the server's error code for it.
     */
    public static class FailedTalkUser implements TalkData {
        private TalkUser talkUser = null;
        private int errorCode = 0;

        public FailedTalkUser() {}

        /**
         * A missing TalkUser leaves talkUser null, and toJSONObject then omits that key; a missing
         * ErrorCode gives 0.
         */
        public FailedTalkUser(JSONObject json) {
            if (json != null) {
                JSONObject jsonObject = json.optJSONObject("TalkUser");
                if (jsonObject != null)
                    talkUser = new TalkUser(jsonObject);
                errorCode = json.optInt("ErrorCode");
            }
        }

        public String toString() {
            return "FailedTalkUser{" +
                    "talkUser=" + talkUser +
                    ", errorCode=" + errorCode +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (talkUser != null)
                    jsonObject.put("TalkUser", talkUser.toJSONObject());
                jsonObject.put("ErrorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * A room a request could not reach, with the server's error code for it.
     */
    public static class FailedTalkRoomID implements TalkData {
        private TalkRoomID talkRoomID = null;
        private int errorCode = 0;

        public FailedTalkRoomID() {}

        /**
         * Same handling as FailedTalkUser: a missing TalkRoomID stays null and is left out of
         * toJSONObject, and a missing ErrorCode reads as 0.
         */
        public FailedTalkRoomID(JSONObject json) {
            if (json != null) {
                JSONObject jsonObject = json.optJSONObject("TalkRoomID");
                if (jsonObject != null)
                    talkRoomID = new TalkRoomID(jsonObject);
                errorCode = json.optInt("ErrorCode");
            }
        }

        public String toString() {
            return "FailedTalkRoomID{" +
                    "talkRoomID=" + talkRoomID +
                    ", errorCode=" + errorCode +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (talkRoomID != null)
                    jsonObject.put("TalkRoomID", talkRoomID.toJSONObject());
                jsonObject.put("ErrorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }
}

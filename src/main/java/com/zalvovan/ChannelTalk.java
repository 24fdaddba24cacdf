/*
 * Static facade for channel talk. Each method logs its call through Log, forwards it to the object
 * returned by TalkManager.getInstance(), then logs the result and returns it unchanged. A caller
 * registers a ChannelTalkListener, starts work with execute and an Action code, and gets outcomes
 * through onReceived as an event code with a map. ChannelTalkRoomID is a value type that converts
 * to and from JSON using the keys WorldID, RoomTag and ChannelNumber.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelTalk
{
    private static final String TAG = ChannelTalk.class.getName();

    /**
     * Event codes passed to onReceived. Each odd value equals the Action code of the same
     * operation: JOIN 1 and JOINED 1, SEND_MESSAGE 5 and SENT 5, and
     * REQUEST_JOINED_CHANNEL_TALK_ROOMS 7 with its response 7. The even values have no matching
     * Action.
     */
    public interface ChannelTalkListener {
        final int JOINED = 1;
        final int RECEIVED_JOINED = 2;
        final int LEAVED = 3;
        final int RECEIVED_LEAVED = 4;
        final int SENT = 5;
        final int RECEIVED_CHANNEL_TALK_MESSAGE = 6;
        final int RESPONSE_JOINED_CHANNEL_TALK_ROOMS = 7;

        void onReceived(int event, Map<String, Object> map);
    }

    public interface Action {
        final int JOIN = 1;
        final int LEAVE = 3;
        final int SEND_MESSAGE = 5;
        final int REQUEST_JOINED_CHANNEL_TALK_ROOMS = 7;
    }

    /**
     * [초기화] 채널 톡 이벤트 리스너를 설정합니다.
     * @param listener
     *          ChannelTalkListener
     * @return
     *   true인 경우 성공, false인 경우 실패입니다
     */
    public static boolean setChannelTalkListener(ChannelTalkListener listener) {
        Log.APICalled("boolean ChannelTalk.setChannelTalkListener()", "Parameters\n" + "listener : " + listener);

        boolean ret = TalkManager.getInstance().setChannelTalkListener(listener);
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean ChannelTalk.setChannelTalkListener()", logMsg);

        return ret;
    }

    /**
     * 채널 톡을 리스너에서 등록 해제합니다.
     * @return true - 성공 , false - 실패
     */
    public static boolean removeChannelTalkListener() {
        Log.APICalled("boolean ChannelTalk.removeChannelTalkListener()", null);

        boolean ret = TalkManager.getInstance().removeChannelTalkListener();
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean ChannelTalk.removeChannelTalkListener()", logMsg);

        return ret;
    }

    /**
     * [기능] 채널 톡 작업을 실행합니다.
     * @param action
     *          채널 톡 작업 ID, Action.*
     * @param param
     *          채널 톡 작업에 필요한 파라미터
     * @return
     *          채널 톡 작업으로 요청한 결과
     */
    public static int execute(int action, Map<String, Object> param) {
        String logMsg = "Parameters\n" + "action : " + action + ", map : " + param;
        Log.APICalled("int ChannelTalk.execute", logMsg);
        Log.d(TAG, logMsg);

        // The returned int is whatever TalkManager reports for the action; this method checks
        // neither the action code nor the map.
        int ret = TalkManager.getInstance().executeChannelTalk(action, param);
        logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("int ChannelTalk.execute", logMsg);

        return ret;
    }

    /**
     * Identifies a channel talk room by world, tag and channel number; the default constructor
     * leaves empty strings and channel 0.
     */
    public static class ChannelTalkRoomID implements TalkData {
        private String worldID = "";
        private String roomTag = "";
        private int channelNumber = 0;

        public ChannelTalkRoomID() {}

        /**
         * A null JSON object leaves the defaults. With org.json's opt getters, a missing
         * ChannelNumber becomes 0 instead of throwing.
         */
        public ChannelTalkRoomID(JSONObject json) {
            if (json != null) {
                worldID = json.optString("WorldID");
                roomTag = json.optString("RoomTag");
                channelNumber = json.optInt("ChannelNumber");
            }
        }

        public String getWorldID() {
            return worldID;
        }

        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        public String getRoomTag() {
            return roomTag;
        }

        public void setRoomTag(String roomTag) {
            this.roomTag = roomTag;
        }

        public int getChannelNumber() {
            return channelNumber;
        }

        public void setChannelNumber(int channelNumber) {
            this.channelNumber = channelNumber;
        }

        public String toString() {
            return "ChannelTalkRoomID{" +
                    "worldID='" + worldID + '\'' +
                    ", roomTag='" + roomTag + '\'' +
                    ", channelNumber=" + channelNumber +
                    '}';
        }

        /**
         * Writes the same three keys the JSON constructor reads, so feeding this output back to
         * that constructor rebuilds the same field values. On a JSONException the stack trace is
         * printed and the partly filled object is still returned.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("WorldID", worldID);
                jsonObject.put("RoomTag", roomTag);
                jsonObject.put("ChannelNumber", channelNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }
}

/*
 * Static facade for talk app support features, laid out like the other talk facades. Each call
 * logs its parameters through Log, delegates to the matching method on TalkManager.getInstance(),
 * then logs and returns the result without changing it. Work starts with execute and an Action
 * code, and results arrive through the registered TalkAppSupportListener as an event code with a
 * map. SimpleTalkRoom carries a room identifier with two long timestamps and converts to and from
 * JSON.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkAppSupport
{
    private static final String TAG = TalkAppSupport.class.getName();

    /**
     * Event codes for onReceived. Every Action value reuses the code of its result event, for
     * example REQUEST_SIMPLE_TALK_ROOMS 4 with RESPONSE_SIMPLE_TALK_ROOMS 4, and
     * REQUEST_ONLINE_USERS 10 with RESPONSE_ONLINE_USERS 10. Only RECEIVED_REGISTER_DEVICE 2 and
     * RECEIVED_USER_ONLINE 3 have no Action.
     */
    public interface TalkAppSupportListener {
        final int REGISTERD_DEVICE = 1;
        final int RECEIVED_REGISTER_DEVICE = 2;
        final int RECEIVED_USER_ONLINE = 3;
        final int RESPONSE_SIMPLE_TALK_ROOMS = 4;
        final int RESPONSE_NOTICE_ROOM_INFO = 5;
        final int RESPONSE_NOTICE_MESSAGES = 6;
        final int READ_NOTICE_MESSAGE = 7;
        final int GET_CHATTING_PUSH_ON_OFF = 8;
        final int SET_CHATTING_PUSH_ON_OFF = 9;
        final int RESPONSE_ONLINE_USERS = 10;

        void onReceived(int event, Map<String, Object> map);
    }

    public interface Action {
        final int REGISTER_DEVICE = 1;
        final int REQUEST_SIMPLE_TALK_ROOMS = 4;
        final int REQUEST_NOTICE_ROOM_INFO = 5;
        final int REQUEST_NOTICE_MESSAGES = 6;
        final int READ_NOTICE_MESSAGE = 7;
        final int GET_CHATTING_PUSH_ON_OFF = 8;
        final int SET_CHATTING_PUSH_ON_OFF = 9;
        final int REQUEST_ONLINE_USERS = 10;
    }

    /**
     * [초기화] Talk 앱 지원 이벤트 리스너를 설정합니다.
     * @param listener
     *          TalkAppSupportListener
     * @return
     *   true인 경우 성공, false인 경우 실패입니다
     */
    public static boolean setTalkAppSupportListener(TalkAppSupportListener listener) {
        Log.APICalled("boolean TalkAppSupport.setTalkAppSupportListener()", "Parameters\n" + "listener : " + listener);

        boolean ret = TalkManager.getInstance().setTalkAppSupportListener(listener);
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean TalkAppSupport.setTalkAppSupportListener()", logMsg);

        return ret;
    }

    /**
     * Talk 앱지원을 리스너에서 등록 해제합니다.
     * @return true - 성공 , false - 실패
     */
    public static boolean removeTalkAppSupportListener() {
        Log.APICalled("boolean TalkAppSupport.removeTalkAppSupportListener()", null);

        boolean ret = TalkManager.getInstance().removeTalkAppSupportListener();
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean TalkAppSupport.removeTalkAppSupportListener()", logMsg);

        return ret;
    }

    /**
     * [기능] Talk 앱지원 작업을 실행합니다.
     * @param action
     *          Talk 앱지원 작업 ID, Action.*
     * @param param
     *          Talk 앱지원 작업에 필요한 파라미터
     * @return
     *          Talk 앱지원 작업으로 요청한 결과
     */
    public static int execute(int action, Map<String, Object> param) {
        String logMsg = "Parameters\n" + "action : " + action + ", map : " + param;
        Log.APICalled("int TalkAppSupport.execute", logMsg);
        Log.d(TAG, logMsg);

        // Both action and param go to TalkManager as given; unknown codes and a null map are left
        // for it to deal with.
        int ret = TalkManager.getInstance().executeTalkAppSupport(action, param);
        logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("int TalkAppSupport.execute", logMsg);

        return ret;
    }

    /**
     * Summary of one talk room: its Talk.TalkRoomID plus LatestUpdateTime and JoinTimestamp. A
     * default instance has a null room ID and both times at 0.
     */
    public static class SimpleTalkRoom implements TalkData {
        private Talk.TalkRoomID talkRoomID = null;
        private long latestUpdateTime = 0;
        private long joinTimestamp = 0;

        public SimpleTalkRoom() {}

        /**
         * The room ID stays null when the JSON lacks a TalkRoomID object, and missing timestamps
         * read as 0 through optLong.
         */
        public SimpleTalkRoom(JSONObject json) {
            if (json != null) {
                JSONObject jsonObject = json.optJSONObject("TalkRoomID");
                if (jsonObject != null)
                    talkRoomID = new Talk.TalkRoomID(jsonObject);
                latestUpdateTime = json.optLong("LatestUpdateTime");
                joinTimestamp = json.optLong("JoinTimestamp");
            }
        }


        public Talk.TalkRoomID getTalkRoomID() {
            return talkRoomID;
        }

        public void setTalkRoomID(Talk.TalkRoomID talkRoomID) {
            this.talkRoomID = talkRoomID;
        }

        public long getLatestUpdateTime() {
            return latestUpdateTime;
        }

        public void setLatestUpdateTime(long latestUpdateTime) {
            this.latestUpdateTime = latestUpdateTime;
        }

        public long getJoinTimestamp() {
            return joinTimestamp;
        }

        public void setJoinTimestamp(long joinTimestamp) {
            this.joinTimestamp = joinTimestamp;
        }

        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                // The key is left out when the ID is null, and the JSON constructor then sets the
                // field back to null. For example, a room with no ID and LatestUpdateTime 5
                // becomes {"LatestUpdateTime":5,"JoinTimestamp":0}.
                if (talkRoomID != null)
                    jsonObject.put("TalkRoomID", talkRoomID.toJSONObject());
                jsonObject.put("LatestUpdateTime", latestUpdateTime);
                jsonObject.put("JoinTimestamp", joinTimestamp);
            } catch (JSONException e) {
                // On failure the stack trace is printed and the object built so far is returned,
                // so this method does not return null.
                e.printStackTrace();
            }

            return jsonObject;
        }

        /**
         * The room ID is shown through its own toString, or as null when unset.
         */
        public String toString() {
            return "SimpleTalkRoom{" +
                    "talkRoomID=" + talkRoomID +
                    ", latestUpdateTime=" + latestUpdateTime +
                    ", joinTimestamp=" + joinTimestamp +
                    '}';
        }
    }

}

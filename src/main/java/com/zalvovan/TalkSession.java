/*
 * Static facade for the talk session. It sets and removes the TalkSessionListener and runs session
 * actions through execute, forwarding each call to TalkManager.getInstance() and logging the call
 * and its result through Log. The nested interfaces hold the integer codes exchanged with that
 * listener and with execute: events, session states, actions and reasons for a state change.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

public class TalkSession {
    private static final String TAG = TalkSession.class.getName();

    /**
     * Action codes 1, 3 and 6 equal the events CONNECTED, DISCONNECTED and MODIFIED_USER. Events
     * 2, 4 and 7 report the same changes when they are made from another session.
     */
    public interface TalkSessionListener {
        final int CONNECTED = 1;
        final int CONNECTED_FROM_ANOTHER_SESSION = 2;
        final int DISCONNECTED = 3;
        final int DISCONNECTED_FROM_ANOTHER_SESSION = 4;
        final int CHANGED_STATE = 5;
        final int MODIFIED_USER = 6;
        final int MODIFIED_USER_BY_ANOTHER_SESSION = 7;

        void onReceived(int event, Map<String, Object> map);
    }

    /**
     * Codes run from 1 to 4, so no state uses 0.
     */
    public interface TalkSessionState {
        final int NONE = 1;
        final int SESSION_CONNECTED = 2;
        final int TALK_CONNECTED = 3;
        final int SESSION_DISCONNECTED = 4;
    }

    public interface Action {
        final int CONNECT = 1;
        final int DISCONNECT = 3;
        final int MODIFY_USER = 6;
        final int GET_TALK_SESSION_STATE = 8;
    }

    /**
     * Unlike the other code sets, these start at 0, and RECEIVED_REGISTER_DEVICE jumps to 100.
     */
    public interface ChangedStateReason {
        final int NORMAL = 0;
        final int BANNED_BY_PACKET_RATE = 1;
        final int RECEIVED_REGISTER_DEVICE = 100;
    }

    /**
     * [초기화] Talk 세션 이벤트 리스너를 설정합니다.
     *
     * @param listener TalkSessionListener
     * @return true인 경우 성공, false인 경우 실패입니다.
     */
    public static boolean setTalkSessionListener(TalkSessionListener listener) {
        String logMsg = "Parameters\n" + "listener : " + listener;
        Log.APICalled("void TalkSession.setTalkSessionListener()", logMsg);
        Log.d(TAG, logMsg);

        boolean ret = TalkManager.getInstance().setTalkSessionListener(listener);
        logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("void TalkSession.setTalkSessionListener()", logMsg);

        return ret;
    }

    /**
     * Talk 세션을 리스너에서 등록 해제합니다.
     *
     * @return true - 성공 , false - 실패
     */
    public static boolean removeTalkSessionListener() {
        Log.APICalled("void TalkSession.removeTalkSessionListener()", null);

        boolean ret = TalkManager.getInstance().removeTalkSessionListener();
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("void TalkSession.removeTalkSessionListener()", logMsg);

        return ret;
    }

    /**
     * [기능] Talk 세션 작업을 실행합니다.
     *
     * @param action Talk 세션 작업 Id, Action.*
     * @param param  Talk 세션 작업에 필요한 파라미터
     * @return Talk 세션 작업으로 요청한 결과
     */
    public static int execute(int action, Map<String, Object> param) {
        String logMsg = "Parameters\n" + "action : " + action + ", map : " + param;
        Log.APICalled("int TalkSession.execute", logMsg);

        // The action and map reach TalkManager unchanged; the result is logged and passed back as
        // it is.
        int ret = TalkManager.getInstance().executeTalkSession(action, param);
        logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("int TalkSession.execute", logMsg);

        return ret;
    }
}

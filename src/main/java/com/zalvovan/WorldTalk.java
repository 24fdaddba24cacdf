package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

/**
 * Static facade over the TalkManager singleton for world talk. Calls are logged, and TalkManager's
 * result is returned unchanged.
 */
public class WorldTalk
{
    private static final String TAG = WorldTalk.class.getName();

    /**
     * The constants are declared out of order. SENT is 1, the same value as Action.SEND_MESSAGE,
     * and received messages are 2.
     */
    public interface WorldTalkListener {
        final int RECEIVED_WORLD_TALK_MESSAGE = 2;
        final int SENT = 1;

        void onReceived(int event, Map<String, Object> map);
    }

    public interface Action {
        final int SEND_MESSAGE = 1;
    }

    /**
     * [초기화] 월드 톡 이벤트 리스너를 설정합니다.
     * @param listener
     *          WorldTalkListener
     * @return
     *   true인 경우 성공, false인 경우 실패입니다
     */
    public static boolean setWorldTalkListener(WorldTalkListener listener) {
        // The listener is logged through its toString before it is registered.
        Log.APICalled("boolean WorldTalk.setWorldTalkListener()", "Parameters\n" + "listener : " + listener);

        boolean ret = TalkManager.getInstance().setWorldTalkListener(listener);
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean WorldTalk.setWorldTalkListener()", logMsg);


        return ret;
    }

    /**
     * 월드 톡을 리스너에서 등록 해제합니다.
     * @return true - 성공 , false - 실패
     */
    public static boolean removeWorldTalkListener() {
        Log.APICalled("boolean WorldTalk.removeWorldTalkListener()", null);

        boolean ret = TalkManager.getInstance().removeWorldTalkListener();
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean WorldTalk.removeWorldTalkListener()", logMsg);

        return ret;
    }

    /**
     * [기능] 월드 톡 작업을 실행합니다.
     * @param action
     *          월드 톡 작업 ID, Action.*
     * @param param
     *          월드 톡 작업에 필요한 파라미터
     * @return
     *          월드 톡 작업으로 요청한 결과
     */
    public static int execute(int action, Map<String, Object> param) {
        // The whole param map goes to both the API-call log and the debug log.
        String logMsg = "Parameters\n" + "action : " + action + ", map : " + param;
        Log.APICalled("int WorldTalk.execute", logMsg);
        Log.d(TAG, logMsg);

        int ret = TalkManager.getInstance().executeWorldTalk(action, param);
        logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("int WorldTalk.execute", logMsg);

        return ret;
    }
}

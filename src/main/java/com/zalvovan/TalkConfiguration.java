/*
 * Static facade for talk configuration, covering spam policies and user blocking. execute forwards
 * an Action code and map to TalkManager.getInstance(), and results come back through the
 * registered TalkConfigurationListener; each call and its result are logged through Log.
 * SpamPolicy also works locally as a rate limiter: add counts calls inside a window of sec seconds
 * and rejects them once count is reached. BlockHistory pairs a Talk.TalkUser with block and
 * unblock timestamps and, like SpamPolicy, converts to and from JSON.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkConfiguration
{
    private static final String TAG = TalkConfiguration.class.getName();

    /**
     * A numbered policy that allows at most count calls per window of sec seconds. savedTime and
     * savedCount hold the current window's start and its number of accepted calls. They are not
     * serialized, so a copy made through JSON starts with a fresh window.
     */
    public static class SpamPolicy implements TalkData {
        private int policyNumber;
        private int sec;
        private int count;

        private long savedTime;
        private int savedCount;

        /**
         * The window starts empty, and the given values replace the preset ones.
         */
        public SpamPolicy(int policyNumber, int sec, int count) {
            this.policyNumber = 1;
            this.sec = 10;
            this.count = 3;

            this.savedTime = 0;
            this.savedCount = 0;

            this.policyNumber = policyNumber;
            this.sec = sec;
            this.count = count;
        }

        /**
         * The presets 1, 10 and 3 remain only when json is null. For a non-null object, optInt
         * gives 0 for any missing key, so a policy read from {"PolicyNumber":2} has sec 0 and
         * count 0.
         */
        public SpamPolicy(JSONObject json) {
            this.policyNumber = 1;
            this.sec = 10;
            this.count = 3;

            this.savedTime = 0;
            this.savedCount = 0;

            if (json != null) {
                policyNumber = json.optInt("PolicyNumber");
                sec = json.optInt("Sec");
                count = json.optInt("Count");
            }
        }

        public int getPolicyNumber() {
            return policyNumber;
        }

        public int getSec() {
            return sec;
        }

        public int getCount() {
            return count;
        }

        /**
         * Returns true when the call fits the policy. With sec 10 and count 3, calls at 0 s, 2 s
         * and 5 s pass with savedCount 1, 2 and 3. A call at 6 s fails and leaves the count at 3.
         * A call at 11 s is past the window, so it opens a new window at 11 s with count 1 and
         * passes.
         */
        public boolean add() {
            long currentTime = System.nanoTime();

            // A zero savedTime marks that no window has started yet, so the first call passes even
            // when count is 0. With count 0, every later call inside that window then fails.
            if (savedTime == 0) {
                savedTime = currentTime;
                savedCount++;
                return true;
            }

            // Integer division truncates, so 9.9 s counts as 9 and stays inside a 10 s window.
            // With sec 0, every call after the first opens a new window and passes.
            long elapsedSec = (currentTime - savedTime) / 1000000000;

            // Rejected calls change neither savedCount nor savedTime, so a run of refusals does
            // not extend the window.
            if (elapsedSec < this.sec) {
                if (savedCount < this.count) {
                    savedCount++;
                    return true;
                }
                else {

                    return false;
                }
            }
            else {
                // The call that opens the new window counts as that window's first accepted call.
                savedTime = currentTime;
                savedCount = 1;
            }

            return true;
        }

        public String toString() {
            return "SpamPolicy{" +
                    "policyNumber=" + policyNumber +
                    ", sec=" + sec +
                    ", count=" + count +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("PolicyNumber", policyNumber);
                jsonObject.put("Sec", sec);
                jsonObject.put("Count", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * Event codes for onReceived. Values 1 to 4, 7, 9, 11 and 12 equal the Action codes of the
     * same operations, and 6 answers GET_SPAM_POLICY_TO_ROOM. Events 8 and 10 have no Action, and
     * RELEASE_SPAM_POLICY_TO_ROOM 5 has no event of its own.
     */
    public interface TalkConfigurationListener {
        final int SET_SPAM_POLICIES = 1;
        final int REMOVED_SPAM_POLICIES = 2;
        final int GET_SPAM_POLICIES = 3;
        final int APPLIED_SPAM_POLICY_TO_ROOM = 4;
        final int GET_ROOMS_WITH_APPLIED_SPAM_POLICY = 6;

        final int BLOCKED_USER = 7;
        final int RECEIVED_BLOCK_USER = 8;
        final int UNBLOCKED_USER = 9;
        final int RECEIVED_UNBLOCK_USER = 10;

        final int GET_BLOCK_HISTORIES = 11;
        final int GET_BLOCK_USERS = 12;

        void onReceived(int event, Map<String, Object> map);
    }

    public interface Action {
        final int SET_SPAM_POLICIES = 1;
        final int REMOVE_SPAM_POLICIES = 2;
        final int GET_SPAM_POLICIES = 3;
        final int APPLY_SPAM_POLICY_TO_ROOM = 4;
        final int RELEASE_SPAM_POLICY_TO_ROOM = 5;
        final int GET_SPAM_POLICY_TO_ROOM = 6;

        final int BLOCK_USER = 7;
        final int UNBLOCK_USER = 9;
        final int GET_BLOCK_HISTORIES = 11;
        final int GET_BLOCK_USERS = 12;
    }

    /**
     * [설정] Talk 환경설정 이벤트 리스너를 설정합니다.
     *
     * @param listener TalkConfigurationListener
     * @return true인 경우 성공, false인 경우 실패입니다.
     */
    public static boolean setTalkConfigurationListener(TalkConfigurationListener listener) {
        Log.APICalled("boolean TalkConfiguration.setTalkConfigurationListener()", "Parameters\n" + "listener : " + listener);

        boolean ret = TalkManager.getInstance().setTalkConfigurationListener(listener);
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean TalkConfiguration.setTalkConfigurationListener()", logMsg);

        return ret;
    }

    /**
     * Talk 환경설정을 리스너에서 등록 해제합니다.
     *
     * @return true - 성공 , false - 실패
     */
    public static boolean removeTalkConfigurationListener() {
        Log.APICalled("boolean TalkConfiguration.removeTalkConfigurationListener()", null);

        boolean ret = TalkManager.getInstance().removeTalkConfigurationListener();
        String logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("boolean TalkConfiguration.removeTalkConfigurationListener()", logMsg);

        return ret;
    }

    /**
     * [기능] Talk 환경설정 작업을 실행합니다.
     *
     * @param action Talk 환경설정 작업 Id, Action.*
     * @param param  Talk 환경설정 작업에 필요한 파라미터
     * @return Talk 환경설정 작업으로 요청한 결과
     */
    public static int execute(int action, Map<String, Object> param) {
        String logMsg = "Parameters\n" + "action : " + action + ", map : " + param;
        Log.APICalled("int TalkConfiguration.execute", logMsg);
        Log.d(TAG, logMsg);

        // The int result comes straight from TalkManager and is only logged here.
        int ret = TalkManager.getInstance().executeTalkConfiguration(action, param);
        logMsg = "result : " + ret;

        Log.d(TAG, logMsg);
        Log.APIReturn("int TalkConfiguration.execute", logMsg);

        return ret;
    }


    /**
     * Record of one block of a user; a default instance has a null user and both timestamps at 0.
     */
    public static class BlockHistory implements TalkData {
        private Talk.TalkUser talkUser = null;
        private long blockTimestamp = 0;
        private long unblockTimestamp = 0;

        public BlockHistory() {
        }

        public BlockHistory(Talk.TalkUser talkUser, long blockTimestamp, long unblockTimestamp) {
            this.talkUser = talkUser;
            this.blockTimestamp = blockTimestamp;
            this.unblockTimestamp = unblockTimestamp;
        }

        /**
         * Handles null and missing keys the same way as SimpleTalkRoom: without a TalkUser object
         * the user stays null, and missing timestamps read as 0.
         */
        public BlockHistory(JSONObject json) {
            if (json != null) {
                JSONObject jsonObject = json.optJSONObject("TalkUser");
                if (jsonObject != null)
                    talkUser = new Talk.TalkUser(jsonObject);
                blockTimestamp = json.optLong("BlockTimestamp");
                unblockTimestamp = json.optLong("UnblockTimestamp");
            }
        }

        public Talk.TalkUser getTalkUser() {
            return talkUser;
        }

        public void setTalkUser(Talk.TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        public long getBlockTimestamp() {
            return blockTimestamp;
        }

        public void setBlockTimestamp(long blockTimestamp) {
            this.blockTimestamp = blockTimestamp;
        }

        public long getUnblockTimestamp() {
            return unblockTimestamp;
        }

        public void setUnblockTimestamp(long unblockTimestamp) {
            this.unblockTimestamp = unblockTimestamp;
        }

        @Override
        public String toString() {
            return "BlockHistory{" +
                    "talkUser=" + talkUser +
                    ", blockTimestamp=" + blockTimestamp +
                    ", unblockTimestamp=" + unblockTimestamp +
                    '}';
        }

        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                // The TalkUser key is written only when a user is set, matching the JSON
                // constructor, which reads its absence as a null user.
                if (talkUser != null)
                    jsonObject.put("TalkUser", talkUser.toJSONObject());
                jsonObject.put("BlockTimestamp", blockTimestamp);
                jsonObject.put("UnblockTimestamp", unblockTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }
}

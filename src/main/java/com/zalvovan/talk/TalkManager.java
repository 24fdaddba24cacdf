/*
 * Keeps one talk connection and routes every facade through it. execute checks a request against
 * REQUIRED and PARAM_TYPES under the instance lock, handles the session actions itself, and
 * otherwise queues the write on the single io thread. There, sendNow numbers the request with seq
 * and parks it in pending. received matches an answer to its pending entry by seq, lets answered
 * update the session state and spam caches, and then deliver posts the outcome to the main thread.
 * Callbacks from any TCPSession other than the current tcpSession are ignored, so a replaced or
 * closed connection cannot change state.
 */
package com.zalvovan.talk;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.ChannelTalk;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkSession;
import com.zalvovan.WorldTalk;
import com.zalvovan.core.SessionImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The talk client behind the facades (Talk, TalkSession, WorldTalk, ChannelTalk, TalkAppSupport,
 * TalkConfiguration). TalkSession CONNECT opens a TCPSession to the talk server named by the
 * constants "talkHost" and "talkPort", as the signed-in player. Each execute checks what it can
 * and returns at once; the server's answer comes later on that facade's listener, on the main
 * thread, as (event, map): the event is the action's value, and the map holds "result",
 * "requestParams" (the caller's map) and the answer's values, typed by key. What other sessions do
 * arrives the same way without "requestParams".
 *
 * Packets (one JSON object a line): request {"seq", "service", "action", "params"}, answer
 * {"seq", "service", "event", "errorCode", "errorMessage", "data"}, push {"service", "event", "data"}.
 */
public class TalkManager {
    private static final String TAG = TalkManager.class.getName();

    /**
     * execute returns RESULT_SUCCESS once a request is queued, not when the server accepts it; the
     * server's verdict arrives later as the delivered map's "result".
     */
    public static final int RESULT_SUCCESS = 0;
    /** The talk server failed the request (its errorCode is the detail code) or could not be reached. */
    public static final int RESULT_NETWORK_ERROR = 65538;
    /** A required parameter is missing or of the wrong type, or the action is unknown. */
    public static final int RESULT_INVALID_PARAM = 196610;
    /** The talk session is not connected (CONNECT first), or CONNECT while it is. */
    public static final int RESULT_INVALID_STATE = 196612;
    /** The room's spam policy refused the message (TalkConfiguration.SpamPolicy.add). */
    public static final int RESULT_SPAM = 196614;

    /**
     * Service names key REQUIRED, go on the wire as the packet's "service", and pick the listener
     * in deliver.
     */
    static final String TALK = "talk";
    static final String WORLD_TALK = "worldTalk";
    static final String CHANNEL_TALK = "channelTalk";
    static final String APP_SUPPORT = "talkAppSupport";
    static final String CONFIGURATION = "talkConfiguration";
    static final String SESSION = "talkSession";

    /** The parameters each action needs, by "service/action". */
    private static final Map<String, String[]> REQUIRED = new HashMap<>();
    /** The type each known parameter must have. */
    private static final Map<String, Class<?>> PARAM_TYPES = new HashMap<>();

    static {
        // Each call lists the keys that must be non-null for one action. An action with no entry
        // here is refused as unknown, so every new action needs a line, even one with no
        // parameters.
        required(TALK, Talk.Action.CREATE_TALK_ROOM, "talkRoom");
        required(TALK, Talk.Action.LEAVE_TALK_ROOM, "talkRoomID");
        required(TALK, Talk.Action.SEND_MESSAGE, "talkRoomID", "talkMessage");
        required(TALK, Talk.Action.READ_MESSAGE, "talkRoomID", "lastReadMessageIndex");
        required(TALK, Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", "index");
        required(TALK, Talk.Action.REQUEST_TALK_ROOMS, "talkRoomIDList");
        required(TALK, Talk.Action.REQUEST_TALK_USER, "talkUser");
        required(WORLD_TALK, WorldTalk.Action.SEND_MESSAGE, "talkMessage");
        required(CHANNEL_TALK, ChannelTalk.Action.JOIN, "channelTalkRoomID");
        required(CHANNEL_TALK, ChannelTalk.Action.LEAVE, "channelTalkRoomID");
        required(CHANNEL_TALK, ChannelTalk.Action.SEND_MESSAGE, "channelTalkRoomID", "talkMessage");
        // No keys listed: the action is known and passes validation with an empty or null map.
        required(CHANNEL_TALK, ChannelTalk.Action.REQUEST_JOINED_CHANNEL_TALK_ROOMS);
        required(APP_SUPPORT, TalkAppSupport.Action.REGISTER_DEVICE, "deviceToken");
        required(APP_SUPPORT, TalkAppSupport.Action.REQUEST_SIMPLE_TALK_ROOMS);
        required(APP_SUPPORT, TalkAppSupport.Action.REQUEST_NOTICE_ROOM_INFO);
        required(APP_SUPPORT, TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES, "index");
        required(APP_SUPPORT, TalkAppSupport.Action.READ_NOTICE_MESSAGE, "lastReadMessageIndex");
        required(APP_SUPPORT, TalkAppSupport.Action.GET_CHATTING_PUSH_ON_OFF);
        required(APP_SUPPORT, TalkAppSupport.Action.SET_CHATTING_PUSH_ON_OFF, "pushOnOff");
        required(APP_SUPPORT, TalkAppSupport.Action.REQUEST_ONLINE_USERS, "talkUserList");
        required(CONFIGURATION, TalkConfiguration.Action.SET_SPAM_POLICIES, "spamPolicyList");
        required(CONFIGURATION, TalkConfiguration.Action.REMOVE_SPAM_POLICIES, "policyNumberList");
        required(CONFIGURATION, TalkConfiguration.Action.GET_SPAM_POLICIES);
        // APPLY takes any of roomTagMapOfChannelTalk, roomTagMapOfTalk and roomTypeMapOfTalk;
        // RELEASE any of channelTalkRoomTagList, talkRoomTagList and talkRoomTypeList.
        required(CONFIGURATION, TalkConfiguration.Action.APPLY_SPAM_POLICY_TO_ROOM);
        required(CONFIGURATION, TalkConfiguration.Action.RELEASE_SPAM_POLICY_TO_ROOM);
        required(CONFIGURATION, TalkConfiguration.Action.GET_SPAM_POLICY_TO_ROOM);
        required(CONFIGURATION, TalkConfiguration.Action.BLOCK_USER, "talkUser");
        required(CONFIGURATION, TalkConfiguration.Action.UNBLOCK_USER, "talkUser");
        required(CONFIGURATION, TalkConfiguration.Action.GET_BLOCK_HISTORIES);
        required(CONFIGURATION, TalkConfiguration.Action.GET_BLOCK_USERS);
        // CONNECT, DISCONNECT and GET_TALK_SESSION_STATE are handled by execute before its
        // connection check; MODIFY_USER goes out like any other request.
        required(SESSION, TalkSession.Action.CONNECT);
        required(SESSION, TalkSession.Action.DISCONNECT);
        required(SESSION, TalkSession.Action.MODIFY_USER, "talkUser");
        required(SESSION, TalkSession.Action.GET_TALK_SESSION_STATE);

        // A type is checked for every key present in the map, even on actions that do not require
        // it, and a key missing from this table is never type-checked.
        PARAM_TYPES.put("talkRoom", Talk.TalkRoom.class);
        PARAM_TYPES.put("talkRoomID", Talk.TalkRoomID.class);
        PARAM_TYPES.put("talkMessage", Talk.TalkMessage.class);
        PARAM_TYPES.put("talkUser", Talk.TalkUser.class);
        PARAM_TYPES.put("channelTalkRoomID", ChannelTalk.ChannelTalkRoomID.class);
        // List and Map are checked only as containers; their elements are not checked here.
        PARAM_TYPES.put("talkUserList", List.class);
        PARAM_TYPES.put("talkRoomIDList", List.class);
        PARAM_TYPES.put("propertyList", List.class);
        PARAM_TYPES.put("spamPolicyList", List.class);
        PARAM_TYPES.put("policyNumberList", List.class);
        PARAM_TYPES.put("channelTalkRoomTagList", List.class);
        PARAM_TYPES.put("talkRoomTagList", List.class);
        PARAM_TYPES.put("talkRoomTypeList", List.class);
        PARAM_TYPES.put("roomTagMapOfChannelTalk", Map.class);
        PARAM_TYPES.put("roomTagMapOfTalk", Map.class);
        PARAM_TYPES.put("roomTypeMapOfTalk", Map.class);
        // Any Number passes, e.g. an Integer or a Long index.
        PARAM_TYPES.put("lastReadMessageIndex", Number.class);
        PARAM_TYPES.put("index", Number.class);
        PARAM_TYPES.put("pushOnOff", Boolean.class);
        PARAM_TYPES.put("deviceToken", String.class);
    }

    /**
     * The key is the service, "/" and the action number, e.g. service talk with action 3 gives
     * "talk/3"; execute builds the same key to look it up.
     */
    private static void required(String service, int action, String... keys) {
        REQUIRED.put(service + "/" + action, keys);
    }

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static TalkManager instance;

    /**
     * Every listener call goes through this handler, so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One io thread: connects, writes and closes run one at a time in submission order, so a close
     * queued by DISCONNECT runs after the writes queued before it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * seq starts at 0 and incrementAndGet makes the first request 1; the number ties an answer to
     * its pending entry.
     */
    private final AtomicInteger seq = new AtomicInteger();
    /** Requests waiting for their answer, by seq: {service, action, params}. */
    private final Map<Integer, Object[]> pending = new ConcurrentHashMap<>();

    /**
     * Listener fields are touched only under the instance lock. deliver reads them when its posted
     * runnable runs, so a listener set after a request but before its answer still gets that
     * answer.
     */
    private Talk.TalkListener talkListener;
    private WorldTalk.WorldTalkListener worldTalkListener;
    private ChannelTalk.ChannelTalkListener channelTalkListener;
    private TalkAppSupport.TalkAppSupportListener talkAppSupportListener;
    private TalkConfiguration.TalkConfigurationListener talkConfigurationListener;
    private TalkSession.TalkSessionListener talkSessionListener;

    /**
     * volatile, because the io and reader threads read it without the lock. Each TCPSession's
     * callbacks compare their own session with this field.
     */
    private volatile TCPSession tcpSession;
    /**
     * NONE before any CONNECT or after a failed one, SESSION_CONNECTED while the socket opens and
     * the CONNECT answer is awaited, TALK_CONNECTED after a successful answer, and
     * SESSION_DISCONNECTED after DISCONNECT or a server close.
     */
    private volatile int state = TalkSession.TalkSessionState.NONE;

    // Spam policies as the server last confirmed them, and the rooms they apply to.
    private final Map<Integer, TalkConfiguration.SpamPolicy> spamPolicies = new HashMap<>();
    /**
     * Room tag to policy number for channel talk rooms; the two maps below do the same for talk
     * rooms by tag and by room type, all filled only by successful APPLY and GET answers.
     */
    private final Map<String, Integer> roomTagMapOfChannelTalk = new HashMap<>();
    private final Map<String, Integer> roomTagMapOfTalk = new HashMap<>();
    /**
     * Room types are Integer keys: putAll and typed convert the string keys they receive.
     */
    private final Map<Integer, Integer> roomTypeMapOfTalk = new HashMap<>();

    /**
     * Synchronized on the class, so two first calls from different threads cannot make two
     * instances.
     */
    public static synchronized TalkManager getInstance() {
        if (instance == null) {
            instance = new TalkManager();
        }
        return instance;
    }

    // ---- listeners: a null listener is refused; remove reports whether one was set ----

    public synchronized boolean setTalkListener(Talk.TalkListener listener) {
        // The field is assigned either way; the return value only reports whether listener was
        // non-null.
        talkListener = listener;
        return listener != null;
    }

    public synchronized boolean removeTalkListener() {
        // Reports false when no listener was set; the field is cleared in both cases.
        boolean had = talkListener != null;
        talkListener = null;
        return had;
    }

    public synchronized boolean setWorldTalkListener(WorldTalk.WorldTalkListener listener) {
        worldTalkListener = listener;
        return listener != null;
    }

    public synchronized boolean removeWorldTalkListener() {
        boolean had = worldTalkListener != null;
        worldTalkListener = null;
        return had;
    }

    public synchronized boolean setChannelTalkListener(ChannelTalk.ChannelTalkListener listener) {
        channelTalkListener = listener;
        return listener != null;
    }

    public synchronized boolean removeChannelTalkListener() {
        boolean had = channelTalkListener != null;
        channelTalkListener = null;
        return had;
    }

    public synchronized boolean setTalkAppSupportListener(TalkAppSupport.TalkAppSupportListener listener) {
        talkAppSupportListener = listener;
        return listener != null;
    }

    public synchronized boolean removeTalkAppSupportListener() {
        boolean had = talkAppSupportListener != null;
        talkAppSupportListener = null;
        return had;
    }

    public synchronized boolean setTalkConfigurationListener(TalkConfiguration.TalkConfigurationListener listener) {
        talkConfigurationListener = listener;
        return listener != null;
    }

    public synchronized boolean removeTalkConfigurationListener() {
        boolean had = talkConfigurationListener != null;
        talkConfigurationListener = null;
        return had;
    }

    public synchronized boolean setTalkSessionListener(TalkSession.TalkSessionListener listener) {
        talkSessionListener = listener;
        return listener != null;
    }

    public synchronized boolean removeTalkSessionListener() {
        boolean had = talkSessionListener != null;
        talkSessionListener = null;
        return had;
    }

    /**
     * Only the language part of the default locale, e.g. "ko" for ko_KR.
     */
    public String getISO2LanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    // ---- execute ----

    public int executeTalk(int action, Map<String, Object> param) {
        // Each facade entry point only fixes the service name; validation, state checks and
        // sending all happen in execute.
        return execute(TALK, action, param);
    }

    public int executeWorldTalk(int action, Map<String, Object> param) {
        return execute(WORLD_TALK, action, param);
    }

    public int executeChannelTalk(int action, Map<String, Object> param) {
        return execute(CHANNEL_TALK, action, param);
    }

    public int executeTalkAppSupport(int action, Map<String, Object> param) {
        return execute(APP_SUPPORT, action, param);
    }

    public int executeTalkConfiguration(int action, Map<String, Object> param) {
        return execute(CONFIGURATION, action, param);
    }

    public int executeTalkSession(int action, Map<String, Object> param) {
        return execute(SESSION, action, param);
    }

    /**
     * Synchronized, so validation, the state check and the spam policy lookup see one consistent
     * view of the fields that answered changes under the same lock. connect and disconnect run
     * inside this lock too.
     */
    private synchronized int execute(String service, int action, Map<String, Object> param) {
        // A null map becomes an empty one: it still fails any action with required keys and
        // otherwise goes out as an empty params object.
        final Map<String, Object> params = param != null ? param : new HashMap<String, Object>();
        String[] required = REQUIRED.get(service + "/" + action);
        // Also catches an action number that belongs to a different service.
        if (required == null) {
            Log.w(TAG, service + ": unknown action " + action);
            return RESULT_INVALID_PARAM;
        }
        for (String key : required) {
            // A key present with a null value counts as missing.
            if (params.get(key) == null) {
                Log.w(TAG, service + " " + action + ": missing " + key);
                return RESULT_INVALID_PARAM;
            }
        }
        // Every entry is checked, not just required ones, e.g. an "index" passed as the String "5"
        // fails with RESULT_INVALID_PARAM.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Class<?> type = PARAM_TYPES.get(entry.getKey());
            // Null values are skipped here: required keys were already rejected when null, and an
            // optional null entry passes.
            if (type != null && entry.getValue() != null && !type.isInstance(entry.getValue())) {
                Log.w(TAG, service + " " + action + ": " + entry.getKey() + " is not a " + type.getSimpleName());
                return RESULT_INVALID_PARAM;
            }
        }

        // Session actions are decided before the connection check, so CONNECT works while
        // disconnected and DISCONNECT while the socket is still opening; MODIFY_USER falls through
        // to the normal path.
        if (service.equals(SESSION)) {
            if (action == TalkSession.Action.CONNECT) {
                return connect(params);
            } else if (action == TalkSession.Action.DISCONNECT) {
                return disconnect(params);
            } else if (action == TalkSession.Action.GET_TALK_SESSION_STATE) {
                // The state comes from this object, not the server, and reaches the listener on a
                // later main-loop turn, after execute has returned.
                Map<String, Object> map = new HashMap<>();
                map.put("talkSessionState", state);
                deliver(SESSION, action, new Result(RESULT_SUCCESS, "Success"), params, map);
                return RESULT_SUCCESS;
            }
        }
        // SESSION_CONNECTED is not enough: requests wait until the server has answered CONNECT
        // successfully.
        if (state != TalkSession.TalkSessionState.TALK_CONNECTED) {
            Log.w(TAG, service + " " + action + ": the talk session is not connected");
            return RESULT_INVALID_STATE;
        }
        // Validation already guaranteed that talkRoomID or channelTalkRoomID is present and of its
        // type, so the casts in passesSpamPolicy hold. add() runs only for messages that passed
        // every earlier check.
        if (isSendMessage(service, action) && !passesSpamPolicy(service, params)) {
            Log.w(TAG, service + ": the room's spam policy refused the message");
            return RESULT_SPAM;
        }
        // The caller's map itself is kept: it is serialized later on the io thread and returned as
        // requestParams, so changes the caller makes after execute show up in both.
        send(service, action, params, params);
        return RESULT_SUCCESS;
    }

    /**
     * World talk messages are never matched against spam policies; only talk and channel talk
     * rooms are.
     */
    private static boolean isSendMessage(String service, int action) {
        return (service.equals(TALK) && action == Talk.Action.SEND_MESSAGE)
                || (service.equals(CHANNEL_TALK) && action == ChannelTalk.Action.SEND_MESSAGE);
    }

    /**
     * A room with a spam policy applied (by tag, or for talk rooms also by type) takes a message
     * only while the policy's add() lets it.
     */
    private boolean passesSpamPolicy(String service, Map<String, Object> params) {
        Integer policyNumber;
        if (service.equals(TALK)) {
            Talk.TalkRoomID roomID = (Talk.TalkRoomID) params.get("talkRoomID");
            // A tag match wins over a type match, e.g. a room whose tag maps to policy 2 and whose
            // type maps to policy 5 uses policy 2.
            policyNumber = roomTagMapOfTalk.get(roomID.getRoomTag());
            if (policyNumber == null) {
                policyNumber = roomTypeMapOfTalk.get(roomID.getRoomType());
            }
        } else {
            policyNumber = roomTagMapOfChannelTalk.get(((ChannelTalk.ChannelTalkRoomID) params.get("channelTalkRoomID")).getRoomTag());
        }
        // A room mapped to a number with no cached policy, e.g. one removed by
        // REMOVE_SPAM_POLICIES, lets the message through.
        TalkConfiguration.SpamPolicy policy = policyNumber == null ? null : spamPolicies.get(policyNumber);
        return policy == null || policy.add();
    }

    private int connect(final Map<String, Object> params) {
        // NONE and SESSION_DISCONNECTED both allow a new CONNECT.
        if (state == TalkSession.TalkSessionState.SESSION_CONNECTED || state == TalkSession.TalkSessionState.TALK_CONNECTED) {
            Log.w(TAG, "CONNECT: already connected");
            return RESULT_INVALID_STATE;
        }
        SessionImpl session = SessionImpl.getInstance();
        final String playerID = session.getPlayerID();
        final String gameToken = session.getGameToken();
        // A null or empty player ID or game token refuses CONNECT before any socket is made.
        if (playerID == null || playerID.isEmpty() || gameToken == null || gameToken.isEmpty()) {
            Log.w(TAG, "CONNECT: not signed in");
            return RESULT_INVALID_STATE;
        }
        final String host = session.getUrl("talkHost");
        final int port;
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing talkPort and a bad one are both refused here.
            port = Integer.parseInt(session.getUrl("talkPort"));
        } catch (NumberFormatException e) {
            Log.w(TAG, "CONNECT: no talk server in the constants");
            return RESULT_INVALID_STATE;
        }
        if (host == null || host.isEmpty()) {
            Log.w(TAG, "CONNECT: no talk server in the constants");
            return RESULT_INVALID_STATE;
        }

        // Each callback needs the TCPSession it belongs to, but that object exists only after its
        // constructor returns; the one-element array is filled right after, before connect runs on
        // the io thread.
        final TCPSession[] self = new TCPSession[1];
        final TCPSession tcp = new TCPSession(host, port, new TCPSession.TCPSessionListener() {
            @Override
            public void onReceived(JSONObject packet) {
                received(self[0], packet);
            }

            @Override
            public void onClosed(IOException cause) {
                closed(self[0], cause);
            }
        });
        self[0] = tcp;
        // Publishing the session and the state before the io task starts means a second CONNECT
        // meanwhile is refused and DISCONNECT can stop this one.
        tcpSession = tcp;
        state = TalkSession.TalkSessionState.SESSION_CONNECTED;
        // connect() blocks, so it runs on the io thread and execute can return RESULT_SUCCESS at
        // once.
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp.connect();
                } catch (IOException e) {
                    Log.w(TAG, "CONNECT: " + e);
                    // failConnect does nothing if DISCONNECT or another CONNECT has already
                    // replaced tcpSession.
                    failConnect(tcp, params, e);
                    return;
                }
                // Reports the state as it is now, normally SESSION_CONNECTED; TALK_CONNECTED
                // follows only from answered.
                changedState(TalkSession.ChangedStateReason.NORMAL);
                // The wire copy adds the credentials, so playerID, gameToken and gameCode are sent
                // while the map delivered back as requestParams stays the caller's own.
                Map<String, Object> hello = new HashMap<>(params);
                hello.put("playerID", playerID);
                hello.put("gameToken", gameToken);
                hello.put("gameCode", Configuration.getGameCode());
                // Called directly because this already runs on the io thread; the answer's seq
                // leads back to params.
                sendNow(tcp, SESSION, TalkSession.Action.CONNECT, hello, params);
            }
        });
        return RESULT_SUCCESS;
    }

    private void failConnect(TCPSession tcp, Map<String, Object> params, Exception e) {
        // The check and reset take the lock because execute and the reader thread change the same
        // fields.
        synchronized (this) {
            if (tcpSession != tcp) {
                return;
            }
            tcpSession = null;
            // NONE, not SESSION_DISCONNECTED, marks a connection that never opened.
            state = TalkSession.TalkSessionState.NONE;
        }
        tcp.close();
        // Reported as CONNECT's answer with RESULT_NETWORK_ERROR and the exception text as
        // message; no CHANGED_STATE is sent for this failure.
        deliver(SESSION, TalkSession.Action.CONNECT, new Result(RESULT_NETWORK_ERROR, String.valueOf(e)), params, new HashMap<String, Object>());
    }

    private int disconnect(Map<String, Object> params) {
        // Any non-null session counts, so DISCONNECT also stops a CONNECT still opening; answers
        // from that session are then dropped as stale.
        if (tcpSession == null) {
            Log.w(TAG, "DISCONNECT: not connected");
            return RESULT_INVALID_STATE;
        }
        final TCPSession tcp = tcpSession;
        tcpSession = null;
        state = TalkSession.TalkSessionState.SESSION_DISCONNECTED;
        // Requests still awaiting answers lose their entries, so no answer is ever matched to
        // them.
        pending.clear();
        // The close is queued behind any writes already on the io thread.
        io.execute(new Runnable() {
            @Override
            public void run() {
                tcp.close();
            }
        });
        // The DISCONNECT answer and CHANGED_STATE are posted without waiting for the queued close
        // to run.
        deliver(SESSION, TalkSession.Action.DISCONNECT, new Result(RESULT_SUCCESS, "Success"), params, new HashMap<String, Object>());
        changedState(TalkSession.ChangedStateReason.NORMAL);
        return RESULT_SUCCESS;
    }

    /**
     * The connection ended without DISCONNECT: the session is disconnected, pending requests are
     * dropped, and the game may CONNECT again.
     */
    private void closed(TCPSession tcp, IOException cause) {
        // The identity check drops a close from a session that DISCONNECT or a new CONNECT already
        // replaced, so a DISCONNECT is not reported a second time as DISCONNECTED.
        synchronized (this) {
            if (tcpSession != tcp) {
                return;
            }
            tcpSession = null;
            state = TalkSession.TalkSessionState.SESSION_DISCONNECTED;
            pending.clear();
        }
        Log.w(TAG, "The talk server closed the session: " + cause);
        // Sent as the DISCONNECTED event with no requestParams, since no request caused it.
        deliver(SESSION, TalkSession.TalkSessionListener.DISCONNECTED,
                new Result(RESULT_NETWORK_ERROR, "The talk server closed the session"), null, new HashMap<String, Object>());
        changedState(TalkSession.ChangedStateReason.NORMAL);
    }

    /** CHANGED_STATE with the state as it is now. */
    private void changedState(int reason) {
        // Both values are read now, so a state change before the main thread runs this event does
        // not alter it.
        Map<String, Object> map = new HashMap<>();
        map.put("talkSessionState", state);
        map.put("changedStateReason", reason);
        // A null result leaves "result" out of the map, unlike every other delivery.
        deliver(SESSION, TalkSession.TalkSessionListener.CHANGED_STATE, null, null, map);
    }

    /**
     * wire is what gets serialized and params what comes back as requestParams; execute passes one
     * map for both, while connect passes a copy with credentials as wire.
     */
    private void send(final String service, final int action, final Map<String, Object> wire, final Map<String, Object> params) {
        // The session is captured now, under execute's lock, so a request is written to the
        // session it was checked against even if DISCONNECT or a reconnect follows.
        final TCPSession tcp = tcpSession;
        io.execute(new Runnable() {
            @Override
            public void run() {
                sendNow(tcp, service, action, wire, params);
            }
        });
    }

    /** On the io thread. A request that cannot be written is answered with a network error. */
    private void sendNow(TCPSession tcp, String service, int action, Map<String, Object> wire, Map<String, Object> params) {
        // The entry is stored before the write, so an answer that comes back quickly finds it.
        int id = seq.incrementAndGet();
        pending.put(id, new Object[]{service, action, params});
        JSONObject packet = new JSONObject();
        try {
            packet.put("seq", id).put("service", service).put("action", action).put("params", toJSON(wire));
        } catch (JSONException e) {
            Log.w(TAG, "Bad request: " + e);
        }
        // The failure is delivered only if pending still held the entry, so a request never gets
        // both an answer and this error.
        if (!tcp.send(packet) && pending.remove(id) != null) {
            deliver(service, action, new Result(RESULT_NETWORK_ERROR, "Not sent"), params, new HashMap<String, Object>());
        }
    }

    // ---- answers and pushes (reader thread) ----

    @SuppressWarnings("unchecked")
    private void received(TCPSession tcp, JSONObject packet) {
        // Packets from a session that is no longer current are ignored.
        if (tcp != tcpSession) {
            return;
        }
        String service = packet.optString("service");
        // A missing event reads as 0, and missing data as null, which typed turns into an empty
        // map.
        int event = packet.optInt("event");
        Map<String, Object> map = typed(packet.optJSONObject("data"));
        // A packet without seq is a push: delivered as a success with no requestParams.
        if (!packet.has("seq")) {
            // A RECEIVED_REGISTER_DEVICE push also emits CHANGED_STATE with that reason, posted
            // before the push itself.
            if (service.equals(APP_SUPPORT) && event == TalkAppSupport.TalkAppSupportListener.RECEIVED_REGISTER_DEVICE) {
                changedState(TalkSession.ChangedStateReason.RECEIVED_REGISTER_DEVICE);
            }
            deliver(service, event, new Result(RESULT_SUCCESS, "Success"), null, map);
            return;
        }
        // An answer with an unknown seq, already answered or dropped by DISCONNECT or a close, is
        // ignored.
        Object[] request = pending.remove(packet.optInt("seq"));
        if (request == null) {
            return;
        }
        // An errorCode of 0 or none is success; any other becomes the detail code, e.g. errorCode
        // 4001 gives Result(65538, 4001, errorMessage).
        int errorCode = packet.optInt("errorCode");
        Result result = errorCode == 0 ? new Result(RESULT_SUCCESS, "Success")
                : new Result(RESULT_NETWORK_ERROR, errorCode, packet.optString("errorMessage"));
        // The listener gets the map the caller passed to execute, not the wire copy.
        Map<String, Object> params = (Map<String, Object>) request[2];
        if (errorCode == 0) {
            // answered updates the state and caches under the lock before deliver posts the
            // answer, so a listener reading or executing from the callback sees the change.
            answered(service, event, params, map);
        } else if (service.equals(SESSION) && event == TalkSession.Action.CONNECT) {
            synchronized (this) {
                if (tcpSession != null) {
                    tcpSession.close();
                }
                tcpSession = null;
                state = TalkSession.TalkSessionState.NONE;
            }
        }
        // Routed by the answer's own service and event.
        deliver(service, event, result, params, map);
    }

    /** What a successful answer changes here: the session state and the spam policy cache. */
    @SuppressWarnings("unchecked")
    private synchronized void answered(String service, int event, Map<String, Object> params, Map<String, Object> map) {
        // A successful CONNECT answer sets TALK_CONNECTED; changedState runs inside the lock but
        // only posts.
        if (service.equals(SESSION) && event == TalkSession.Action.CONNECT) {
            state = TalkSession.TalkSessionState.TALK_CONNECTED;
            changedState(TalkSession.ChangedStateReason.NORMAL);
        }
        if (!service.equals(CONFIGURATION)) {
            return;
        }
        switch (event) {
            // SET adds or replaces the caller's policies by number, going by the request rather
            // than the answer's data.
            case TalkConfiguration.Action.SET_SPAM_POLICIES:
                for (TalkConfiguration.SpamPolicy policy : (List<TalkConfiguration.SpamPolicy>) params.get("spamPolicyList")) {
                    spamPolicies.put(policy.getPolicyNumber(), policy);
                }
                break;
            // Each number is unboxed from any Number, e.g. a Long 3 removes policy 3.
            case TalkConfiguration.Action.REMOVE_SPAM_POLICIES:
                for (Object number : (List<Object>) params.get("policyNumberList")) {
                    spamPolicies.remove(((Number) number).intValue());
                }
                break;
            // GET replaces the whole cache with the server's list, which typed already turned into
            // SpamPolicy objects.
            case TalkConfiguration.Action.GET_SPAM_POLICIES:
                spamPolicies.clear();
                for (TalkConfiguration.SpamPolicy policy : (List<TalkConfiguration.SpamPolicy>) map.get("spamPolicyList")) {
                    spamPolicies.put(policy.getPolicyNumber(), policy);
                }
                break;
            // APPLY merges only the maps the caller passed; putAll skips a missing one, and a room
            // already mapped moves to the new policy number.
            case TalkConfiguration.Action.APPLY_SPAM_POLICY_TO_ROOM:
                putAll(roomTagMapOfChannelTalk, (Map<Object, Object>) params.get("roomTagMapOfChannelTalk"), false);
                putAll(roomTagMapOfTalk, (Map<Object, Object>) params.get("roomTagMapOfTalk"), false);
                putAll(roomTypeMapOfTalk, (Map<Object, Object>) params.get("roomTypeMapOfTalk"), true);
                break;
            // RELEASE removes by the list elements as given; room type keys are Integers, so
            // talkRoomTypeList needs Integer values to match, e.g. a Long 5 leaves key 5 in place.
            case TalkConfiguration.Action.RELEASE_SPAM_POLICY_TO_ROOM:
                removeAll(roomTagMapOfChannelTalk, (List<Object>) params.get("channelTalkRoomTagList"));
                removeAll(roomTagMapOfTalk, (List<Object>) params.get("talkRoomTagList"));
                removeAll(roomTypeMapOfTalk, (List<Object>) params.get("talkRoomTypeList"));
                break;
            // GET clears all three room maps and refills them from the answer, so any room absent
            // from it loses its policy.
            case TalkConfiguration.Action.GET_SPAM_POLICY_TO_ROOM:
                roomTagMapOfChannelTalk.clear();
                roomTagMapOfTalk.clear();
                roomTypeMapOfTalk.clear();
                putAll(roomTagMapOfChannelTalk, (Map<Object, Object>) map.get("roomTagMapOfChannelTalk"), false);
                putAll(roomTagMapOfTalk, (Map<Object, Object>) map.get("roomTagMapOfTalk"), false);
                putAll(roomTypeMapOfTalk, (Map<Object, Object>) map.get("roomTypeMapOfTalk"), true);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static void putAll(Map<?, Integer> target, Map<Object, Object> source, boolean intKeys) {
        // A map the caller or server did not send leaves the target unchanged.
        if (source == null) {
            return;
        }
        for (Map.Entry<Object, Object> entry : source.entrySet()) {
            // Keys become strings, or Integers when intKeys is set, e.g. "7" becomes 7; a
            // non-numeric key then throws NumberFormatException. Values may be any Number and are
            // cut to int.
            Object key = intKeys ? Integer.valueOf(entry.getKey().toString()) : entry.getKey().toString();
            ((Map<Object, Integer>) target).put(key, ((Number) entry.getValue()).intValue());
        }
    }

    private static void removeAll(Map<?, Integer> target, List<Object> keys) {
        // A null list leaves the map unchanged.
        if (keys != null) {
            for (Object key : keys) {
                target.remove(key);
            }
        }
    }

    /** Hands (event, map) to the service's listener on the main thread; result and requestParams are added when given. */
    private void deliver(final String service, final int event, Result result, Map<String, Object> params, final Map<String, Object> map) {
        // The map is filled in place, so every caller passes a fresh one.
        if (result != null) {
            map.put("result", result);
        }
        if (params != null) {
            map.put("requestParams", params);
        }
        // The listener is looked up when the runnable runs, not now; an event for a service with
        // no listener at that moment is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, service + " event " + event + " " + map);
                // The lock is held while the listener runs; a listener that calls execute
                // re-enters it on the same thread, which Java's monitors allow.
                synchronized (TalkManager.this) {
                    if (service.equals(TALK) && talkListener != null) {
                        talkListener.onReceived(event, map);
                    } else if (service.equals(WORLD_TALK) && worldTalkListener != null) {
                        worldTalkListener.onReceived(event, map);
                    } else if (service.equals(CHANNEL_TALK) && channelTalkListener != null) {
                        channelTalkListener.onReceived(event, map);
                    } else if (service.equals(APP_SUPPORT) && talkAppSupportListener != null) {
                        talkAppSupportListener.onReceived(event, map);
                    } else if (service.equals(CONFIGURATION) && talkConfigurationListener != null) {
                        talkConfigurationListener.onReceived(event, map);
                    } else if (service.equals(SESSION) && talkSessionListener != null) {
                        talkSessionListener.onReceived(event, map);
                    }
                }
            }
        });
    }

    // ---- JSON ----

    /** Maps become objects, lists arrays, TalkData its JSON; other values stay as they are. */
    static Object toJSON(Object object) throws JSONException {
        // Recursive, so nested maps and lists are converted at any depth; keys go through
        // String.valueOf, e.g. Integer 5 becomes "5".
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object element : (Iterable<?>) object) {
                json.put(toJSON(element));
            }
            return json;
        } else if (object instanceof TalkData) {
            return ((TalkData) object).toJSONObject();
        }
        // Strings, numbers, booleans and null are left for JSONObject.put to handle.
        return object;
    }

    /** The answer's values under the keys the bridges read, as the types they cast to. */
    private static Map<String, Object> typed(JSONObject data) {
        Map<String, Object> map = new HashMap<>();
        if (data == null) {
            return map;
        }
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = data.opt(key);
            // object and array are null when the value has another type; the single-object
            // constructors below then receive null.
            JSONObject object = data.optJSONObject(key);
            JSONArray array = data.optJSONArray(key);
            switch (key) {
                case "talkRoom":
                    map.put(key, new Talk.TalkRoom(object));
                    break;
                case "talkRoomID":
                    map.put(key, new Talk.TalkRoomID(object));
                    break;
                case "talkMessage":
                    map.put(key, new Talk.TalkMessage(object));
                    break;
                case "talkUser":
                    map.put(key, new Talk.TalkUser(object));
                    break;
                case "channelTalkRoomID":
                    map.put(key, new ChannelTalk.ChannelTalkRoomID(object));
                    break;
                case "talkRoomList":
                    // A list key whose value is not an array maps to null, and list skips elements
                    // that are not objects.
                    map.put(key, list(array, json -> new Talk.TalkRoom(json)));
                    break;
                case "talkRoomIDList":
                    map.put(key, list(array, json -> new Talk.TalkRoomID(json)));
                    break;
                case "talkMessageList":
                    map.put(key, list(array, json -> new Talk.TalkMessage(json)));
                    break;
                case "talkUserList":
                    map.put(key, list(array, json -> new Talk.TalkUser(json)));
                    break;
                case "failedTalkUserList":
                    map.put(key, list(array, json -> new Talk.FailedTalkUser(json)));
                    break;
                case "failedTalkRoomIDList":
                    map.put(key, list(array, json -> new Talk.FailedTalkRoomID(json)));
                    break;
                case "propertyList":
                    map.put(key, list(array, json -> new TCPSession.Property(json)));
                    break;
                case "channelTalkRoomIDList":
                    map.put(key, list(array, json -> new ChannelTalk.ChannelTalkRoomID(json)));
                    break;
                case "simpleTalkRoomList":
                    map.put(key, list(array, json -> new TalkAppSupport.SimpleTalkRoom(json)));
                    break;
                case "spamPolicyList":
                    map.put(key, list(array, json -> new TalkConfiguration.SpamPolicy(json)));
                    break;
                case "blockHistoryList":
                    map.put(key, list(array, json -> new TalkConfiguration.BlockHistory(json)));
                    break;
                case "roomTagMapOfChannelTalk":
                case "roomTagMapOfTalk":
                case "roomTypeMapOfTalk":
                    Map<Object, Integer> roomMap = new HashMap<>();
                    // A room map value that is not an object yields an empty map.
                    for (Iterator<String> it = object == null ? new ArrayList<String>().iterator() : object.keys(); it.hasNext(); ) {
                        String roomKey = it.next();
                        // roomTypeMapOfTalk keys become Integers, matching how putAll stores them;
                        // a value that is not numeric reads as 0.
                        roomMap.put(key.equals("roomTypeMapOfTalk") ? Integer.valueOf(roomKey) : roomKey, object.optInt(roomKey));
                    }
                    map.put(key, roomMap);
                    break;
                case "lastReadMessageIndex":
                case "index":
                    // Indices always arrive as Long, e.g. 42 becomes 42L.
                    map.put(key, data.optLong(key));
                    break;
                default:
                    // Other arrays become lists of raw values, which may be JSONObject or
                    // JSONArray; anything else stays as org.json gives it, including
                    // JSONObject.NULL for a JSON null.
                    if (array != null) {
                        List<Object> values = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            values.add(array.opt(i));
                        }
                        map.put(key, values);
                    } else {
                        map.put(key, value);
                    }
                    break;
            }
        }
        return map;
    }

    private static <T> List<T> list(JSONArray array, ReaderOf<T> reader) {
        // A missing array gives null rather than an empty list.
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                list.add(reader.read(json));
            }
        }
        return list;
    }

    /**
     * Turns one JSON object into a model value; typed passes each type's JSON constructor as a
     * lambda.
     */
    private interface ReaderOf<T> {
        T read(JSONObject json);
    }
}

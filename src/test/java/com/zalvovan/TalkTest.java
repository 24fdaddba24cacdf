/*
 * Exercises the talk bridges NMGTalkUnity and NMGWorldTalkUnity and the talk facades against the
 * talk server on the local server. Peer sockets act as other players, or as other sessions of the
 * same player. The facade listeners put every (event, map) into events under "service:event".
 * event takes out the oldest entry, last looks at the newest, and answer runs an action and waits
 * for the event whose value equals the action. Bridge output to Unity is read by unity, which
 * matches responseType. A talk session must be connected before actions succeed: WorldTalk answers
 * RESULT_INVALID_STATE beforehand. tearDown disconnects, closes the peers and removes every
 * listener.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.ChannelTalk.ChannelTalkListener;
import com.zalvovan.TalkAppSupport.TalkAppSupportListener;
import com.zalvovan.TalkConfiguration.TalkConfigurationListener;
import com.zalvovan.TalkSession.TalkSessionListener;
import com.zalvovan.WorldTalk.WorldTalkListener;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.talk.TalkManager;
import com.zalvovan.unity.NMGTalkUnity;
import com.zalvovan.unity.NMGWorldTalkUnity;

import hk.com.pridera.bbm3.HostSupport;
import hk.com.pridera.bbm3.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;
import standin.server.TalkServer;

/** The talk calls: the Unity bridges and the public facades against the talk server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private StandInServer server;
    /**
     * Each Peer created in a test is kept here so tearDown can close its socket.
     */
    private final List<Peer> peers = new ArrayList<>();
    /** Every (event, map) the facade listeners got, as "service:event" -> maps. */
    private final Map<String, List<Map<String, Object>>> events = Collections.synchronizedMap(new HashMap<>());

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        Robolectric.buildActivity(MainActivity.class).setup();
        // peer parses the talkPort address and connect needs a player ID, so setup waits until the
        // session has both.
        assertTrue(HostSupport.waitFor(() -> !empty(SessionImpl.getInstance().getPlayerID())
                && !empty(SessionImpl.getInstance().getUrl("talkPort"))));
        UnityPlayer.clearMessages();
        // Every test records session events, because connect waits for CONNECTED and for a
        // CHANGED_STATE of TALK_CONNECTED.
        TalkSession.setTalkSessionListener((event, map) -> record("session", event, map));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects before closing the peers and removing the listeners. The listeners are set
        // through static methods, so leaving one would record into a later test's map.
        TalkSession.execute(TalkSession.Action.DISCONNECT, null);
        for (Peer peer : peers) peer.socket.close();
        HostSupport.settle();
        TalkSession.removeTalkSessionListener();
        WorldTalk.removeWorldTalkListener();
        ChannelTalk.removeChannelTalkListener();
        TalkAppSupport.removeTalkAppSupportListener();
        TalkConfiguration.removeTalkConfigurationListener();
        Talk.removeTalkListener();
        server.stop();
    }

    // ---- calls ----

    @Test
    public void talkBridge_messageToRoomReachesListener() throws Exception {
        Peer other = peer("OTHER");
        // Registers bridge handler 7, so the talk events reach Unity as messages carrying a
        // responseType.
        NMGTalkUnity.nmg_talk_setTalkListener(7);
        assertEquals(java.util.Locale.getDefault().getLanguage(), NMGTalkUnity.nmg_talk_getISO2LanguageCode());
        connect();

        // OTHER is connected through a peer and NOBODY is not. The room lists two users, and
        // NOBODY comes back in failedTalkUserList.
        assertEquals(TalkManager.RESULT_SUCCESS, NMGTalkUnity.nmg_talk_execute(Talk.Action.CREATE_TALK_ROOM, q("{'talkRoom':{'Title':'Party',"
                + "'TalkRoomID':{'RoomType':2,'RoomTag':'party'}},'talkUserList':[{'PlayerID':'OTHER'},{'PlayerID':'NOBODY'}]}")));
        JSONObject created = unity(Talk.TalkListener.CREATED_TALK_ROOM);
        JSONObject room = created.getJSONObject("talkRoom");
        assertEquals(0, created.getJSONObject("result").getInt("code"));
        assertEquals(2, room.getJSONArray("TalkUserList").length());
        assertEquals("NOBODY", created.getJSONArray("failedTalkUserList").getJSONObject(0)
                .getJSONObject("TalkUser").getString("PlayerID"));
        JSONObject roomID = room.getJSONObject("TalkRoomID");
        // OTHER is told it joined, which has to happen before it can receive the room's messages.
        other.push("talk", Talk.TalkListener.RECEIVED_JOINED_TALK_ROOM);

        assertEquals(TalkManager.RESULT_SUCCESS, NMGTalkUnity.nmg_talk_execute(Talk.Action.SEND_MESSAGE, q("{'talkRoomID':" + roomID + ",'talkMessage':{'Message':'hi'}}")));
        // The first message in the new room gets Index 1.
        assertEquals(1, unity(Talk.TalkListener.SENT).getJSONObject("talkMessage").getLong("Index"));
        JSONObject pushed = other.push("talk", Talk.TalkListener.RECEIVED_TALK_MESSAGE);
        assertEquals("hi", pushed.getJSONObject("talkMessage").getString("Message"));

        // A message from OTHER reaches Unity with OTHER as its TalkUser.
        other.request("talk", Talk.Action.SEND_MESSAGE, msg("hello back").put("talkRoomID", roomID));
        JSONObject received = unity(Talk.TalkListener.RECEIVED_TALK_MESSAGE).getJSONObject("talkMessage");
        assertEquals("hello back", received.getString("Message"));
        assertEquals("OTHER", received.getJSONObject("TalkUser").getString("PlayerID"));

        // Bad JSON: the bridge passes an empty map, which lacks the action's parameters.
        assertEquals(TalkManager.RESULT_INVALID_PARAM, NMGTalkUnity.nmg_talk_execute(Talk.Action.SEND_MESSAGE, "{not json"));
        // Null parameters are refused in the same way as unreadable JSON.
        assertEquals(TalkManager.RESULT_INVALID_PARAM, NMGTalkUnity.nmg_talk_execute(Talk.Action.SEND_MESSAGE, null));
        // Removing returns true while a listener is set and false once none is left.
        assertTrue(NMGTalkUnity.nmg_talk_removeTalkListener());
        assertFalse(NMGTalkUnity.nmg_talk_removeTalkListener());
    }

    @Test
    public void worldTalkBridge_sentToSenderAndReceivedByAnotherSession() throws Exception {
        Peer other = peer("OTHER");
        NMGWorldTalkUnity.nmg_worldtalk_setWorldTalkListener(9);
        connect();

        // The sent event echoes the propertyList, both at the top level and inside requestParams.
        assertEquals(TalkManager.RESULT_SUCCESS, NMGWorldTalkUnity.nmg_worldtalk_execute(WorldTalk.Action.SEND_MESSAGE,
                q("{'talkMessage':{'Message':'hello world'},'propertyList':[{'Key':'color','Value':'red'}]}")));
        JSONObject sent = unity(WorldTalkListener.SENT);
        assertEquals("hello world", sent.getJSONObject("talkMessage").getString("Message"));
        assertEquals("red", sent.getJSONArray("propertyList").getJSONObject(0).getString("Value"));
        assertEquals("red", sent.getJSONObject("requestParams").getJSONArray("propertyList").getJSONObject(0).getString("Value"));
        // OTHER receives the message as sent by the local player's ID.
        JSONObject pushed = other.push("worldTalk", WorldTalkListener.RECEIVED_WORLD_TALK_MESSAGE);
        assertEquals(SessionImpl.getInstance().getPlayerID(),
                pushed.getJSONObject("talkMessage").getJSONObject("TalkUser").getString("PlayerID"));

        other.request("worldTalk", WorldTalk.Action.SEND_MESSAGE, msg("yo"));
        assertEquals("yo", unity(WorldTalkListener.RECEIVED_WORLD_TALK_MESSAGE).getJSONObject("talkMessage").getString("Message"));
        // A missing talkMessage is refused with RESULT_INVALID_PARAM.
        assertEquals(TalkManager.RESULT_INVALID_PARAM, NMGWorldTalkUnity.nmg_worldtalk_execute(WorldTalk.Action.SEND_MESSAGE, null));
        assertTrue(NMGWorldTalkUnity.nmg_worldtalk_removeWorldTalkListener());
    }

    @Test
    public void talkSession_actionsAndOtherSessionEvents() throws Exception {
        // Before any connect, actions are refused with RESULT_INVALID_STATE.
        assertEquals(TalkManager.RESULT_INVALID_STATE, WorldTalk.execute(WorldTalk.Action.SEND_MESSAGE,
                map("talkMessage", new Talk.TalkMessage("too early"))));
        TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, null);
        // NONE in a new process; SESSION_DISCONNECTED after an earlier test's DISCONNECT.
        Object state = event("session", TalkSession.Action.GET_TALK_SESSION_STATE).get("talkSessionState");
        assertTrue(state.equals(TalkSession.TalkSessionState.NONE) || state.equals(TalkSession.TalkSessionState.SESSION_DISCONNECTED));

        Map<String, Object> connected = connect();
        // Connecting again while connected is refused with RESULT_INVALID_STATE.
        assertEquals(TalkManager.RESULT_INVALID_STATE, TalkSession.execute(TalkSession.Action.CONNECT, null));
        assertTrue(connected.get("talkUser") instanceof Talk.TalkUser);
        assertTrue(connected.get("requestParams") instanceof Map);

        // The TalkUser's player ID is left empty, and only the nickname changes.
        assertEquals(TalkManager.RESULT_SUCCESS, TalkSession.execute(TalkSession.Action.MODIFY_USER, map("talkUser", new Talk.TalkUser("", "Neo"))));
        assertEquals("Neo", ((Talk.TalkUser) event("session", TalkSessionListener.MODIFIED_USER).get("talkUser")).getNickname());

        // A peer with the same player ID counts as another session of this player, which is
        // reported before that session acts.
        Peer same = peer(SessionImpl.getInstance().getPlayerID());
        event("session", TalkSessionListener.CONNECTED_FROM_ANOTHER_SESSION);
        // A change made by the other session comes back as MODIFIED_USER_BY_ANOTHER_SESSION, not
        // as MODIFIED_USER.
        same.request("talkSession", TalkSession.Action.MODIFY_USER, new JSONObject().put("talkUser", new JSONObject().put("Nickname", "Trinity")));
        assertEquals("Trinity", ((Talk.TalkUser) event("session", TalkSessionListener.MODIFIED_USER_BY_ANOTHER_SESSION).get("talkUser")).getNickname());
        // Closing that socket is reported as DISCONNECTED_FROM_ANOTHER_SESSION.
        same.socket.close();
        event("session", TalkSessionListener.DISCONNECTED_FROM_ANOTHER_SESSION);

        assertEquals(TalkManager.RESULT_SUCCESS, TalkSession.execute(TalkSession.Action.DISCONNECT, null));
        assertTrue(((Result) event("session", TalkSessionListener.DISCONNECTED).get("result")).isSuccess());
        assertEquals(TalkSession.TalkSessionState.SESSION_DISCONNECTED, lastState());
        // Once disconnected, a second DISCONNECT is refused.
        assertEquals(TalkManager.RESULT_INVALID_STATE, TalkSession.execute(TalkSession.Action.DISCONNECT, null));
    }

    @Test
    public void channelTalk_eachActionAnswered() throws Exception {
        ChannelTalk.setChannelTalkListener((event, map) -> record("channel", event, map));
        connect();
        Peer other = peer("OTHER");
        // The peer and the facade address the same channel, one through this JSON and the other
        // through the object built from it.
        JSONObject channelJSON = new JSONObject().put("WorldID", "1").put("RoomTag", "guild").put("ChannelNumber", 3);
        ChannelTalk.ChannelTalkRoomID channel = new ChannelTalk.ChannelTalkRoomID(channelJSON);

        assertTrue(answer("channel", ChannelTalk.Action.JOIN, map("channelTalkRoomID", channel)).get("channelTalkRoomID") instanceof ChannelTalk.ChannelTalkRoomID);
        // OTHER joining the same channel is reported locally with OTHER as the talkUser.
        other.request("channelTalk", ChannelTalk.Action.JOIN, new JSONObject().put("channelTalkRoomID", channelJSON));
        assertEquals("OTHER", ((Talk.TalkUser) event("channel", ChannelTalkListener.RECEIVED_JOINED).get("talkUser")).getPlayerID());

        Map<String, Object> send = map("channelTalkRoomID", channel);
        send.put("talkMessage", new Talk.TalkMessage("to the guild"));
        answer("channel", ChannelTalk.Action.SEND_MESSAGE, send);
        assertEquals("to the guild", other.push("channelTalk", ChannelTalkListener.RECEIVED_CHANNEL_TALK_MESSAGE)
                .getJSONObject("talkMessage").getString("Message"));
        other.request("channelTalk", ChannelTalk.Action.SEND_MESSAGE, msg("back").put("channelTalkRoomID", channelJSON));
        assertEquals("back", ((Talk.TalkMessage) event("channel", ChannelTalkListener.RECEIVED_CHANNEL_TALK_MESSAGE)
                .get("talkMessage")).getMessage());

        // Only the one joined channel is listed, which confirms the join above.
        assertEquals(1, ((List<?>) answer("channel", ChannelTalk.Action.REQUEST_JOINED_CHANNEL_TALK_ROOMS, null).get("channelTalkRoomIDList")).size());
        // OTHER's leave arrives as RECEIVED_LEAVED before the local player leaves too.
        other.request("channelTalk", ChannelTalk.Action.LEAVE, new JSONObject().put("channelTalkRoomID", channelJSON));
        event("channel", ChannelTalkListener.RECEIVED_LEAVED);
        answer("channel", ChannelTalk.Action.LEAVE, map("channelTalkRoomID", channel));
        assertTrue(ChannelTalk.removeChannelTalkListener());
    }

    @Test
    public void talkAppSupport_eachActionAnswered() throws Exception {
        TalkAppSupport.setTalkAppSupportListener((event, map) -> record("app", event, map));
        connect();
        // A second session of the local player, so device registration can be seen from both
        // sides.
        Peer same = peer(SessionImpl.getInstance().getPlayerID());

        answer("app", TalkAppSupport.Action.REGISTER_DEVICE, map("deviceToken", "token-1"));
        same.push("talkAppSupport", TalkAppSupportListener.RECEIVED_REGISTER_DEVICE);
        // A registration from the other session raises RECEIVED_REGISTER_DEVICE locally, plus a
        // session state change giving that reason. last is used because state changes pile up.
        same.request("talkAppSupport", TalkAppSupport.Action.REGISTER_DEVICE, new JSONObject().put("deviceToken", "token-2"));
        event("app", TalkAppSupportListener.RECEIVED_REGISTER_DEVICE);
        assertEquals(TalkSession.ChangedStateReason.RECEIVED_REGISTER_DEVICE,
                last("session", TalkSessionListener.CHANGED_STATE).get("changedStateReason"));

        assertTrue(answer("app", TalkAppSupport.Action.REQUEST_SIMPLE_TALK_ROOMS, null).get("simpleTalkRoomList") instanceof List);
        assertTrue(answer("app", TalkAppSupport.Action.REQUEST_NOTICE_ROOM_INFO, null).get("talkRoom") instanceof Talk.TalkRoom);
        // Reading notices from index 1 gives a single message, and the read mark echoes back the
        // index it was given.
        assertEquals(1, ((List<?>) answer("app", TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES, map("index", 1L)).get("talkMessageList")).size());
        assertEquals(1L, answer("app", TalkAppSupport.Action.READ_NOTICE_MESSAGE, map("lastReadMessageIndex", 1L)).get("lastReadMessageIndex"));
        // Turning chat push off is read back as false.
        answer("app", TalkAppSupport.Action.SET_CHATTING_PUSH_ON_OFF, map("pushOnOff", false));
        assertEquals(false, answer("app", TalkAppSupport.Action.GET_CHATTING_PUSH_ON_OFF, null).get("pushOnOff"));
        // OTHER has no peer connected in this test and the local player does, so one of the two
        // users is online.
        List<Talk.TalkUser> users = Arrays.asList(new Talk.TalkUser("OTHER", ""), new Talk.TalkUser(SessionImpl.getInstance().getPlayerID(), ""));
        assertEquals(1, ((List<?>) answer("app", TalkAppSupport.Action.REQUEST_ONLINE_USERS, map("talkUserList", users)).get("talkUserList")).size());
    }

    @Test
    public void talkConfiguration_eachActionAnswered() throws Exception {
        TalkConfiguration.setTalkConfigurationListener((event, map) -> record("config", event, map));
        connect();
        Peer other = peer("OTHER");
        Peer same = peer(SessionImpl.getInstance().getPlayerID());

        // Sets policies 1 and 2 and then removes 2, so a single policy, number 1, is left.
        answer("config", TalkConfiguration.Action.SET_SPAM_POLICIES, map("spamPolicyList",
                Arrays.asList(new TalkConfiguration.SpamPolicy(1, 10, 3), new TalkConfiguration.SpamPolicy(2, 5, 1))));
        answer("config", TalkConfiguration.Action.REMOVE_SPAM_POLICIES, map("policyNumberList", Arrays.asList(2)));
        List<?> policies = (List<?>) answer("config", TalkConfiguration.Action.GET_SPAM_POLICIES, null).get("spamPolicyList");
        assertEquals(1, policies.size());
        assertEquals(1, ((TalkConfiguration.SpamPolicy) policies.get(0)).getPolicyNumber());
        // Room type 4 mapped to policy 1 reads back as the same map, and is then released.
        answer("config", TalkConfiguration.Action.APPLY_SPAM_POLICY_TO_ROOM, map("roomTypeMapOfTalk", Collections.singletonMap(4, 1)));
        assertEquals(Collections.singletonMap(4, 1), answer("config", TalkConfiguration.Action.GET_SPAM_POLICY_TO_ROOM, null).get("roomTypeMapOfTalk"));
        answer("config", TalkConfiguration.Action.RELEASE_SPAM_POLICY_TO_ROOM, map("talkRoomTypeList", Arrays.asList(4)));

        // The other session of the same player blocks OTHER. The block shows up here as an event
        // and in the block list.
        same.request("talkConfiguration", TalkConfiguration.Action.BLOCK_USER, user("OTHER"));
        event("config", TalkConfigurationListener.RECEIVED_BLOCK_USER);
        assertEquals(1, ((List<?>) answer("config", TalkConfiguration.Action.GET_BLOCK_USERS, null).get("talkUserList")).size());
        // A blocked user's world message does not reach the player.
        WorldTalk.setWorldTalkListener((event, map) -> record("world", event, map));
        other.request("worldTalk", WorldTalk.Action.SEND_MESSAGE, msg("spam"));
        // Settles instead of waiting, because the check is that no world event arrives.
        HostSupport.settle();
        assertFalse(events.containsKey("world:" + WorldTalkListener.RECEIVED_WORLD_TALK_MESSAGE));

        Map<String, Object> blocked = map("talkUser", new Talk.TalkUser("OTHER", ""));
        // Unblock, the other session hearing of it, and a block again, after which the histories
        // list two entries.
        answer("config", TalkConfiguration.Action.UNBLOCK_USER, blocked);
        same.push("talkConfiguration", TalkConfigurationListener.RECEIVED_UNBLOCK_USER);
        answer("config", TalkConfiguration.Action.BLOCK_USER, blocked);
        assertEquals(2, ((List<?>) answer("config", TalkConfiguration.Action.GET_BLOCK_HISTORIES, null).get("blockHistoryList")).size());
    }

    // ---- rules ----

    @Test
    public void requestResultCodes() throws Exception {
        connect();
        // Unknown action 99, null parameters, and a plain string in place of a TalkMessage are
        // each refused before anything is sent.
        assertEquals(TalkManager.RESULT_INVALID_PARAM, WorldTalk.execute(99, null));
        assertEquals(TalkManager.RESULT_INVALID_PARAM, WorldTalk.execute(WorldTalk.Action.SEND_MESSAGE, null));
        assertEquals(TalkManager.RESULT_INVALID_PARAM, WorldTalk.execute(WorldTalk.Action.SEND_MESSAGE, map("talkMessage", "text")));
        // A request the server refuses comes back on the listener with its error as the detail code.
        Talk.setTalkListener((event, map) -> record("talk", event, map));
        // The local call accepts leaving room R999. The server's refusal arrives later on the
        // listener as RESULT_NETWORK_ERROR with detail 404.
        assertEquals(TalkManager.RESULT_SUCCESS, Talk.execute(Talk.Action.LEAVE_TALK_ROOM, map("talkRoomID", new Talk.TalkRoomID(0, "", "R999"))));
        Result result = (Result) event("talk", Talk.TalkListener.LEFT_TALK_ROOM).get("result");
        assertEquals(TalkManager.RESULT_NETWORK_ERROR, result.getCode());
        assertEquals(404, result.getDetailCode());
    }

    @Test
    public void spamPolicyWindowRefusesMessagesOverCount() throws Exception {
        TalkConfiguration.setTalkConfigurationListener((event, map) -> record("config", event, map));
        ChannelTalk.setChannelTalkListener((event, map) -> record("channel", event, map));
        connect();
        // Policy 7 is applied to the channel tag "chat". Two sends then succeed and the third gets
        // RESULT_SPAM.
        answer("config", TalkConfiguration.Action.SET_SPAM_POLICIES, map("spamPolicyList",
                Collections.singletonList(new TalkConfiguration.SpamPolicy(7, 60, 2))));
        answer("config", TalkConfiguration.Action.APPLY_SPAM_POLICY_TO_ROOM, map("roomTagMapOfChannelTalk", Collections.singletonMap("chat", 7)));
        ChannelTalk.ChannelTalkRoomID channel = new ChannelTalk.ChannelTalkRoomID(new JSONObject().put("RoomTag", "chat"));
        answer("channel", ChannelTalk.Action.JOIN, map("channelTalkRoomID", channel));

        Map<String, Object> send = map("channelTalkRoomID", channel);
        send.put("talkMessage", new Talk.TalkMessage("spam"));
        assertEquals(TalkManager.RESULT_SUCCESS, ChannelTalk.execute(ChannelTalk.Action.SEND_MESSAGE, send));
        assertEquals(TalkManager.RESULT_SUCCESS, ChannelTalk.execute(ChannelTalk.Action.SEND_MESSAGE, send));
        assertEquals(TalkManager.RESULT_SPAM, ChannelTalk.execute(ChannelTalk.Action.SEND_MESSAGE, send));

        // Releasing the tag lifts the limit, so the next send succeeds again.
        answer("config", TalkConfiguration.Action.RELEASE_SPAM_POLICY_TO_ROOM, map("channelTalkRoomTagList", Arrays.asList("chat")));
        assertEquals(TalkManager.RESULT_SUCCESS, ChannelTalk.execute(ChannelTalk.Action.SEND_MESSAGE, send));
    }

    @Test
    public void droppedSessionReportsDisconnectAndReconnects() throws Exception {
        connect();
        // The server cuts the player's sessions. The listener gets DISCONNECTED with
        // RESULT_NETWORK_ERROR, and the state becomes SESSION_DISCONNECTED.
        TalkServer.of(server).dropSessions(SessionImpl.getInstance().getPlayerID());
        Result result = (Result) event("session", TalkSessionListener.DISCONNECTED).get("result");
        assertEquals(TalkManager.RESULT_NETWORK_ERROR, result.getCode());
        assertTrue(HostSupport.waitFor(() -> lastState().equals(TalkSession.TalkSessionState.SESSION_DISCONNECTED)));
        // Actions are refused while disconnected.
        assertEquals(TalkManager.RESULT_INVALID_STATE, WorldTalk.execute(WorldTalk.Action.SEND_MESSAGE,
                map("talkMessage", new Talk.TalkMessage("lost"))));

        // A fresh connect after the drop must succeed.
        connect();
    }

    // ---- helpers ----

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private void record(String service, int event, Map<String, Object> map) {
        // Creates the key's list on first use. Lists keep arrival order, so event takes the oldest
        // entry.
        events.computeIfAbsent(service + ":" + event, key -> Collections.synchronizedList(new ArrayList<>())).add(map);
    }

    /** Waits for the first (event, map) the service's listener got, and takes it. */
    private Map<String, Object> event(String service, int event) {
        // Removes what it returns, so a second call for the same key waits for the next
        // occurrence.
        String key = service + ":" + event;
        assertTrue("no " + key, HostSupport.waitFor(() -> events.containsKey(key) && !events.get(key).isEmpty()));
        return events.get(key).remove(0);
    }

    /** Executes through the facade of service, and waits for the answer: the event of the action's value. */
    private Map<String, Object> answer(String service, int action, Map<String, Object> params) {
        // Any service other than config and app goes to ChannelTalk.
        int ret = service.equals("config") ? TalkConfiguration.execute(action, params)
                : service.equals("app") ? TalkAppSupport.execute(action, params) : ChannelTalk.execute(action, params);
        // The synchronous return only says the request went out. The answer's Result must succeed
        // too.
        assertEquals(TalkManager.RESULT_SUCCESS, ret);
        // The answer arrives as the event whose value equals the action's value.
        Map<String, Object> answer = event(service, action);
        assertTrue(((Result) answer.get("result")).isSuccess());
        return answer;
    }

    private Map<String, Object> last(String service, int event) {
        String key = service + ":" + event;
        // Unlike event, last leaves the list alone, so states can be read again.
        assertTrue("no " + key, HostSupport.waitFor(() -> events.containsKey(key) && !events.get(key).isEmpty()));
        List<Map<String, Object>> list = events.get(key);
        return list.get(list.size() - 1);
    }

    private Object lastState() {
        // The newest CHANGED_STATE's talkSessionState. Earlier states stay in the list.
        return last("session", TalkSessionListener.CHANGED_STATE).get("talkSessionState");
    }

    private Map<String, Object> connect() {
        // Waits for both CONNECTED and a newest state of TALK_CONNECTED. Tests act right after
        // connect returns.
        assertEquals(TalkManager.RESULT_SUCCESS, TalkSession.execute(TalkSession.Action.CONNECT, null));
        Map<String, Object> connected = event("session", TalkSessionListener.CONNECTED);
        assertTrue(((Result) connected.get("result")).isSuccess());
        assertTrue(HostSupport.waitFor(() -> lastState().equals(TalkSession.TalkSessionState.TALK_CONNECTED)));
        return connected;
    }

    private static String q(String json) {
        // Lets JSON be written with single quotes, so text inside it must not contain an
        // apostrophe.
        return json.replace('\'', '"');
    }

    private static JSONObject msg(String text) throws Exception {
        return new JSONObject().put("talkMessage", new JSONObject().put("Message", text));
    }

    private static JSONObject user(String playerID) throws Exception {
        return new JSONObject().put("talkUser", new JSONObject().put("PlayerID", playerID));
    }

    private static Map<String, Object> map(String key, Object value) {
        // Returns a mutable HashMap, because callers add a second key such as talkMessage.
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** Waits for the bridge's message to Unity of this responseType, and gives its responseDictionary. */
    private static JSONObject unity(int responseType) throws Exception {
        // A one-slot array, since the lambda cannot assign a local variable.
        JSONObject[] found = new JSONObject[1];
        assertTrue("no Unity message " + responseType, HostSupport.waitFor(() -> {
            for (String[] message : UnityPlayer.sentMessages()) {
                try {
                    // Messages that are not JSON throw here and are skipped by the catch.
                    JSONObject json = new JSONObject(message[2]);
                    if (json.optInt("responseType") == responseType) {
                        found[0] = json.getJSONObject("responseDictionary");
                        // Clears every Unity message once a match is found, so a later call cannot
                        // match this one or anything sent before it.
                        UnityPlayer.clearMessages();
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        }));
        return found[0];
    }

    private Peer peer(String playerID) throws Exception {
        // Peers connect to the same talk port the session reports.
        Peer peer = new Peer(Integer.parseInt(SessionImpl.getInstance().getUrl("talkPort")));
        peers.add(peer);
        // The peer's CONNECT names its own player ID. A reply with errorCode 0 means the server
        // accepted it.
        JSONObject answer = peer.request("talkSession", TalkSession.Action.CONNECT,
                new JSONObject().put("playerID", playerID).put("gameToken", "token"));
        assertEquals(0, answer.getInt("errorCode"));
        return peer;
    }

    /** A second client of the talk server, standing in for another player or another session. */
    private static final class Peer {
        final Socket socket;
        final OutputStream out;
        /**
         * Filled by the reader thread and drained by next.
         */
        final LinkedBlockingQueue<JSONObject> packets = new LinkedBlockingQueue<>();
        int seq = 0;

        Peer(int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Reads until the socket closes, which is what tearDown's close triggers. Any error
            // just ends the thread.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) packets.add(new JSONObject(line));
                } catch (Exception ignored) {
                }
            });
            // A daemon thread, so a reader still blocked on an open socket does not keep the JVM
            // running.
            reader.setDaemon(true);
            reader.start();
        }

        JSONObject request(String service, int action, JSONObject params) throws Exception {
            // Numbers each request so the reply can be picked out by its seq from pushes and other
            // replies.
            int id = ++seq;
            out.write((new JSONObject().put("seq", id).put("service", service).put("action", action)
                    .put("params", params) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return next(packet -> packet.optInt("seq", -1) == id);
        }

        JSONObject push(String service, int event) throws Exception {
            // Only packets without a seq are pushes. The event's payload sits under "data".
            return next(packet -> !packet.has("seq") && packet.optString("service").equals(service)
                    && packet.optInt("event") == event).getJSONObject("data");
        }

        private JSONObject next(java.util.function.Predicate<JSONObject> wanted) throws Exception {
            List<JSONObject> skipped = new ArrayList<>();
            try {
                // Polls for up to 10 seconds in 100 ms steps. Packets that do not match are held
                // aside meanwhile.
                long end = System.currentTimeMillis() + 10_000;
                while (System.currentTimeMillis() < end) {
                    JSONObject packet = packets.poll(100, TimeUnit.MILLISECONDS);
                    if (packet != null && wanted.test(packet)) return packet;
                    if (packet != null) skipped.add(packet);
                }
                throw new AssertionError("no such packet; got " + skipped);
            } finally {
                // Puts the skipped packets back, after any that arrived during the wait, so later
                // calls can still find them. On timeout the assertion lists them.
                packets.addAll(skipped);
            }
        }
    }
}

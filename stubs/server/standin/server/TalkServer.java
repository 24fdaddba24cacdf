// Stand-in for the game's talk server: a small TCP service on loopback, one JSON object a line each way
// (request {"seq","service","action","params"}, answer {"seq","service","event","errorCode","errorMessage","data"},
// push {"service","event","data"}). It keeps sessions, users, rooms, channels, messages, spam policies and block
// lists in memory, answers each request (event = action) and pushes what a session did to the sessions it concerns.
// The first request of a connection must be talkSession CONNECT with playerID and gameToken.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TalkServer {
    private static final Map<StandInServer, TalkServer> RUNNING = new HashMap<>();

    private final ServerSocket serverSocket;
    private final List<Conn> conns = new ArrayList<>();
    private int nextSessionID = 1;
    private int nextRoomID = 1;
    private long worldIndex = 0;

    // All state below is guarded by this server.
    private final Map<String, String> nicknames = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** "worldID/roomTag/channelNumber" -> channel room ID and its members. */
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Room notice = new Room(new JSONObject(), "Notice", "");
    private final Map<String, PlayerData> players = new HashMap<>();

    private static final class Room {
        final JSONObject id;
        final String title;
        final String master;
        final Map<String, Long> joined = new LinkedHashMap<>();
        final Map<String, Long> read = new HashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        long updated = System.currentTimeMillis();

        Room(JSONObject id, String title, String master) {
            this.id = id;
            this.title = title;
            this.master = master;
        }
    }

    private static final class Channel {
        final JSONObject id;
        final Set<String> members = new LinkedHashSet<>();

        Channel(JSONObject id) {
            this.id = id;
        }
    }

    private static final class PlayerData {
        final Map<Integer, JSONObject> spamPolicies = new LinkedHashMap<>();
        final Map<String, JSONObject> roomMaps = new HashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<JSONObject> blockHistories = new ArrayList<>();
        boolean pushOnOff = true;
        String deviceToken = "";
        long noticeRead = 0;
    }

    private final class Conn {
        final Socket socket;
        final OutputStream out;
        String playerID;
        String sessionID;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(JSONObject packet) {
            synchronized (out) {
                try {
                    out.write((packet.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException ignored) {
                    // the reader sees the end of the connection
                }
            }
        }
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private TalkServer(ServerSocket serverSocket) throws JSONException {
        this.serverSocket = serverSocket;
        notice.id.put("RoomType", 0).put("RoomTag", "notice").put("RoomID", "notice");
        notice.messages.add(message(1, new JSONObject().put("PlayerID", "").put("Nickname", "Notice"),
                "Welcome to the talk server."));
        Thread accept = new Thread(this::accept, "TalkServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the talk server of http (stopping one it had) on 127.0.0.1, any free port. */
    public static void attach(StandInServer http) {
        try {
            TalkServer talk = new TalkServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
            synchronized (RUNNING) {
                TalkServer old = RUNNING.put(http, talk);
                if (old != null) old.stop();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void detach(StandInServer http) {
        synchronized (RUNNING) {
            TalkServer talk = RUNNING.remove(http);
            if (talk != null) talk.stop();
        }
    }

    /** The constants that name the talk server of the stand-in at base (none when it has none). */
    public static Map<String, String> constants(String base) {
        Map<String, String> constants = new LinkedHashMap<>();
        synchronized (RUNNING) {
            for (Map.Entry<StandInServer, TalkServer> entry : RUNNING.entrySet()) {
                if (base.endsWith(":" + entry.getKey().port())) {
                    constants.put("talkHost", "127.0.0.1");
                    constants.put("talkPort", String.valueOf(entry.getValue().port()));
                }
            }
        }
        return constants;
    }

    /** The talk server of http, for tests that connect a second player themselves. */
    public static TalkServer of(StandInServer http) {
        synchronized (RUNNING) {
            return RUNNING.get(http);
        }
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Conn conn : conns) {
                try {
                    conn.socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Closes every session of playerID, as when the server drops them. */
    public void dropSessions(String playerID) {
        synchronized (this) {
            for (Conn conn : conns) {
                if (playerID.equals(conn.playerID)) {
                    try {
                        conn.socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Conn conn = new Conn(socket);
                synchronized (this) {
                    conns.add(conn);
                }
                Thread reader = new Thread(() -> serve(conn), "TalkServer-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn conn) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject answer;
                try {
                    answer = answer(conn, new JSONObject(line));
                } catch (JSONException e) {
                    answer = new JSONObject().put("errorCode", 400).put("errorMessage", "not a JSON object");
                }
                conn.send(answer);
            }
        } catch (IOException | JSONException ignored) {
        }
        synchronized (this) {
            conns.remove(conn);
            if (conn.playerID != null) {
                try {
                    pushToPlayer(conn.playerID, conn, "talkSession", 4, new JSONObject().put("sessionID", conn.sessionID));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private synchronized JSONObject answer(Conn conn, JSONObject request) throws JSONException {
        String service = request.optString("service");
        int action = request.optInt("action");
        JSONObject params = request.optJSONObject("params");
        JSONObject answer = new JSONObject().put("seq", request.opt("seq")).put("service", service).put("event", action);
        try {
            if (params == null) throw new Failure(400, "params is required");
            if (conn.playerID == null && !(service.equals("talkSession") && action == 1)) {
                throw new Failure(401, "CONNECT first");
            }
            JSONObject data = handle(conn, service, action, params);
            return answer.put("errorCode", 0).put("errorMessage", "").put("data", data);
        } catch (Failure e) {
            return answer.put("errorCode", e.code).put("errorMessage", e.getMessage()).put("data", new JSONObject());
        }
    }

    private JSONObject handle(Conn conn, String service, int action, JSONObject params) throws JSONException, Failure {
        switch (service + "/" + action) {
            // ---- talkSession ----
            case "talkSession/1": {
                String playerID = params.optString("playerID");
                if (playerID.isEmpty() || params.optString("gameToken").isEmpty()) {
                    throw new Failure(401, "playerID and gameToken are required");
                }
                if (conn.playerID != null) throw new Failure(400, "already connected");
                conn.playerID = playerID;
                conn.sessionID = "S" + nextSessionID++;
                JSONObject user = params.optJSONObject("talkUser");
                if (user != null && !user.optString("Nickname").isEmpty()) {
                    nicknames.put(playerID, user.optString("Nickname"));
                } else {
                    nicknames.putIfAbsent(playerID, playerID);
                }
                JSONArray sessionIDs = new JSONArray();
                for (Conn other : conns) {
                    if (playerID.equals(other.playerID)) sessionIDs.put(other.sessionID);
                }
                pushToPlayer(playerID, conn, "talkSession", 2, new JSONObject().put("sessionID", conn.sessionID));
                Set<String> roomMates = new LinkedHashSet<>();
                for (Room room : rooms.values()) {
                    if (room.joined.containsKey(playerID)) roomMates.addAll(room.joined.keySet());
                }
                roomMates.remove(playerID);
                pushToPlayers(roomMates, conn, null, "talkAppSupport", 3, new JSONObject().put("talkUser", user(playerID)));
                return new JSONObject().put("talkUser", user(playerID)).put("sessionID", conn.sessionID)
                        .put("sessionIDList", sessionIDs);
            }
            case "talkSession/6": {
                String nickname = object(params, "talkUser").optString("Nickname");
                if (nickname.isEmpty()) throw new Failure(400, "talkUser.Nickname is required");
                nicknames.put(conn.playerID, nickname);
                JSONObject data = new JSONObject().put("talkUser", user(conn.playerID));
                pushToPlayer(conn.playerID, conn, "talkSession", 7, data);
                return data;
            }

            // ---- talk rooms ----
            case "talk/1": {
                JSONObject talkRoom = object(params, "talkRoom");
                JSONObject requestedID = talkRoom.optJSONObject("TalkRoomID");
                JSONObject id = new JSONObject().put("RoomType", requestedID == null ? 0 : requestedID.optInt("RoomType"))
                        .put("RoomTag", requestedID == null ? "" : requestedID.optString("RoomTag"))
                        .put("RoomID", "R" + nextRoomID++);
                Room room = new Room(id, talkRoom.optString("Title"), conn.playerID);
                long now = System.currentTimeMillis();
                room.joined.put(conn.playerID, now);
                JSONArray failed = new JSONArray();
                JSONArray invited = params.optJSONArray("talkUserList");
                for (int i = 0; invited != null && i < invited.length(); i++) {
                    String playerID = invited.optJSONObject(i) == null ? "" : invited.optJSONObject(i).optString("PlayerID");
                    if (nicknames.containsKey(playerID)) {
                        room.joined.put(playerID, now);
                    } else {
                        failed.put(new JSONObject().put("TalkUser", invited.opt(i)).put("ErrorCode", 404));
                    }
                }
                rooms.put(id.getString("RoomID"), room);
                JSONObject roomJSON = roomJSON(room);
                pushToPlayers(room.joined.keySet(), conn, null, "talk", 2, new JSONObject().put("talkRoom", roomJSON));
                return new JSONObject().put("talkRoom", roomJSON).put("failedTalkUserList", failed);
            }
            case "talk/3": {
                Room room = memberRoom(conn, params);
                room.joined.remove(conn.playerID);
                pushToPlayers(room.joined.keySet(), conn, null, "talk", 4,
                        new JSONObject().put("talkRoomID", room.id).put("talkUser", user(conn.playerID)));
                pushToPlayer(conn.playerID, conn, "talk", 4,
                        new JSONObject().put("talkRoomID", room.id).put("talkUser", user(conn.playerID)));
                return new JSONObject().put("talkRoomID", room.id);
            }
            case "talk/5": {
                Room room = memberRoom(conn, params);
                JSONObject message = message(room.messages.size() + 1, user(conn.playerID), object(params, "talkMessage").optString("Message"));
                room.messages.add(message);
                room.updated = message.getLong("Timestamp");
                JSONObject data = new JSONObject().put("talkRoomID", room.id).put("talkMessage", message);
                pushToPlayers(room.joined.keySet(), conn, conn.playerID, "talk", 6, data);
                return data;
            }
            case "talk/7": {
                Room room = memberRoom(conn, params);
                room.read.put(conn.playerID, params.optLong("lastReadMessageIndex"));
                return new JSONObject().put("talkRoomID", room.id).put("lastReadMessageIndex", params.optLong("lastReadMessageIndex"));
            }
            case "talk/8": {
                Room room = memberRoom(conn, params);
                return new JSONObject().put("talkRoomID", room.id).put("talkMessageList", messagesFrom(room, params.optLong("index")));
            }
            case "talk/9": {
                JSONArray ids = array(params, "talkRoomIDList");
                JSONArray found = new JSONArray();
                JSONArray failed = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject id = ids.optJSONObject(i);
                    Room room = id == null ? null : rooms.get(id.optString("RoomID"));
                    if (room != null && room.joined.containsKey(conn.playerID)) {
                        found.put(roomJSON(room));
                    } else {
                        failed.put(new JSONObject().put("TalkRoomID", ids.opt(i)).put("ErrorCode", 404));
                    }
                }
                return new JSONObject().put("talkRoomList", found).put("failedTalkRoomIDList", failed);
            }
            case "talk/10": {
                String playerID = object(params, "talkUser").optString("PlayerID");
                if (!nicknames.containsKey(playerID)) throw new Failure(404, "no such user");
                return new JSONObject().put("talkUser", user(playerID));
            }

            // ---- world talk ----
            case "worldTalk/1": {
                JSONObject message = message(++worldIndex, user(conn.playerID), object(params, "talkMessage").optString("Message"));
                JSONObject data = new JSONObject().put("talkMessage", message);
                if (params.has("propertyList")) data.put("propertyList", params.get("propertyList"));
                for (Conn other : conns) {
                    if (other != conn && other.playerID != null && !blocks(other.playerID, conn.playerID)) {
                        push(other, "worldTalk", 2, data);
                    }
                }
                return data;
            }

            // ---- channel talk ----
            case "channelTalk/1": {
                Channel channel = channel(params, true);
                channel.members.add(conn.playerID);
                JSONObject data = new JSONObject().put("channelTalkRoomID", channel.id);
                pushToPlayers(channel.members, conn, null, "channelTalk", 2, new JSONObject(data.toString()).put("talkUser", user(conn.playerID)));
                return data;
            }
            case "channelTalk/3": {
                Channel channel = memberChannel(conn, params);
                channel.members.remove(conn.playerID);
                JSONObject data = new JSONObject().put("channelTalkRoomID", channel.id);
                pushToPlayers(channel.members, conn, null, "channelTalk", 4, new JSONObject(data.toString()).put("talkUser", user(conn.playerID)));
                return data;
            }
            case "channelTalk/5": {
                Channel channel = memberChannel(conn, params);
                JSONObject message = message(++worldIndex, user(conn.playerID), object(params, "talkMessage").optString("Message"));
                JSONObject data = new JSONObject().put("channelTalkRoomID", channel.id).put("talkMessage", message);
                pushToPlayers(channel.members, conn, conn.playerID, "channelTalk", 6, data);
                return data;
            }
            case "channelTalk/7": {
                JSONArray list = new JSONArray();
                for (Channel channel : channels.values()) {
                    if (channel.members.contains(conn.playerID)) list.put(channel.id);
                }
                return new JSONObject().put("channelTalkRoomIDList", list);
            }

            // ---- app support ----
            case "talkAppSupport/1": {
                player(conn).deviceToken = params.optString("deviceToken");
                JSONObject data = new JSONObject().put("deviceToken", player(conn).deviceToken);
                pushToPlayer(conn.playerID, conn, "talkAppSupport", 2, data);
                return data;
            }
            case "talkAppSupport/4": {
                JSONArray list = new JSONArray();
                for (Room room : rooms.values()) {
                    Long joined = room.joined.get(conn.playerID);
                    if (joined != null) {
                        list.put(new JSONObject().put("TalkRoomID", room.id).put("LatestUpdateTime", room.updated)
                                .put("JoinTimestamp", joined));
                    }
                }
                return new JSONObject().put("simpleTalkRoomList", list);
            }
            case "talkAppSupport/5":
                return new JSONObject().put("talkRoom", roomJSON(notice));
            case "talkAppSupport/6":
                return new JSONObject().put("talkMessageList", messagesFrom(notice, params.optLong("index")));
            case "talkAppSupport/7":
                player(conn).noticeRead = params.optLong("lastReadMessageIndex");
                return new JSONObject().put("lastReadMessageIndex", player(conn).noticeRead);
            case "talkAppSupport/8":
                return new JSONObject().put("pushOnOff", player(conn).pushOnOff);
            case "talkAppSupport/9":
                player(conn).pushOnOff = params.optBoolean("pushOnOff");
                return new JSONObject().put("pushOnOff", player(conn).pushOnOff);
            case "talkAppSupport/10": {
                JSONArray asked = array(params, "talkUserList");
                JSONArray online = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    String playerID = asked.optJSONObject(i) == null ? "" : asked.optJSONObject(i).optString("PlayerID");
                    for (Conn other : conns) {
                        if (playerID.equals(other.playerID)) {
                            online.put(user(playerID));
                            break;
                        }
                    }
                }
                return new JSONObject().put("talkUserList", online);
            }

            // ---- configuration: spam policies and block lists, per player ----
            case "talkConfiguration/1": {
                JSONArray list = array(params, "spamPolicyList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject policy = list.optJSONObject(i);
                    if (policy != null) player(conn).spamPolicies.put(policy.optInt("PolicyNumber"), policy);
                }
                return new JSONObject().put("spamPolicyList", list);
            }
            case "talkConfiguration/2": {
                JSONArray numbers = array(params, "policyNumberList");
                for (int i = 0; i < numbers.length(); i++) {
                    player(conn).spamPolicies.remove(numbers.optInt(i));
                }
                return new JSONObject().put("policyNumberList", numbers);
            }
            case "talkConfiguration/3":
                return new JSONObject().put("spamPolicyList", new JSONArray(player(conn).spamPolicies.values()));
            case "talkConfiguration/4": {
                JSONObject data = new JSONObject();
                for (String key : new String[]{"roomTagMapOfChannelTalk", "roomTagMapOfTalk", "roomTypeMapOfTalk"}) {
                    JSONObject map = params.optJSONObject(key);
                    if (map == null) continue;
                    for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                        String room = it.next();
                        if (!player(conn).spamPolicies.containsKey(map.optInt(room))) {
                            throw new Failure(404, "no spam policy " + map.opt(room));
                        }
                        roomMap(conn, key).put(room, map.optInt(room));
                    }
                    data.put(key, map);
                }
                if (data.length() == 0) throw new Failure(400, "a room map is required");
                return data;
            }
            case "talkConfiguration/5": {
                JSONObject data = new JSONObject();
                String[][] keys = {{"channelTalkRoomTagList", "roomTagMapOfChannelTalk"},
                        {"talkRoomTagList", "roomTagMapOfTalk"}, {"talkRoomTypeList", "roomTypeMapOfTalk"}};
                for (String[] key : keys) {
                    JSONArray list = params.optJSONArray(key[0]);
                    if (list == null) continue;
                    for (int i = 0; i < list.length(); i++) {
                        roomMap(conn, key[1]).remove(String.valueOf(list.opt(i)));
                    }
                    data.put(key[0], list);
                }
                if (data.length() == 0) throw new Failure(400, "a room list is required");
                return data;
            }
            case "talkConfiguration/6":
                return new JSONObject().put("roomTagMapOfChannelTalk", roomMap(conn, "roomTagMapOfChannelTalk"))
                        .put("roomTagMapOfTalk", roomMap(conn, "roomTagMapOfTalk"))
                        .put("roomTypeMapOfTalk", roomMap(conn, "roomTypeMapOfTalk"));
            case "talkConfiguration/7": {
                String playerID = object(params, "talkUser").optString("PlayerID");
                if (!nicknames.containsKey(playerID) || playerID.equals(conn.playerID)) throw new Failure(404, "no such user");
                if (player(conn).blocked.add(playerID)) {
                    player(conn).blockHistories.add(new JSONObject().put("TalkUser", user(playerID))
                            .put("BlockTimestamp", System.currentTimeMillis()).put("UnblockTimestamp", 0));
                }
                JSONObject data = new JSONObject().put("talkUser", user(playerID));
                pushToPlayer(conn.playerID, conn, "talkConfiguration", 8, data);
                return data;
            }
            case "talkConfiguration/9": {
                String playerID = object(params, "talkUser").optString("PlayerID");
                if (!player(conn).blocked.remove(playerID)) throw new Failure(404, "not blocked");
                for (JSONObject history : player(conn).blockHistories) {
                    if (history.getJSONObject("TalkUser").optString("PlayerID").equals(playerID) && history.optLong("UnblockTimestamp") == 0) {
                        history.put("UnblockTimestamp", System.currentTimeMillis());
                    }
                }
                JSONObject data = new JSONObject().put("talkUser", user(playerID));
                pushToPlayer(conn.playerID, conn, "talkConfiguration", 10, data);
                return data;
            }
            case "talkConfiguration/11":
                return new JSONObject().put("blockHistoryList", new JSONArray(player(conn).blockHistories));
            case "talkConfiguration/12": {
                JSONArray users = new JSONArray();
                for (String playerID : player(conn).blocked) {
                    users.put(user(playerID));
                }
                return new JSONObject().put("talkUserList", users);
            }
            default:
                throw new Failure(400, "unknown action " + service + "/" + action);
        }
    }

    // ---- helpers ----

    private static JSONObject object(JSONObject params, String key) throws Failure {
        JSONObject value = params.optJSONObject(key);
        if (value == null) throw new Failure(400, key + " is required");
        return value;
    }

    private static JSONArray array(JSONObject params, String key) throws Failure {
        JSONArray value = params.optJSONArray(key);
        if (value == null) throw new Failure(400, key + " is required");
        return value;
    }

    private JSONObject user(String playerID) throws JSONException {
        return new JSONObject().put("PlayerID", playerID).put("Nickname", nicknames.getOrDefault(playerID, playerID));
    }

    private static JSONObject message(long index, JSONObject sender, String text) throws JSONException {
        return new JSONObject().put("Index", index).put("TalkUser", sender).put("Message", text)
                .put("Timestamp", System.currentTimeMillis());
    }

    private JSONObject roomJSON(Room room) throws JSONException {
        JSONArray users = new JSONArray();
        for (String playerID : room.joined.keySet()) {
            users.put(user(playerID));
        }
        return new JSONObject().put("TalkRoomID", room.id).put("Title", room.title).put("MasterPlayerID", room.master)
                .put("TalkUserList", users).put("LastMessageIndex", room.messages.size());
    }

    private static JSONArray messagesFrom(Room room, long index) {
        JSONArray list = new JSONArray();
        for (JSONObject message : room.messages) {
            if (message.optLong("Index") >= index) list.put(message);
        }
        return list;
    }

    private Room memberRoom(Conn conn, JSONObject params) throws Failure {
        Room room = rooms.get(object(params, "talkRoomID").optString("RoomID"));
        if (room == null) throw new Failure(404, "no such room");
        if (!room.joined.containsKey(conn.playerID)) throw new Failure(403, "not a member of the room");
        return room;
    }

    private Channel channel(JSONObject params, boolean create) throws Failure, JSONException {
        JSONObject id = object(params, "channelTalkRoomID");
        JSONObject key = new JSONObject().put("WorldID", id.optString("WorldID")).put("RoomTag", id.optString("RoomTag"))
                .put("ChannelNumber", id.optInt("ChannelNumber"));
        Channel channel = channels.get(key.toString());
        if (channel == null && create) {
            channel = new Channel(key);
            channels.put(key.toString(), channel);
        }
        if (channel == null) throw new Failure(404, "no such channel");
        return channel;
    }

    private Channel memberChannel(Conn conn, JSONObject params) throws Failure, JSONException {
        Channel channel = channel(params, false);
        if (!channel.members.contains(conn.playerID)) throw new Failure(403, "not in the channel");
        return channel;
    }

    private PlayerData player(Conn conn) {
        return players.computeIfAbsent(conn.playerID, key -> new PlayerData());
    }

    private JSONObject roomMap(Conn conn, String key) {
        return player(conn).roomMaps.computeIfAbsent(key, k -> new JSONObject());
    }

    private boolean blocks(String playerID, String sender) {
        PlayerData data = players.get(playerID);
        return data != null && data.blocked.contains(sender);
    }

    private void push(Conn conn, String service, int event, JSONObject data) {
        try {
            conn.send(new JSONObject().put("service", service).put("event", event).put("data", data));
        } catch (JSONException ignored) {
        }
    }

    /** To the other sessions of playerID. */
    private void pushToPlayer(String playerID, Conn except, String service, int event, JSONObject data) {
        for (Conn conn : conns) {
            if (conn != except && playerID.equals(conn.playerID)) push(conn, service, event, data);
        }
    }

    /** To every session of these players but except, leaving out players who block sender (when given). */
    private void pushToPlayers(Iterable<String> playerIDs, Conn except, String sender, String service, int event, JSONObject data) {
        for (String playerID : playerIDs) {
            if (sender == null || !blocks(playerID, sender)) pushToPlayer(playerID, except, service, event, data);
        }
    }
}

/*
 * Keeps the channel plug-ins that SessionImpl.createPlugins registers, in a LinkedHashMap guarded
 * by this object's lock, and asks the auth gateway which player a channel account is linked to.
 * requestPlayerInfoByChannelID builds the request from PlatformDetails' gateway URL, sends it
 * through CoreHttp.postJson and answers the listener on the main thread, with an empty list for
 * bad arguments or a failed request.
 */
package com.zalvovan.core;

import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.plugin.IChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The channel plug-ins, keyed by IChannel.getName() in the order the session registered them.
 */
public class ChannelManager {
    private static final String TAG = "ChannelManager";
    private static final ChannelManager instance = new ChannelManager();

    /**
     * Registering a second channel under the same name replaces the first but keeps its original
     * place in the iteration order.
     */
    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    private ChannelManager() {
    }

    public static ChannelManager getInstance() {
        return instance;
    }

    /**
     * Called from SessionImpl.createPlugins only after the channel passed checkConfiguration and
     * was initialized.
     */
    synchronized void register(IChannel channel) {
        channels.put(channel.getName(), channel);
    }

    /**
     * Returns a copy, so callers can iterate while a channel registers.
     */
    public synchronized Iterable<String> getChannelKeys() {
        return new ArrayList<>(channels.keySet());
    }

    public synchronized IChannel getChannel(String key) {
        return channels.get(key);
    }

    /**
     * Asks the server which players the channel account is linked to
     * (POST gateway/mobileauth/v2/channels/{channelName}/players {"channelId"}) and answers the
     * listener on the main thread with the player IDs (empty on failure).
     */
    public void requestPlayerInfoByChannelID(String channelName, String channelId,
                                             final Session.ConnectToChannelListener listener) {
        // Bad arguments are answered through the main looper too, so the listener never runs
        // inside this call.
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(channelId)) {
            final Result result = new Result(196610, "channelName or channelId is null or empty.");
            Log.w(TAG, result.toString());
            if (listener != null) {
                CoreHttp.postToMain(() -> listener.onConnect(result, new ArrayList<String>()));
            }
            return;
        }

        // Uri.encode escapes the name for the path, e.g. "a b" becomes "a%20b".
        String url = PlatformDetails.INSTANCE.getGateWayUrl() + "/mobileauth/v2/channels/"
                + Uri.encode(channelName) + "/players";
        JSONObject body = new JSONObject();
        try {
            body.put("channelId", channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "requestPlayerInfoByChannelID " + channelName);
        CoreHttp.postJson(url, body, (result, response) -> {
            List<String> playerIDs = new ArrayList<>();
            if (result.isSuccess() && response != null) {
                String playerID = response.optString("playerID");
                // optString turns a JSON null into the text "null", so isNull keeps that out; the
                // list holds at most one ID.
                if (!TextUtils.isEmpty(playerID) && !response.isNull("playerID")) {
                    playerIDs.add(playerID);
                }
            }
            Log.d(TAG, "requestPlayerInfoByChannelID " + channelName + " : " + result + ", " + playerIDs);
            if (listener != null) {
                listener.onConnect(result, playerIDs);
            }
        });
    }
}

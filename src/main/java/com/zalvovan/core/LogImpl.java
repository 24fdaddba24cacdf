/*
 * Builds one platform log body from the log IDs, the configured game code, the session's player ID
 * and the caller's data, and posts it with CoreHttp.postJson to the logUrl read from
 * PlatformDetails at each call. No listener is passed, so CoreHttp only logs the answer when it
 * fails.
 */
package com.zalvovan.core;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.base.PlatformDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends platform logs to the constants' logUrl as
 * {"logId", "detailId", "gameCode", "playerID", "data":{...}}, off the main thread. Without a
 * logUrl (constants not loaded) the log is dropped.
 */
public class LogImpl {
    private static final String TAG = "LogImpl";
    private static final LogImpl instance = new LogImpl();

    private LogImpl() {
    }

    public static LogImpl getInstance() {
        return instance;
    }

    public void sendPlatformLog(int logId, int detailId, Map<String, ?> data) {
        String logUrl = PlatformDetails.INSTANCE.get("logUrl");
        if (TextUtils.isEmpty(logUrl)) {
            Log.w(TAG, "logUrl is empty. log " + logId + "/" + detailId + " is dropped");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            JSONObject dataJSON = new JSONObject();
            if (data != null) {
                for (Map.Entry<String, ?> entry : data.entrySet()) {
                    Object value = entry.getValue();
                    // A null value is written as JSON null so the key is still sent; other values
                    // go through JSONObject.wrap.
                    dataJSON.put(entry.getKey(), value == null ? JSONObject.NULL : JSONObject.wrap(value));
                }
            }
            String playerID = SessionImpl.getInstance().getPlayerID();
            body.put("logId", logId);
            body.put("detailId", detailId);
            body.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            // Before any sign-in the player ID is sent as an empty string.
            body.put("playerID", playerID == null ? "" : playerID);
            body.put("data", dataJSON);
        } catch (JSONException e) {
            Log.e(TAG, "sendPlatformLog : " + e.getMessage());
            return;
        }

        Log.d(TAG, "sendPlatformLog " + body);
        CoreHttp.postJson(logUrl, body, null);
    }
}

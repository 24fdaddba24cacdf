package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One answer to Unity, serialised as JSON by toString():
 * {"handlerNum": n, "result": {"domain", "code", "detailCode", "message"} (only when a Result was given),
 * plus every value put}. A Map becomes a JSON object and a List (any Iterable) a JSON array, recursively;
 * a null value is kept as JSON null, so Unity can tell a null Map or List from an empty one.
 */
public class NMGMessage {
    private static final String TAG = NMGMessage.class.getSimpleName();

    private final JSONObject json = new JSONObject();

    public NMGMessage(int handlerNum) {
        put("handlerNum", handlerNum);
    }

    public NMGMessage(int handlerNum, Result result) {
        this(handlerNum);
        if (result != null) {
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("domain", toJSON(result.getDomain()));
                jsonResult.put("code", toJSON(result.getCode()));
                jsonResult.put("detailCode", toJSON(result.getDetailCode()));
                jsonResult.put("message", toJSON(result.getMessage()));
            } catch (JSONException e) {
                Log.e(TAG, "result : " + e.getMessage());
            }
            put("result", jsonResult);
        }
    }

    public void put(String key, Object value) {
        try {
            json.put(key, toJSON(value));
        } catch (JSONException e) {
            Log.e(TAG, "put " + key + " : " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private static Object toJSON(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
                } catch (JSONException e) {
                    Log.e(TAG, "map " + entry.getKey() + " : " + e.getMessage());
                }
            }
            return object;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(toJSON(item));
            }
            return array;
        }
        return value.toString();
    }
}

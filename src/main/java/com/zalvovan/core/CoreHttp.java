package com.zalvovan.core;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core's own JSON requests (guest sign-in, channel look-up, platform logs), sent through
 * HttpAsyncTask; the answer, with the server's errorCode read, is delivered on the main looper.
 */
final class CoreHttp {
    private static final String TAG = "CoreHttp";

    interface Listener {
        /**
         * result: 0 on success; 65538 with the server's errorCode (or the HTTP status, or -1 when
         * the request did not get through) as detail code; 196613 when the answer is not JSON.
         * body is the answer, null when there is none.
         */
        void onResponse(Result result, JSONObject body);
    }

    private CoreHttp() {
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postJson(final String url, final JSONObject body, final Listener listener) {
        new HttpAsyncTask(url, "POST").execute(body, (transport, text) -> {
            Result result;
            JSONObject answer = null;
            try {
                answer = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                int errorCode = answer.optInt("errorCode", transport.getDetailCode());
                if (!transport.isSuccess() || errorCode != 0) {
                    result = new Result(65538, errorCode, "errorCode : " + errorCode + ", errorMessage : "
                            + answer.optString("errorMessage") + " (" + transport.getMessage() + ", " + url + ")");
                } else {
                    result = new Result(0, "Success");
                }
            } catch (JSONException e) {
                result = new Result(196613, e.getMessage() + " (" + url + ")");
            }

            if (!result.isSuccess()) {
                Log.w(TAG, result.toString());
            }
            if (listener != null) {
                listener.onResponse(result, answer);
            }
        });
    }
}

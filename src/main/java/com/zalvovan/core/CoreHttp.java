package com.zalvovan.core;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The core's own JSON requests (guest sign-in, channel look-up, platform logs). They run one at a
 * time on a worker thread; the answer is delivered on the main looper.
 */
final class CoreHttp {
    private static final String TAG = "CoreHttp";
    private static final int TIMEOUT_MILLIS = 10000;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ZalvovanS-Core");
        thread.setDaemon(true);
        return thread;
    });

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
        EXECUTOR.execute(() -> {
            Result result;
            JSONObject answer = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                connection.disconnect();

                answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                int errorCode = answer.optInt("errorCode", status >= 400 ? status : 0);
                if (status >= 400 || errorCode != 0) {
                    result = new Result(65538, errorCode, "errorCode : " + errorCode + ", errorMessage : "
                            + answer.optString("errorMessage") + " (HTTP " + status + ", " + url + ")");
                } else {
                    result = new Result(0, "Success");
                }
            } catch (JSONException e) {
                result = new Result(196613, e.getMessage() + " (" + url + ")");
            } catch (IOException e) {
                result = new Result(65538, -1, e + " (" + url + ")");
            }

            if (!result.isSuccess()) {
                Log.w(TAG, result.toString());
            }
            final Result finalResult = result;
            final JSONObject finalAnswer = answer;
            if (listener != null) {
                postToMain(() -> listener.onResponse(finalResult, finalAnswer));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString(StandardCharsets.UTF_8.name()).trim();
        }
    }
}

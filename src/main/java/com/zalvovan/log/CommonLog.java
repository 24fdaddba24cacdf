package com.zalvovan.log;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;

/**
 * The common log fields (RequiredLog's base fields) for the game: it reads them and hears when
 * they change. Both answers arrive on the main looper.
 */
public class CommonLog {
    private static final String TAG = "CommonLog";

    public interface CommonLogEventListener {
        void onUpdated();
    }

    public interface ElementListener {
        void onGetElements(String elements);
    }

    private CommonLog() {
    }

    /**
     * Calls listener.onUpdated after each RequiredLog refresh that changed a field. null removes
     * the listener.
     */
    public static void setCommonLogEventListener(final CommonLogEventListener listener) {
        Log.d(TAG, "setCommonLogEventListener : " + (listener != null));

        if (listener == null) {
            RequiredLog.getInstance().setRequiredLogEventListener(null);
            return;
        }

        RequiredLog.getInstance().setRequiredLogEventListener(new RequiredLog.RequiredLogEventListener() {
            @Override
            public void onUpdated() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdated();
                    }
                });
            }
        });
    }

    /**
     * Reads the fields as JSON text on the log thread, after every change queued before this call,
     * and hands it to the listener. With a null listener the read is still made.
     */
    public static void getElements(final ElementListener listener) {
        Log.d(TAG, "getElements");

        final RequiredLog requiredLog = RequiredLog.getInstance();

        LogManager.LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                final String elements = requiredLog.getRequiredLogElements();

                if (listener == null) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetElements(elements);
                    }
                });
            }
        });
    }
}

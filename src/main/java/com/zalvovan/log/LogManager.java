package com.zalvovan.log;

import com.zalvovan.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LogManager {
    private static final String TAG = "LogManager";

    private LogManager() {
    }

    /**
     * The one log worker thread. Runnables run one at a time, in the order they were put, so the
     * log fields they change need no other ordering. A runnable that throws is logged and the next
     * one still runs.
     */
    public static class LogThread {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "LogThread");
                thread.setDaemon(true);
                return thread;
            }
        });

        private LogThread() {
        }

        private static class LogThreadHolder {
            static final LogThread instance = new LogThread();
        }

        public static LogThread getInstance() {
            return LogThreadHolder.instance;
        }

        public void put(final Runnable runnable) {
            if (runnable == null) {
                return;
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "LogThread task failed: " + e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}

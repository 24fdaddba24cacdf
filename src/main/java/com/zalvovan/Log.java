package com.zalvovan;

/**
 * Logging facade of the SDK over android.util.Log. A null tag logs under "ZalvovanS" and a null
 * message as "null". The public facades report their calls, returns and callbacks through
 * APICalled, APIReturn and APICallback, which log under "ZalvovanS.API".
 */
public final class Log {
    private static final String DEFAULT_TAG = "ZalvovanS";
    private static final String API_TAG = "ZalvovanS.API";

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag(tag), String.valueOf(msg));
    }

    /**
     * params is the facade's "Parameters\n..." text, or null for an API without parameters.
     */
    public static void APICalled(String api, String params) {
        android.util.Log.i(API_TAG, "[Called] " + api + (params == null ? "" : "\n" + params));
    }

    /**
     * msg is the facade's "result : ..." text.
     */
    public static void APIReturn(String api, String msg) {
        android.util.Log.i(API_TAG, "[Return] " + api + "\n" + msg);
    }

    public static void APICallback(String api, String msg) {
        android.util.Log.i(API_TAG, "[Callback] " + api + "\n" + msg);
    }

    private static String tag(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }
}

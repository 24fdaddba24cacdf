package com.zalvovan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the SDK and the Unity bridges.
 */
public final class Utils {
    private static final String TAG = "Utils";

    /**
     * Turned off for children by the age gate (CoppaManager). While off, getAdvertisingId gives "".
     */
    private static volatile boolean advertisingIdEnabled = true;

    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId);
    }

    private Utils() {
    }

    /**
     * Settings.Secure.ANDROID_ID, or "" when there is no context or no id.
     */
    public static String getAndroidID(Context context) {
        if (context == null) {
            return "";
        }

        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId == null ? "" : androidId;
        } catch (Exception e) {
            Log.w(TAG, "getAndroidID failed: " + e);
            return "";
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getDeviceModelName() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * The device's current offset from UTC, daylight saving included, as "+09:00" or "-04:30".
     * It changes when the user changes the time zone, which RequiredLog checks on resume.
     */
    public static String getTimeZoneOnLog() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * The device's time zone ID, e.g. "Asia/Seoul".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The app's versionName, or "" when there is no context or it cannot be read.
     */
    public static String getAppVersion(Context context) {
        if (context == null) {
            return "";
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getAppVersion failed: " + e);
            return "";
        }
    }

    public static void setAdvertisingIdEnabled(boolean enabled) {
        advertisingIdEnabled = enabled;
    }

    /**
     * Returns the advertising id available now and hands the same value to the callback later, on
     * the main looper. This build has no Play services advertising-id provider, so no id is ever
     * available and the value is always "" (and "" in any case while the id is disabled).
     */
    public static String getAdvertisingId(Context context, final AdvertisingIdCallback callback) {
        final String advertisingId = advertisingIdEnabled ? readAdvertisingId(context) : "";

        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceived(advertisingId);
                }
            });
        }

        return advertisingId;
    }

    /**
     * No advertising-id provider (Play services) is part of this build, so there is no id.
     */
    private static String readAdvertisingId(Context context) {
        return "";
    }

    /**
     * Converts a JSONArray to a List. Nested arrays and objects become Lists and Maps, and
     * JSONObject.NULL becomes null. The element type is the caller's (e.g. List&lt;String&gt; for an
     * array of strings).
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>();

        if (jsonArray == null) {
            return (List<T>) list;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(toJavaValue(jsonArray.opt(i)));
        }

        return (List<T>) list;
    }

    /**
     * Converts a JSONObject to a mutable Map, converting nested values as toList does.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();

        if (jsonObject == null) {
            return map;
        }

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJavaValue(jsonObject.opt(key)));
        }

        return map;
    }

    private static Object toJavaValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    private static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        }

        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getMetaData failed: " + e);
            return null;
        }
    }

    /**
     * A manifest &lt;meta-data&gt; value as text, or null when it (or the context) is missing.
     */
    public static String getMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);

        if (metaData == null) {
            return null;
        }

        @SuppressWarnings("deprecation")
        Object value = metaData.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A manifest &lt;meta-data&gt; integer (android:resource values are stored as integers), or 0
     * when it is missing.
     */
    public static int getMetaDataInteger(Context context, String key) {
        Bundle metaData = getMetaData(context);

        if (metaData == null) {
            return 0;
        }

        return metaData.getInt(key, 0);
    }

    public static boolean containsClass(String className) {
        try {
            Class.forName(className, false, Utils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * The id of the app resource type/name, or 0 when it does not exist.
     */
    public static int getResourceId(Context context, String type, String name) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int dpToPixel(float dp, Context context) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        return Math.round(px);
    }
}

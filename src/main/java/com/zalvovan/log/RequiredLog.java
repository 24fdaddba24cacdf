/*
 * Keeps one shared JSON object of common fields: device, OS, session, channel and log-extension
 * values. Other log code copies these fields into each log record. The private constructor seeds
 * the object when the singleton is first used. Each session, lifecycle and cache callback queues a
 * Runnable on LogManager.LogThread; the Runnable re-reads its sources, writes only the values that
 * changed, and then calls the registered RequiredLogEventListener. Readers take snapshots through
 * getRequiredLogElements or getRequiredLogJSONCopy. onCreatedSession rebuilds the full set and
 * only then subscribes to LogExtensionCache, so extension changes are mirrored from that point on.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class RequiredLog implements IRequest, LogExtensionCache.CacheEventListener {
    private static final String TAG = "RequiredLog";
    @SuppressWarnings("FieldCanBeLocal")
    private JSONObject requiredLogJSON = new JSONObject();

    /**
     * Called from inside a queued update Runnable, and only when that Runnable changed at least
     * one field.
     */
    public interface RequiredLogEventListener {
        void onUpdated();
    }
    /**
     * A single listener slot. A later set replaces it, and null turns notifications off, because
     * every call site checks for null first.
     */
    private RequiredLogEventListener requiredLogEventListener;

    public void setRequiredLogEventListener(RequiredLogEventListener eventListener) {
        requiredLogEventListener = eventListener;
    }

    /**
     * Serializes under this object's monitor and returns a string, so callers never hold a
     * reference to the live object.
     */
    synchronized String getRequiredLogElements() {
        return requiredLogJSON.toString();
    }

    /**
     * Builds a per-record copy that holds the shared fields plus three fields generated on each
     * call, none of which are stored back into requiredLogJSON.
     */
    JSONObject getRequiredLogJSONCopy() {
        JSONObject resultJSON;

        try {
            // The pattern gives milliseconds after a colon and uses the device's default time zone
            // through Calendar.getInstance().
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String strNow = format.format(Calendar.getInstance().getTime());
            // A UUID string is 36 characters with four dashes, so removing them leaves a
            // 32-character uppercase hex key that differs on each call.
            String strLogKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

            // Reparsing the serialized string gives an independent object, so the three puts below
            // do not touch the shared fields.
            resultJSON = new JSONObject(getRequiredLogElements());
            resultJSON.put("I_Now", strNow);
            resultJSON.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
            resultJSON.put("I_LogKey", strLogKey);
        } catch (JSONException e) {
            e.printStackTrace();
            resultJSON = new JSONObject();
        }

        return resultJSON;
    }

    @Override
    public synchronized void onCreatedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();

                try {
                    requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                    requiredLogJSON.put("I_OS", "1");
                    requiredLogJSON.put("I_DeviceOSVersion", android.os.Build.VERSION.RELEASE);
                    requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                    requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                    requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                    requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                    requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                    requiredLogJSON.put("I_ChannelType", "100");
                    requiredLogJSON.put("I_ConnectIP", getClientIP());
                    requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                    requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                    requiredLogJSON.put("I_Region", getRegion());
                    requiredLogJSON.put("I_UDID", getAndroidID(context));
                    requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                    requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
                    requiredLogJSON.put("I_World", getWorld());
                    requiredLogJSON.put("I_City", getCity());
                    requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

                    // Log Extension 데이터 추가
                    for (String key : LogExtensionCache.getInstance().keySet()) {
                        // Null cache values are skipped. Extension keys are written after the base
                        // fields, so an extension key with the same name as a base field replaces
                        // that field.
                        String value = LogExtensionCache.getInstance().get(key);
                        if (value != null) {
                            requiredLogJSON.put(key, value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Registering after the initial copy means later put, update and remove events are
                // applied on top of a complete set.
                LogExtensionCache.getInstance().registerListener(RequiredLog.this);
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onInitializedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String oldPlayerID = requiredLogJSON.optString("I_PID", "");
                    String newPlayerID = SessionImpl.getInstance().getPlayerID();

                    if (!oldPlayerID.equals(newPlayerID)) {
                        requiredLogJSON.put("I_PID", newPlayerID);
                        isUpdated = true;
                    }

                    // The "100" default means a missing key counts as already basic, so no write
                    // and no notification happen for it.
                    String oldType = requiredLogJSON.optString("I_ChannelType", "100");

                    if (!oldType.equals("100")) {
                        requiredLogJSON.put("I_ChannelType", "100");
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onSignedSession() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String oldRegion = requiredLogJSON.optString("I_Region", "");
                    String newRegion = getRegion();

                    if (!oldRegion.equals(newRegion)) {
                        requiredLogJSON.put("I_Region", newRegion);
                        isUpdated = true;
                    }

                    String oldJoinedCountryCode = requiredLogJSON.optString("I_JoinedCountryCode", "");
                    String newJoinedCountryCode = getJoinedCountryCode();

                    if (!oldJoinedCountryCode.equals(newJoinedCountryCode)) {
                        requiredLogJSON.put("I_JoinedCountryCode", newJoinedCountryCode);
                        isUpdated = true;
                    }

                    String oldType = requiredLogJSON.optString("I_ChannelType", "100");
                    // Unlike onInitializedSession, this recomputes the type from the connected
                    // channels, so it can be a comma list instead of "100".
                    String newType = getChannelTypeData();

                    if (!oldType.equals(newType)) {
                        requiredLogJSON.put("I_ChannelType", newType);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void onUpdatedSession(final int actionCode) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                switch (actionCode) {
                    case 1:
                    case 2:
                        try {
                            String oldWorld = requiredLogJSON.optString("I_World", "");
                            String newWorld = getWorld();

                            if (!oldWorld.equals(newWorld)) {
                                requiredLogJSON.put("I_World", newWorld);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 3:
                    case 4:
                        try {
                            String oldRegion = requiredLogJSON.optString("I_Region", "");
                            String newRegion = getRegion();

                            if (!oldRegion.equals(newRegion)) {
                                requiredLogJSON.put("I_Region", newRegion);
                                isUpdated = true;
                            }

                            String oldJoinedCountryCode = requiredLogJSON.optString("I_JoinedCountryCode", "");
                            String newJoinedCountryCode = getJoinedCountryCode();

                            if (!oldJoinedCountryCode.equals(newJoinedCountryCode)) {
                                requiredLogJSON.put("I_JoinedCountryCode", newJoinedCountryCode);
                                isUpdated = true;
                            }

                            String oldType = requiredLogJSON.optString("I_ChannelType", "100");
                            String newType = getChannelTypeData();

                            if (!oldType.equals(newType)) {
                                requiredLogJSON.put("I_ChannelType", newType);
                                isUpdated = true;
                            }

                            String oldPlayerID = requiredLogJSON.optString("I_PID", "");
                            String newPlayerID = SessionImpl.getInstance().getPlayerID();

                            if (!oldPlayerID.equals(newPlayerID)) {
                                requiredLogJSON.put("I_PID", newPlayerID);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 5:
                        try {
                            String oldType = requiredLogJSON.optString("I_ChannelType", "100");
                            String newType = getChannelTypeData();

                            if (!oldType.equals(newType)) {
                                requiredLogJSON.put("I_ChannelType", newType);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Any other code changes nothing, and isUpdated stays false, so the listener
                    // is not called.
                    default:
                        break;
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public void onPause() {
    }

    @Override
    public synchronized void onResume() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String oldTimeZone = requiredLogJSON.optString("I_TimeZone", "");
                    String newTimeZone = Utils.getTimeZoneOnLog();

                    if (!oldTimeZone.equals(newTimeZone)) {
                        requiredLogJSON.put("I_TimeZone", newTimeZone);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String oldLanguageCD = requiredLogJSON.optString("I_LanguageCD", "");
                    String newLanguageCD = Locale.getDefault().toString();

                    if (!oldLanguageCD.equals(newLanguageCD)) {
                        requiredLogJSON.put("I_LanguageCD", newLanguageCD);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void notifyElementRemoved(final Map<String, Object> map, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                if (requiredLogJSON.has(key)) {
                    requiredLogJSON.remove(key);
                    isUpdated = true;
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void notifyElementPut(final Map<String, Object> map, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    if (requiredLogJSON.has(key)) {
                        // getString converts a non-String stored value to its string form before
                        // the comparison, so only a real change in text counts.
                        String oldData = requiredLogJSON.getString(key);
                        String newData = (String) map.get(key);

                        if (!oldData.equals(newData)) {
                            requiredLogJSON.put(key, newData);
                            isUpdated = true;
                        }
                    } else {
                        String newData = (String) map.get(key);
                        requiredLogJSON.put(key, newData);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> map, final String key) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    if (requiredLogJSON.has(key)) {
                        String oldData = requiredLogJSON.getString(key);
                        String newData = (String) map.get(key);

                        if (!oldData.equals(newData)) {
                            requiredLogJSON.put(key, newData);
                            isUpdated = true;
                        }
                    } else {
                        String newData = (String) map.get(key);
                        requiredLogJSON.put(key, newData);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated && requiredLogEventListener != null) {
                    requiredLogEventListener.onUpdated();
                }
            }
        };

        LogManager.LogThread.getInstance().put(runnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Null or empty IP becomes "", so the key stays in the JSON and the equals comparisons in the
     * update Runnables never see null.
     */
    private String getClientIP() {
        String strIP = SessionImpl.getInstance().getClientIP();
        return TextUtils.isEmpty(strIP) ? "" : strIP;
    }

    private String getRegion() {
        String strRegion = SessionImpl.getInstance().getRegion();
        return TextUtils.isEmpty(strRegion) ? "" : strRegion;
    }

    /**
     * An empty Android ID is logged as an error and stored as "", so I_UDID is always present.
     */
    private String getAndroidID(Context context) {
        String result = Utils.getAndroidID(context);

        if (TextUtils.isEmpty(result)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            result = "";
        }

        return result;
    }

    /**
     * Returns whatever Utils.getAdvertisingId gives right away, or "" if it gives nothing. When
     * the callback later fires, a queued Runnable overwrites I_PlatformADID on its own; that later
     * write does not call the listener.
     */
    private String getAdvertisingID(Context context) {
        String result = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(final String advertisingId) {
                // Inside the anonymous callback, this refers to the callback object, not to
                // RequiredLog.
                synchronized (this) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (TextUtils.isEmpty(advertisingId)) {
                                    requiredLogJSON.put("I_PlatformADID", "");
                                } else {
                                    requiredLogJSON.put("I_PlatformADID", advertisingId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    LogManager.LogThread.getInstance().put(runnable);
                }
            }
        });

        if (TextUtils.isEmpty(result)) {
            result = "";
        }

        return result;
    }

    private String getJoinedCountryCode() {
        String strJoinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        return TextUtils.isEmpty(strJoinedCountryCode) ? "" : strJoinedCountryCode;
    }

    private String getWorld() {
        String strWorld = SessionImpl.getInstance().getWorld();
        return TextUtils.isEmpty(strWorld) ? "" : strWorld;
    }

    private String getCity() {
        String strCity = SessionImpl.getInstance().getCity();
        return TextUtils.isEmpty(strCity) ? "" : strCity;
    }

    /**
     * Builds the channel type as a comma-separated list of the codes of channels that have a
     * stored connected ID, or "100" when none have one. For example, if only two channels are
     * connected and their codes are X and Y, the result is "X,Y".
     */
    private String getChannelTypeData() {
        StringBuffer sbType = new StringBuffer();
        boolean basicFlag = true;

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();

        for (String key : channelManager.getChannelKeys()) {
            String connectedChannelID = ChannelDataManager.getConnectedChannelID(applicationContext, key);

            if (!TextUtils.isEmpty(connectedChannelID)) {
                // The comma goes in before every code except the first, so there is no leading or
                // trailing separator.
                if (sbType.length() > 0) {
                    sbType.append(",");
                }

                sbType.append(channelManager.getChannel(key).getCode());
                basicFlag = false;
            }
        }

        // "100" is used only when no channel matched. It is never mixed with real channel codes.
        if (basicFlag) {
            sbType.append("100");
        }

        return sbType.toString();
    }

    /**
     * Runs once, on the first getInstance() call, so the session values are whatever SessionImpl
     * holds at that moment. onCreatedSession refreshes them later.
     */
    private RequiredLog() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        try {
            // Without an application context, the session- and context-dependent fields are set to
            // "" so every key exists before the first session callback fills them in.
            if (context == null) {
                requiredLogJSON.put("I_CountryCD", "");
                requiredLogJSON.put("I_PID", "");
                requiredLogJSON.put("I_TID", "");
                requiredLogJSON.put("I_GameVersion", "");
                requiredLogJSON.put("I_UDID", "");
                requiredLogJSON.put("I_PlatformADID", "");
                requiredLogJSON.put("I_City", "");
                requiredLogJSON.put("I_World", "");
                requiredLogJSON.put("I_Region", "");
                requiredLogJSON.put("I_JoinedCountryCode", "");
            } else {
                requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                requiredLogJSON.put("I_UDID", getAndroidID(context));
                requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                requiredLogJSON.put("I_City", getCity());
                requiredLogJSON.put("I_World", getWorld());
                requiredLogJSON.put("I_Region", getRegion());
                requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
            }

            // These fields do not need a context and are written on both branches. The channel
            // type starts as "100".
            requiredLogJSON.put("I_OS", "1");
            requiredLogJSON.put("I_DeviceOSVersion", android.os.Build.VERSION.RELEASE);
            requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
            requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
            requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
            requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
            requiredLogJSON.put("I_ChannelType", "100");
            requiredLogJSON.put("I_ConnectIP", getClientIP());
            requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

            // Log Extension 데이터 추가
            for (String key : LogExtensionCache.getInstance().keySet()) {
                String value = LogExtensionCache.getInstance().get(key);
                if (value != null) {
                    requiredLogJSON.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The holder class is initialized only when getInstance first reads it. JVM class
     * initialization makes the construction happen once, even when several threads call at the
     * same time.
     */
    private static class RequiredLogHolder {
        static final RequiredLog instance = new RequiredLog();
    }

    /**
     * Every caller shares this one instance, and with it one field set and one listener slot.
     */
    public static RequiredLog getInstance() {
        return RequiredLogHolder.instance;
    }
}

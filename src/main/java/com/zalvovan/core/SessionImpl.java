/*
 * Holds the one session: create stores the activity, loads the configuration, keeps or makes the
 * device key, creates the plug-ins and starts initialize. initialize asks PlatformDetails for the
 * constants; onConstantsLoaded, on the main thread, sets the status, tells the IRequest plug-ins,
 * drains the queue of waiting runnables and then signs in as a guest through CoreHttp. onSignedIn
 * copies the answer into the volatile fields and preferences that the getters and cookie builder
 * read. The lifecycle methods forward to the IRequest plug-ins in the order nmplugin.xml lists
 * them, and onNewIntent to the IDeepLink ones.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The session: created by the host activity, it reads the configuration, creates the plug-ins of
 * res/xml/nmplugin.xml, loads the ZalvovanS constants (PlatformDetails) and signs in as a guest.
 * Plug-ins get the session callbacks and the activity's lifecycle on the main thread; network
 * calls run on a worker thread.
 */
public class SessionImpl {
    private static final String TAG = "SessionImpl";

    /**
     * Intents whose data has this scheme are deep links for the plug-ins (IDeepLink).
     */
    public static final String DEEP_LINK_SCHEME = "zalvovan";

    /**
     * Device key and last player ID live in their own preferences file, apart from the auth values
     * PlatformDetails stores.
     */
    private static final String PREFERENCES_NAME = "ZalvovanS.Session";
    private static final String KEY_DEVICE_KEY = "ZalvovanS.DeviceKey";
    private static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
    private static final String SIGN_IN_PATH = "/mobileauth/v2/players/signin";

    private static final SessionImpl instance = new SessionImpl();

    /**
     * Filled by callers through getQueue and drained by runQueue at the end of each initialize,
     * successful or not.
     */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /**
     * Filled by createPlugins and cleared at the start of each new create.
     */
    private final List<IRequest> requests = new ArrayList<>();
    private final List<IDeepLink> deepLinks = new ArrayList<>();

    /**
     * The application context of the last create; a second create with the same one does nothing
     * more than update the activity.
     */
    private Context createdContext;
    /**
     * NONE until initialize starts, INITIALIZING while the constants load, then INITIALIZED, or
     * back to NONE on failure.
     */
    private volatile SessionStatus status = SessionStatus.NONE;
    private volatile String playerID;
    private volatile String gameToken;
    private volatile String countryCode;
    private volatile String joinedCountryCode;
    private volatile String region;
    private volatile String world;
    private volatile String city;
    private volatile String clientIP;
    private volatile String trackingID;
    private volatile String deviceKey;
    /**
     * Stored as JSON text; null when the sign-in answer has no connectedChannels object.
     */
    private volatile String connectedChannelsByAuthServer;

    private interface SignInCallback {
        void onSignIn(boolean signed);
    }

    private SessionImpl() {
    }

    public static SessionImpl getInstance() {
        return instance;
    }

    //----------------------------------------------------------------------
    // create / initialize / sign in
    //----------------------------------------------------------------------

    /**
     * Runs once per application (a second call with the same application only logs).
     */
    public void create(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "create: activity is null");
            return;
        }
        Context context = activity.getApplicationContext();
        // The activity is stored before the repeat check, so a recreated activity of the same
        // application still replaces the old one.
        ActivityManager.getInstance().setActivity(activity);
        if (context == createdContext) {
            Log.d(TAG, "Session is already created");
            return;
        }
        createdContext = context;
        // Only a new application context gets here; the plug-in lists are rebuilt and the token of
        // any earlier sign-in is dropped.
        requests.clear();
        deepLinks.clear();
        status = SessionStatus.NONE;
        gameToken = null;

        // Loaded before the plug-ins and initialize, which read the game code.
        ConfigurationImpl.getInstance().load(context);

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        deviceKey = preferences.getString(KEY_DEVICE_KEY, null);
        // The device key is made once and kept in preferences, so later creates sign in with the
        // same one; a first run stores a random UUID.
        if (TextUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_KEY, deviceKey).apply();
        }
        // The player of the last sign-in, until this session's sign-in answers.
        playerID = preferences.getString(KEY_PLAYER_ID, null);
        // The tracking ID is new on every create and never stored.
        trackingID = UUID.randomUUID().toString();
        // Country code, city and client IP start as the values the previous sign-in stored.
        countryCode = PlatformDetails.INSTANCE.getCountryCode(context);
        city = PlatformDetails.INSTANCE.getCity(context);
        clientIP = PlatformDetails.INSTANCE.getClientIP(context);

        // Plug-ins hear onCreatedSession in the order nmplugin.xml lists them, before
        // initialization starts.
        createPlugins(context);
        for (IRequest request : requests) {
            request.onCreatedSession();
        }

        initialize();
    }

    /**
     * Loads the ZalvovanS constants and then signs in as a guest. Whether loading succeeds or
     * fails, the queued runnables run once afterwards on the main thread, with the status
     * INITIALIZED, or NONE when the constants could not be loaded; the sign-in follows.
     */
    public void initialize() {
        // A call during a running load starts nothing; runnables queued now still run when that
        // load ends.
        if (status == SessionStatus.INITIALIZING) {
            Log.d(TAG, "initialize: already initializing");
            return;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Without an application context nothing loads, but the queue is still drained on the main
        // thread so waiting runnables get their turn; the status stays as it was.
        if (context == null) {
            Log.e(TAG, "initialize: no activity. create the session first");
            CoreHttp.postToMain(this::runQueue);
            return;
        }
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        // An empty game code means the configuration was not loaded, or had none, so it is read
        // again.
        if (configuration.getGameCode().isEmpty()) {
            configuration.load(context);
        }

        status = SessionStatus.INITIALIZING;
        // A missing zone is sent as "real" and a missing version as an empty string.
        PlatformDetails.Configuration platformConfiguration = new PlatformDetails.Configuration(
                configuration.getGameCode(),
                configuration.getZone() == null ? "real" : configuration.getZone(),
                configuration.getVersion() == null ? "" : configuration.getVersion(),
                configuration.getSdkType(),
                configuration.getGateWayUrl());
        PlatformDetails.INSTANCE.initialize(context, platformConfiguration, new PlatformDetails.InitializeListener() {
            @Override
            public void onGet(final int result) {
                // Moved to the main thread so plug-in callbacks and queued runnables run there.
                CoreHttp.postToMain(() -> onConstantsLoaded(result));
            }

            @Override
            public void onRefreshed(int result) {
                // A later refresh of the constants only logs; it changes neither the status nor
                // the plug-ins.
                Log.d(TAG, "ZalvovanS constants refreshed : " + result);
            }
        });
    }

    private void onConstantsLoaded(int result) {
        // On failure the status returns to NONE so a later initialize can try again, and no
        // sign-in is made.
        if (result != 0) {
            Log.e(TAG, "Fail to get zalvovanS constants : " + result);
            status = SessionStatus.NONE;
            runQueue();
            return;
        }

        // The status is set before the plug-ins and queued runnables run, so they see INITIALIZED.
        status = SessionStatus.INITIALIZED;
        for (IRequest request : requests) {
            request.onInitializedSession();
        }
        runQueue();

        // Captured before signIn overwrites playerID; e.g. a stored "p1" answered with "p2" sends
        // action 3, as does a stored null on a first run.
        final String previousPlayerID = playerID;
        // A failed sign-in tells the plug-ins nothing and leaves the status INITIALIZED.
        signIn(signed -> {
            if (signed) {
                for (IRequest request : requests) {
                    request.onSignedSession();
                }
                // A new player (a first sign-in, or another player for this device) is action 3.
                if (!TextUtils.equals(previousPlayerID, playerID)) {
                    for (IRequest request : requests) {
                        request.onUpdatedSession(3);
                    }
                }
            }
        });
    }

    /**
     * Runs the runnables queued so far; ones they queue again wait for the next initialization.
     */
    private void runQueue() {
        // The count is taken first, e.g. three queued runnables mean at most three polls even if
        // one of them queues another.
        for (int count = queue.size(); count > 0; count--) {
            Runnable runnable = queue.poll();
            if (runnable == null) {
                break;
            }
            runnable.run();
        }
    }

    /**
     * Guest sign-in: POST gateway/mobileauth/v2/players/signin {"gameCode","deviceKey","playerID"}.
     */
    private void signIn(final SignInCallback callback) {
        // The gateway URL comes from PlatformDetails, and this only runs after the constants
        // loaded.
        String url = PlatformDetails.INSTANCE.getGateWayUrl() + SIGN_IN_PATH;
        JSONObject body = new JSONObject();
        try {
            body.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            body.put("deviceKey", deviceKey);
            // Sent as an empty string when no earlier sign-in stored a player ID.
            body.put("playerID", playerID == null ? "" : playerID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "signIn " + url);
        CoreHttp.postJson(url, body, (result, response) -> {
            // CoreHttp delivers this on the main looper; a server errorCode or a missing body
            // counts as failure.
            if (!result.isSuccess() || response == null) {
                Log.e(TAG, "Failed to sign in. " + result);
                callback.onSignIn(false);
                return;
            }
            onSignedIn(response);
            callback.onSignIn(true);
        });
    }

    private void onSignedIn(JSONObject response) {
        // Each field is replaced even when the answer leaves it out, so a missing value becomes
        // null.
        playerID = optString(response, "playerID");
        gameToken = optString(response, "gameToken");
        joinedCountryCode = optString(response, "joinedCountryCode");
        region = optString(response, "region");
        world = optString(response, "world");
        JSONObject connectedChannels = response.optJSONObject("connectedChannels");
        connectedChannelsByAuthServer = connectedChannels == null ? null : connectedChannels.toString();

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            // The player ID is saved so the next create starts from it.
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_PLAYER_ID, playerID).apply();
            // PlatformDetails keeps an earlier country code when the server answers "A1".
            SessionDetailsStore.save(context, optString(response, "countryCode"),
                    optString(response, "city"), optString(response, "clientIP"));
            // Read back from PlatformDetails so these fields match what it kept, not only what the
            // server sent.
            countryCode = PlatformDetails.INSTANCE.getCountryCode(context);
            city = PlatformDetails.INSTANCE.getCity(context);
            clientIP = PlatformDetails.INSTANCE.getClientIP(context);
        } else {
            // Without a context nothing is saved and the raw answer values are used.
            countryCode = optString(response, "countryCode");
            city = optString(response, "city");
            clientIP = optString(response, "clientIP");
        }
        Log.d(TAG, "Signed in. playerID : " + playerID + ", countryCode : " + countryCode
                + ", region : " + region + ", world : " + world);
    }

    /**
     * isNull is true for a missing key or JSON null, so both give null instead of "" or the text
     * "null".
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Tells the plug-ins that session data changed (see SessionCallback for the action codes).
     */
    public void updateSession(final int actionCode) {
        // Posted to the main looper, so it may be called from any thread; the plug-ins hear it
        // after this call returns.
        CoreHttp.postToMain(() -> {
            for (IRequest request : requests) {
                request.onUpdatedSession(actionCode);
            }
        });
    }

    //----------------------------------------------------------------------
    // plug-ins
    //----------------------------------------------------------------------

    /**
     * Creates each class of res/xml/nmplugin.xml through its static getInstance(); a class that is
     * not in the build is skipped.
     */
    private void createPlugins(Context context) {
        // Each class must have a public static no-argument getInstance; invoke with null calls it
        // as a static method.
        for (String className : readPluginClassNames(context)) {
            Object plugin;
            try {
                plugin = Class.forName(className).getMethod("getInstance").invoke(null);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "Plug-in not found, skipped : " + className);
                continue;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Log.e(TAG, "Failed to create plug-in " + className + " : " + e);
                continue;
            }

            // A plug-in may implement several of these interfaces and is added to each list it
            // matches.
            if (plugin instanceof IChannel) {
                IChannel channel = (IChannel) plugin;
                // A channel that fails its configuration check is skipped whole, so it is not
                // added as an IRequest or IDeepLink either.
                if (!channel.checkConfiguration()) {
                    Log.w(TAG, "Channel configuration is invalid, skipped : " + className);
                    continue;
                }
                // Initialized and printed before registration, so a registered channel has already
                // been initialized.
                channel.initialize();
                channel.print();
                ChannelManager.getInstance().register(channel);
            }
            if (plugin instanceof IRequest) {
                requests.add((IRequest) plugin);
            }
            if (plugin instanceof IDeepLink) {
                deepLinks.add((IDeepLink) plugin);
            }
            Log.d(TAG, "Plug-in created : " + className);
        }
    }

    private static List<String> readPluginClassNames(Context context) {
        List<String> classNames = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(hk.com.pridera.bbm3.resources.R.xml.nmplugin);
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only plugin tags count; one without a class attribute is skipped and the rest
                // keep their file order.
                if (parser.getEventType() == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
                    String className = parser.getAttributeValue(null, "class");
                    if (!TextUtils.isEmpty(className)) {
                        classNames.add(className.trim());
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // On a read error the names found before it are still returned.
            Log.e(TAG, "Failed to read nmplugin.xml : " + e.getMessage());
        } finally {
            parser.close();
        }
        return classNames;
    }

    //----------------------------------------------------------------------
    // lifecycle of the host activity
    //----------------------------------------------------------------------

    public void onResume() {
        // Forwarded to each IRequest plug-in in registration order; the same holds for the
        // lifecycle methods below.
        for (IRequest request : requests) {
            request.onResume();
        }
    }

    public void onPause() {
        for (IRequest request : requests) {
            request.onPause();
        }
    }

    public void onStop() {
        for (IRequest request : requests) {
            request.onStop();
        }
    }

    public void onDestroy() {
        for (IRequest request : requests) {
            request.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IRequest request : requests) {
            request.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IRequest request : requests) {
            request.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        for (IRequest request : requests) {
            request.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Hands an intent whose data has DEEP_LINK_SCHEME to the IDeepLink plug-ins; other intents are
     * ignored.
     */
    public void onNewIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !DEEP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        Log.d(TAG, "onDeepLink : " + uri);
        for (IDeepLink deepLink : deepLinks) {
            deepLink.onDeepLink(uri);
        }
    }

    //----------------------------------------------------------------------
    // getters
    //----------------------------------------------------------------------

    public SessionStatus getStatus() {
        return status;
    }

    /**
     * Runnables waiting for the end of initialization.
     */
    public Queue<Runnable> getQueue() {
        // The live queue, not a copy: a runnable added here runs at the end of the initialize in
        // progress, or of the next one.
        return queue;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getJoinedCountryCode() {
        return joinedCountryCode;
    }

    public String getRegion() {
        return region;
    }

    public String getWorld() {
        return world;
    }

    public String getCity() {
        return city;
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getTrackingID() {
        return trackingID;
    }

    public String getDeviceKey() {
        // Null only before the first create.
        return deviceKey;
    }

    /**
     * A value of the ZalvovanS constants: "" for a missing key, null before any are loaded.
     */
    public String getUrl(String key) {
        // Reads PlatformDetails directly, so the answer does not depend on this session's status.
        return PlatformDetails.INSTANCE.get(key);
    }

    /**
     * JSON object text keyed by channel code, as the sign-in answered it ("connectedChannels"), or
     * null.
     */
    public String getConnectedChannelsByAuthServer() {
        return connectedChannelsByAuthServer;
    }

    /**
     * Cookies every SDK web page gets; values that are not known yet are left out.
     */
    public Map<String, String> getCommonCookies() {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        // A new map on each call; the game code is always present, possibly empty, and sdkVersion
        // is the constant SDK_VERSION.
        Map<String, String> cookies = new HashMap<>();
        putIfNotNull(cookies, "gameCode", configuration.getGameCode());
        putIfNotNull(cookies, "playerID", playerID);
        putIfNotNull(cookies, "gameToken", gameToken);
        putIfNotNull(cookies, "region", region);
        putIfNotNull(cookies, "language", configuration.getLanguage());
        putIfNotNull(cookies, "zone", configuration.getZone());
        putIfNotNull(cookies, "countryCode", countryCode);
        putIfNotNull(cookies, "joinedCountryCode", joinedCountryCode);
        putIfNotNull(cookies, "world", world);
        putIfNotNull(cookies, "sdkVersion", ConfigurationImpl.SDK_VERSION);
        return cookies;
    }

    /**
     * The notice (promotion) page gets the common cookies.
     */
    public Map<String, String> getCookieForPromotionView() {
        // Returns a new map each call, so callers may add their own cookies to it.
        return getCommonCookies();
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}

/*
 * Implements the GoogleSignIn sign-in channel as a singleton behind IChannel. It checks
 * preconditions, runs GoogleSignInAuth through sign-in and then a game-player lookup, and turns
 * the outcome into Result objects for the session listeners. autoSignIn, signIn and authenticate
 * follow the same chain: a version log, then validateParams, then googleSignInAuth.signIn, then
 * getGamePlayers on success. Every failure gets an operation-specific base detail code (-1401000,
 * -1402000 or -1405000; signOut uses -1404000). A successful auto or manual sign-in stores the
 * Google id, id token and player id, which setChannel later reads back and sends to the server.
 * The client id, app id and auth helper are lazy, so they keep whatever the current activity gave
 * on first use.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.Util
import com.zalvovan.auth.ChannelNetwork
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.plugin.IChannel
import com.zalvovan.storage.ChannelDataManager
import com.zalvovan.util.Utils
import org.json.JSONException

object GoogleSignInImpl : IChannel {
    const val CHANNEL_NAME = "GoogleSignIn"

    private const val TAG = "GoogleSignInImpl"
    private const val GOOGLE_SIGN_IN_CLASS_NAME = "com.google.android.gms.auth.api.signin.GoogleSignIn"
    private const val VERSION = "4.6.0.1.1"

    private const val GOOGLE_CLIENT_ID = "google.client.id"
    private const val GOOGLE_APP_ID = "com.google.android.gms.games.APP_ID"

    @JvmStatic
    fun getInstance(): GoogleSignInImpl = this

    override fun getCode() = "29"

    override fun getName() = CHANNEL_NAME

    override fun getIdKey() = "googleIdKey"

    /**
     * Read through Utils.getMetaDataString on first access and cached for the life of the process;
     * a missing entry becomes an empty string, which validateParams and checkConfiguration treat
     * as blank.
     */
    internal val clientId: String by lazy {
        Utils.getMetaDataString(ActivityManager.getInstance().activity, GOOGLE_CLIENT_ID) ?: ""
    }

    private val appId: String by lazy {
        Utils.getMetaDataString(ActivityManager.getInstance().activity, GOOGLE_APP_ID) ?: ""
    }

    /**
     * Constructed once with the activity present at first access; every later call reuses this
     * instance and that activity reference.
     */
    internal val googleSignInAuth: GoogleSignInAuth by lazy {
        GoogleSignInAuth(ActivityManager.getInstance().activity, clientId)
    }

    override fun initialize() = Unit

    /**
     * Only logs warnings and always returns true, so missing play-services or ids never fail
     * configuration here; they surface later as errors from validateParams. The id checks are
     * skipped without an activity so the lazy values are not evaluated then.
     */
    override fun checkConfiguration(): Boolean {
        if (!Utils.containsClass(GOOGLE_SIGN_IN_CLASS_NAME)) {
            Log.w(TAG, "play-services was not found.")
        }
        if (ActivityManager.getInstance().activity != null) {
            if (clientId.isBlank()) {
                Log.w(TAG, "clientId was not found. Check AndroidManifest.xml")
            }
            if (appId.isBlank()) {
                Log.w(TAG, "appId was not found. Check AndroidManifest.xml")
            }
        }
        return true
    }

    override fun print() {
        ActivityManager.getInstance().applicationContext?.let {
            val id = Utils.getResourceId(it, "integer", "google_play_services_version")
            // An id of 0 means the resource lookup found nothing, and passing it to getInteger
            // would throw Resources.NotFoundException.
            if (id != 0) {
                val version = it.resources.getInteger(id)
                android.util.Log.i(TAG, "GooglePlayService SDK version $version")
            }
        }
        Log.d(TAG, "clientId : $clientId, appId: $appId")
    }

    override fun onConfigurationChanged(config: Configuration?) {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onStop() {}

    override fun onDestroy() {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is forwarded; reading googleSignInAuth here creates the helper if
        // no sign-in call has created it yet.
        googleSignInAuth.onActivityResult(requestCode, resultCode, data)
    }

    override fun provideOption(): Boolean = true

    override fun provideCancelOption(): Boolean = true

    override fun autoSignIn(listener: Session.ChannelSignInListener?) {
        sendVersionLog()

        // A failed precondition goes straight to the listener and no sign-in is attempted; for
        // example, with no activity the detail code is -1401000 - 3 = -1401003.
        validateParams(-1401000)?.let {
            listener?.onChannelSignIn(it, getName())
            return
        }

        val activity = ActivityManager.getInstance().activity
        // Only an account that is already signed in continues; otherwise the call fails with
        // -1401005 without ever calling signIn.
        if (!googleSignInAuth.isSignedIn(activity)) {
            val result = Result(196610, -1401005, "Not authenticated GoogleSignIn.")
            listener?.onChannelSignIn(result, getName())
            return
        }

        googleSignInAuth.signIn(activity) { code, error, _ ->
            Log.d(TAG, "signIn result code:$code, error:$error")
            if (code == GoogleSignInAuth.ResultCode.SUCCESS) {
                googleSignInAuth.getGamePlayers(activity) { gamePlayersCode, gamePlayersError, user ->
                    Log.d(TAG, "getGamePlayers result code:$gamePlayersCode, error:$gamePlayersError, user:$user")
                    if (gamePlayersCode == GoogleSignInAuth.ResultCode.SUCCESS) {
                        // validate returns null for a usable user, otherwise a pair whose first
                        // value is subtracted from the base: a first value of 3 gives -1401003 in
                        // GOOGLE_DOMAIN.
                        user.validate()?.let {
                            val apiError = Result("GOOGLE_DOMAIN",
                                    65537,
                                    -1401000 - it.first, it.second)
                            listener?.onChannelSignIn(apiError, getName())
                            return@getGamePlayers
                        }

                        // If a channel id is already stored and differs from the returned account,
                        // the account is signed out and rejected with -1401106; when no id is
                        // stored, any account is accepted and saved below.
                        val connectedId = ChannelDataManager.getConnectedChannelID(activity, getName())
                        if (connectedId != null && connectedId != user.googleId) {
                            googleSignInAuth.signOut { }
                            val result = Result(Result.NETMARBLES_DOMAIN,
                                    131074,
                                    -1401106,
                                    "Channel user id is not matched.")
                            listener?.onChannelSignIn(result, getName())
                            return@getGamePlayers
                        }

                        // These stored values feed setChannel: the token becomes googleIdToken and
                        // the player id becomes googlePlayerId, with a null player id saved as an
                        // empty string.
                        ChannelDataManager.setConnectedChannelID(activity, getName(), user.googleId)
                        ChannelDataManager.setChannelToken(activity, getName(), user.idToken)
                        GoogleSignInDataManager().setPlayerId(activity, user.googlePlayerId ?: "")
                        // Player stats are reported through GoogleSignInLog, with the configured
                        // game code, whenever checkPlayerStats calls back.
                        googleSignInAuth.checkPlayerStats(activity) {
                            GoogleSignInLog().sendPlayerStats(ConfigurationImpl.getInstance().gameCode, it)
                        }
                    }

                    // Reached both after a successful save and after a getGamePlayers failure;
                    // with SUCCESS, validateResponse produces Result(0, "Success").
                    val apiError = validateResponse(-1401000, gamePlayersCode, gamePlayersError)
                    listener?.onChannelSignIn(apiError, getName())
                    return@getGamePlayers
                }
            } else {
                val apiError = validateResponse(-1401000, code, error)
                listener?.onChannelSignIn(apiError, getName())
                return@signIn
            }
        }
    }

    /**
     * Unlike autoSignIn, there is no isSignedIn precondition and no check against a stored channel
     * id, so the returned account overwrites any saved one.
     */
    override fun signIn(listener: Session.ConnectToChannelListener?) {
        sendVersionLog()

        validateParams(-1402000)?.let {
            listener?.onConnect(it, emptyList())
            return
        }

        val activity = ActivityManager.getInstance().activity
        googleSignInAuth.signIn(activity) { code, error, _ ->
            Log.d(TAG, "signIn result code:$code, error:$error")
            if (code == GoogleSignInAuth.ResultCode.SUCCESS) {
                googleSignInAuth.getGamePlayers(activity) { gamePlayersCode, gamePlayersError, user ->
                    Log.d(TAG, "getGamePlayers result code:$gamePlayersCode, error:$gamePlayersError, user:$user")
                    if (gamePlayersCode == GoogleSignInAuth.ResultCode.SUCCESS) {
                        user.validate()?.let {
                            val apiError = Result("GOOGLE_DOMAIN",
                                    65537,
                                    -1402000 - it.first, it.second)
                            listener?.onConnect(apiError, emptyList())
                            return@getGamePlayers
                        }

                        ChannelDataManager.setConnectedChannelID(activity, getName(), user.googleId)
                        ChannelDataManager.setChannelToken(activity, getName(), user.idToken)
                        GoogleSignInDataManager().setPlayerId(activity, user.googlePlayerId ?: "")

                        googleSignInAuth.checkPlayerStats(activity) {
                            GoogleSignInLog().sendPlayerStats(ConfigurationImpl.getInstance().gameCode, it)
                        }
                        // On success the listener is not answered here; its result comes from
                        // requestPlayerInfoByChannelID for the Google id.
                        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), user.googleId, listener)
                    } else {
                        val apiError = validateResponse(-1402000, gamePlayersCode, gamePlayersError)
                        listener?.onConnect(apiError, emptyList())
                    }
                }
            } else {
                val apiError = validateResponse(-1402000, code, error)
                listener?.onConnect(apiError, emptyList())
                return@signIn
            }
        }
    }

    /**
     * Uses only what an earlier sign-in stored, not a fresh sign-in; a missing token is sent as an
     * empty string, and the channel code "29" is sent as an integer.
     */
    override fun setChannel(playerID: String?, targetPlayerID: String?, gameToken: String?, listener: Session.ConnectToChannelListener?) {
        val context = ActivityManager.getInstance().applicationContext
        val channelToken = ChannelDataManager.getChannelToken(context, getName())
        val playerId = GoogleSignInDataManager().getPlayerId(context)

        val channelParams = mutableMapOf<String, String?>().apply {
            put("googleIdToken", channelToken ?: "")
            put("googleClientId", clientId)
            put("googlePlayerId", playerId)
        }

        ChannelNetwork.setChannel(PlatformDetails.gateWayUrl, ConfigurationImpl.getInstance().gameCode,
                playerID ?: "", SessionImpl.getInstance().getDeviceKey(), gameToken ?: "",
                getCode().toInt(), targetPlayerID ?: "", Util.getNMDeviceKey(), channelParams) { networkResult, response ->
            when (networkResult.code) {
                // For network code 0 the server's own errorCode decides the result; getInt throws
                // JSONException when the field is absent, and that is reported as -1403201.
                0 -> try {
                    if (response.getInt("errorCode") != 0) {
                        val errorCode = response.getInt("errorCode")
                        val errorMsg = response.getString("errorMessage")
                        val result = Result(65538, errorCode,
                                "errorCode : $errorCode, errorMessage : $errorMsg " +
                                        "(mobileauth/v2/players/{playerID}/channels/{channels})")
                        listener?.onConnect(result, ArrayList())
                    } else {
                        val result = Result(0, "Success")
                        listener?.onConnect(result, ArrayList())
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    val result = Result(196613,
                            -1403201,
                            "${e.message} (mobileauth/v2/players/{playerID}/channels/{channels})")
                    listener?.onConnect(result, ArrayList())
                }

                // optInt falls back to 0 when errorCode is absent, and the result then uses the
                // network detail code and HTTP status instead of server fields.
                65538 -> {
                    val errorCode = response.optInt("errorCode")
                    val errorMsg = response.optString("errorMessage")
                    if (errorCode != 0) {
                        val result = Result(65538, errorCode,
                                "errorCode : $errorCode, errorMessage : $errorMsg " +
                                        "(mobileauth/v2/players/{playerID}/channels/{channels})")
                        listener?.onConnect(result, ArrayList())
                    } else {
                        val result = Result(65538,
                                networkResult.detailCode,
                                "${networkResult.message} : ${networkResult.httpStatusCode} " +
                                        "(mobileauth/v2/players/{playerID}/channels/{channels})")
                        listener?.onConnect(result, ArrayList())
                    }
                }

                else -> {
                    // Any other network code is passed through unchanged with its detail code,
                    // message and HTTP status.
                    val result = Result(networkResult.code, networkResult.detailCode,
                            "${networkResult.message} : ${networkResult.httpStatusCode} " +
                                    "(mobileauth/v2/players/{playerID}/channels/{channels})")
                    listener?.onConnect(result, ArrayList())
                }
            }
        }
    }

    override fun signOut(listener: Session.DisconnectFromChannelListener?) {
        validateParams(-1404000)?.let {
            listener?.onDisconnect(it)
            return
        }

        // Success is reported whenever googleSignInAuth.signOut calls back; the callback carries
        // no error to distinguish outcomes.
        googleSignInAuth.signOut {
            listener?.onDisconnect(Result(0, "Success"))
        }
    }

    /**
     * Only confirms that sign-in and the game-player lookup succeed; the user is discarded and
     * nothing is stored, so the data setChannel reads stays unchanged.
     */
    fun authenticate(listener: (result: Result) -> Unit) {
        sendVersionLog()

        validateParams(-1405000)?.let {
            listener(it)
            return
        }

        val activity = ActivityManager.getInstance().activity
        googleSignInAuth.signIn(activity) { code, error, _ ->
            Log.d(TAG, "signIn result code:$code, error:$error")
            if (code == GoogleSignInAuth.ResultCode.SUCCESS) {
                googleSignInAuth.getGamePlayers(activity) { gamePlayersCode, gamePlayersError, _ ->
                    Log.d(TAG, "getGamePlayers result code:$gamePlayersCode, error:$gamePlayersError")
                    // Any getGamePlayers code is mapped directly; for example, USER_CANCELED with
                    // a first error value of 1 gives Result(131073, -1405001, message).
                    val apiError = validateResponse(-1405000, gamePlayersCode, gamePlayersError)
                    listener(apiError)
                }
            } else {
                val apiError = validateResponse(-1405000, code, error)
                listener(apiError)
                return@signIn
            }
        }
    }

    /**
     * Checks run in a fixed order, and only the first failure is returned: missing play-services
     * (-1), then blank clientId (-2), then a missing activity (-3). Null means every check passed.
     * The clientId is read only once an activity exists, so a blank one is not cached too early.
     */
    private fun validateParams(baseDetailCode: Int): Result? {
        if (!Utils.containsClass(GOOGLE_SIGN_IN_CLASS_NAME)) {
            return Result(196611,
                    baseDetailCode - 1,
                    "play-services was not found.")
        }

        if (ActivityManager.getInstance().activity != null && clientId.isBlank()) {
            return Result(196610,
                    baseDetailCode - 2,
                    "clientId is null or empty.")
        }

        if (ActivityManager.getInstance().activity == null) {
            return Result(196610,
                    baseDetailCode - 3,
                    "Activity is null. try again after createSession.")
        }
        return null
    }

    // Maps a GoogleSignInAuth result code and its error pair to a Result.
    internal fun validateResponse(baseDetailCode: Int, code: Int, error: Pair<Int, String>) = when (code) {
        // Worked example with base -1402000 and error (5, "msg"): RESPONSE_ERROR gives
        // GOOGLE_DOMAIN, 65537, -1402005; USER_CANCELED gives 131073, -1402005 with no domain; any
        // other code is passed as the second argument itself.
        GoogleSignInAuth.ResultCode.SUCCESS ->
            Result(0, "Success")
        GoogleSignInAuth.ResultCode.RESPONSE_ERROR ->
            Result("GOOGLE_DOMAIN",
                    65537,
                    baseDetailCode - error.first, error.second)
        GoogleSignInAuth.ResultCode.USER_CANCELED ->
            Result(131073, baseDetailCode - error.first, error.second)
        else ->
            Result("GOOGLE_DOMAIN",
                    code,
                    baseDetailCode - error.first, error.second)
    }

    /**
     * Stores VERSION before returning true, so only the first call after the stored value changes
     * returns true and every later call returns false.
     */
    private fun isNewVersion(context: Context): Boolean {
        val googleSignInDataManager = GoogleSignInDataManager()
        val version = googleSignInDataManager.getVersion(context)
        if (version != VERSION) {
            googleSignInDataManager.setVersion(context, VERSION)
            return true
        }
        return false
    }

    private fun sendVersionLog() {
        // Without an application context, nothing is logged and the version is not stored, so the
        // check runs again on the next sign-in call.
        ActivityManager.getInstance().applicationContext?.let {
            if (isNewVersion(it)) {
                GoogleSignInLog().sendNewVersion(CHANNEL_NAME, VERSION,
                        ConfigurationImpl.getInstance().gameCode)
            }
        }
    }
}

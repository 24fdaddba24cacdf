/*
 * Sends error and warning reports for the Facebook kit through a shared Logger, but only when the
 * device has an active network with one of five listed transports. When there is no such network,
 * it writes a debug line naming the error code instead. Debug and info messages go straight
 * through. Every entry carries a default context that BaseLogger builds from the session and
 * configuration singletons.
 */
package com.zalvovan.facebook

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils
import kotlin.jvm.JvmStatic

object FacebookLogger {
    /**
     * Codes that callers pass as errorCode to e or w. They are what the debug line shows when the
     * report is dropped offline.
     */
    const val ERROR_LOGIN = "FACEBOOK_LOGIN_ERROR"
    const val ERROR_GRAPH_RESPONSE = "FACEBOOK_GRAPH_RESPONSE_ERROR"
    const val WARNING_JSON_PARSING = "FACEBOOK_JSON_PARSING_WARNING"
    const val WARNING_TOKEN_REFRESH = "FACEBOOK_TOKEN_REFRESH_WARNING"

    private const val KIT_NAME = "Facebook"
    private const val LOGGER_TAG = KIT_NAME

    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        // Passes BaseLogger::e by reference so that logError alone decides whether the report is
        // sent or only noted as a debug line.
        logError(message, errorCode, extra, BaseLogger::e)
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        logError(message, errorCode, extra, BaseLogger::w)
    }

    @JvmStatic
    fun d(message: String) = BaseLogger.d(message)

    @JvmStatic
    fun i(message: String) = BaseLogger.i(message)

    /**
     * The tag and the kit name in the log context are both "Facebook".
     */
    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.9.0.1.1")) {

        // True when the active network uses cellular, Wi-Fi, Bluetooth, Ethernet or VPN transport
        fun isNetworkConnected(): Boolean {
            // With no application context there is nothing to query, so the method falls through
            // to false.
            val applicationContext: Context? = ActivityManager.getInstance().applicationContext
            if (applicationContext != null) {
                try {
                    val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkCapabilities: NetworkCapabilities? = manager.getNetworkCapabilities(manager.activeNetwork)
                    val transports = intArrayOf(
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                        NetworkCapabilities.TRANSPORT_WIFI,
                        NetworkCapabilities.TRANSPORT_BLUETOOTH,
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                        NetworkCapabilities.TRANSPORT_VPN
                    )
                    // Null capabilities, for example when no network is active, skip the loop and
                    // give false.
                    if (networkCapabilities != null) {
                        for (transport in transports) {
                            if (networkCapabilities.hasTransport(transport)) {
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            // Also reached when the lookup throws, since the empty catch swallows the exception.
            return false
        }

        override fun makeDefaultContext(): HashMap<String, Any?> = with(ConfigurationImpl.getInstance()) {
            // Maps "real" to "prod" and "dev" to "cp-dev". A null zone becomes "", and any other
            // value, such as "qa", is kept as it is.
            val realZone = when (val zone = this.zone) {
                "real" -> "prod"
                "dev" -> "cp-dev"
                else -> zone.orEmpty()
            }
            // Keys are wrapped by LogConst.contextKey. Session values may be null, which the map
            // type allows.
            hashMapOf<String, Any?>(
                LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
                LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
                LogConst.contextKey("region") to SessionImpl.getInstance().region,
                LogConst.contextKey("zone") to realZone,
                LogConst.contextKey("language") to language,
                LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
                LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
                LogConst.contextKey("gameCode") to gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }
    }

    /**
     * loggerFun matches the signature of BaseLogger.e and BaseLogger.w, so one gate serves both
     * levels.
     */
    private fun logError(errMsg: String, errCode: String, logInfo: HashMap<String, Any?>?, loggerFun: (String, String, HashMap<String, Any?>?) -> Unit) {
        if (BaseLogger.isNetworkConnected()) {
            loggerFun(errMsg, errCode, logInfo)
        } else {
            // Offline, the message and the extra map are dropped, and only the code is kept, for
            // example "[Network disconnection] FACEBOOK_LOGIN_ERROR".
            BaseLogger.d("[Network disconnection] $errCode")
        }
    }
}

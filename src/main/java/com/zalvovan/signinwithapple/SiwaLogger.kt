/*
 * Routes sign-in logging through a private Logger subclass. Error and warning reports go to the
 * full logger only when the device has an active network on one of five transports. Otherwise they
 * shrink to a single debug line that keeps just the error code. Debug and info calls always pass
 * straight through. The base logger also builds a default context map from the session and
 * configuration singletons, renaming server zones into log zones along the way.
 */
package com.zalvovan.signinwithapple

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

internal object SiwaLogger {
    const val ERROR_AUTHENTICATE = "SIWA_AUTHENTICATE_ERROR"

    private const val KIT_NAME = "SignInWithApple"
    private const val LOGGER_TAG = KIT_NAME

    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        // When offline, the message and extra map are dropped, and only errorCode reaches the
        // debug log.
        if (BaseLogger.isNetworkConnected) {
            BaseLogger.e(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        // Follows the same offline fallback as e, so a warning sent without a network is logged at
        // debug level.
        if (BaseLogger.isNetworkConnected) {
            BaseLogger.w(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }

    /**
     * LOGGER_TAG equals KIT_NAME, so the tag and the log context name are always the same string.
     */
    private object BaseLogger: Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.9.0.1.2")) {
        /**
         * [Context]에 네트워크 연결 여부.
         */
        val isNetworkConnected: Boolean
            get() {
                // The context can be null, and a null context counts as disconnected.
                val context = ActivityManager.getInstance().applicationContext
                return try {
                    if (null != context) {
                        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                        val transports = intArrayOf(
                            NetworkCapabilities.TRANSPORT_CELLULAR,
                            NetworkCapabilities.TRANSPORT_WIFI,
                            NetworkCapabilities.TRANSPORT_BLUETOOTH,
                            NetworkCapabilities.TRANSPORT_ETHERNET,
                            NetworkCapabilities.TRANSPORT_VPN
                        )
                        // If capabilities are null (for example, when there is no active network),
                        // none of the loop runs and the result is false.
                        if (capabilities != null) {
                            for (transport in transports) {
                                if (capabilities.hasTransport(transport)) {
                                    return true
                                }
                            }
                        }
                        false
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    // Any exception raised while querying connectivity is read as disconnected, so
                    // e and w fall back to debug.
                    false
                }
            }

        override fun makeDefaultContext(): HashMap<String, Any?>? {
            val sessionImpl = SessionImpl.getInstance()
            val configurationImpl = ConfigurationImpl.getInstance()

            // 서버 zone 이름을 로그용 zone 이름으로 변환한다
            var zone = configurationImpl.zone ?: ""
            // "real" becomes "prod" and "dev" becomes "cp-dev". Any other value, including the
            // empty string used for a null zone, passes through unchanged.
            when (zone) {
                "real" -> zone = "prod"
                "dev" -> zone = "cp-dev"
            }

            // Each key is wrapped by LogConst.contextKey. Session values may be null, and the map
            // allows null values.
            return hashMapOf(
                LogConst.contextKey("playerId") to sessionImpl.playerID,
                LogConst.contextKey("worldId") to sessionImpl.world,
                LogConst.contextKey("region") to sessionImpl.region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to configurationImpl.language,
                LogConst.contextKey("joinedCountryCode") to sessionImpl.joinedCountryCode,
                LogConst.contextKey("countryCode") to sessionImpl.countryCode,
                LogConst.contextKey("gameCode") to configurationImpl.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext),
            )
        }
    }
}

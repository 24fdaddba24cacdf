/*
 * Sends one platform log with the kit name, a fixed version string and the current game code,
 * under log ID LOG_ID_SDK_VERSION.
 */
package com.zalvovan.signinwithapple

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

object SiwaLog {
    private const val LOG_ID_SDK_VERSION = 6

    fun sendNewVersion() {
        val logData = hashMapOf(
            "kitName" to "SignInWithApple",
            "version" to "4.6.0.1.1",
            "gameCode" to Configuration.getGameCode()
        )

        LogImpl.getInstance().sendPlatformLog(
            LOG_ID_SDK_VERSION, 1, logData
        )
    }
}

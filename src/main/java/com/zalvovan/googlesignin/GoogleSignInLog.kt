/*
 * Builds log payloads and sends them through the shared LogImpl instance, one method per kind of
 * report.
 */
package com.zalvovan.googlesignin

import com.zalvovan.core.LogImpl

internal class GoogleSignInLog {
    private val LOG_ID_SDK_VERSION = 6
    private val LOG_ID_GOOGLE = 1000

    fun sendPlayerStats(gameCode: String, stats: Map<String, Any>) {
        // Copying keeps the caller's map unchanged; a "gameCode" key already in stats is
        // overwritten.
        val logData = stats.toMutableMap()
        logData["gameCode"] = gameCode
        // Player stats go to log channel LOG_ID_GOOGLE (1000), version reports to LOG_ID_SDK_VERSION (6), both
        // with type 1.
        LogImpl.getInstance().sendPlatformLog(LOG_ID_GOOGLE, 1, logData)
    }

    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val logData = HashMap<String, Any>()
        logData["kitName"] = kitName
        logData["version"] = version
        logData["gameCode"] = gameCode
        LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, logData)
    }
}

/*
 * Sends one platform log, log ID 1 and detail ID 1, holding the kit name, version and game code.
 */
package com.zalvovan.uiview.internal.util

import com.zalvovan.core.LogImpl

object WebViewLog {
    private const val LOG_ID = 1
    private const val DETAIL_ID_NEW_VERSION = 1

    /** Sent once per kit version change (WebViewPlugin). */
    fun sendNewVersion(kitName: String, version: String, gameCode: String?) {
        // The GameCode entry is put even when it is null.
        val data = hashMapOf<String, Any?>("kitName" to kitName, "version" to version, "GameCode" to gameCode)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, DETAIL_ID_NEW_VERSION, data)
    }
}

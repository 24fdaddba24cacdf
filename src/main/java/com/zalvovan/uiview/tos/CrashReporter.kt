/*
 * Logs each report locally, as a warning or an error, then sends it as a platform log whose map
 * holds the level letter, the tag, the message and an error code, which is 0 for exceptions.
 */
package com.zalvovan.uiview.tos

import com.zalvovan.Log
import com.zalvovan.core.LogImpl

/**
 * Reports terms of service problems as platform logs (logId 9999, as the SDK's warning and error
 * logs).
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val LOG_ID = 9999
    private const val DETAIL_ID = 0

    fun reportPlatformLog(message: String, errorReasonCode: Int) {
        Log.w(TAG, "[$errorReasonCode] $message")
        send("W", message, errorReasonCode)
    }

    fun reportException(e: Exception) {
        Log.e(TAG, e.toString())
        send("E", e.toString(), 0)
    }

    /**
     * Both report paths share one log ID and detail ID, so the level field, W or E, marks which
     * path sent the log.
     */
    private fun send(level: String, message: String, errorCode: Int) {
        LogImpl.getInstance().sendPlatformLog(
            LOG_ID, DETAIL_ID, hashMapOf(
                "level" to level,
                "tag" to TAG,
                "message" to message,
                "errorCode" to errorCode
            )
        )
    }
}

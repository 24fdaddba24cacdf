package com.zalvovan.logger

import com.zalvovan.Log
import com.zalvovan.core.LogImpl

/**
 * A kit's logger. d and i only write to the local log. e and w also send a platform log
 * (logId 9999, detailId 1 for errors and 2 for warnings) whose data is the default context (built
 * anew for every log by makeDefaultContext), then the extra entries, then level ("E" or "W"), tag,
 * kitName, version, message and errorCode, later entries replacing earlier ones with the same key.
 */
open class Logger(private val tag: String, private val context: LogContext) {

    /**
     * Entries every e/w log of this kit carries; null for none.
     */
    protected open fun makeDefaultContext(): HashMap<String, Any?>? = null

    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        Log.e(tag, "[$errorCode] $message")
        sendPlatformLog(DETAIL_ID_ERROR, "E", message, errorCode, extra)
    }

    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        Log.w(tag, "[$errorCode] $message")
        sendPlatformLog(DETAIL_ID_WARNING, "W", message, errorCode, extra)
    }

    fun d(message: String) {
        Log.d(tag, message)
    }

    fun i(message: String) {
        Log.i(tag, message)
    }

    private fun sendPlatformLog(detailId: Int, level: String, message: String, errorCode: String,
                                extra: HashMap<String, Any?>?) {
        val data = HashMap<String, Any?>()
        makeDefaultContext()?.let { data.putAll(it) }
        extra?.let { data.putAll(it) }
        data["level"] = level
        data["tag"] = tag
        data["kitName"] = context.kitName
        data["version"] = context.version
        data["message"] = message
        data["errorCode"] = errorCode

        LogImpl.getInstance().sendPlatformLog(LOG_ID, detailId, data)
    }

    private companion object {
        const val LOG_ID = 9999
        const val DETAIL_ID_ERROR = 1
        const val DETAIL_ID_WARNING = 2
    }
}

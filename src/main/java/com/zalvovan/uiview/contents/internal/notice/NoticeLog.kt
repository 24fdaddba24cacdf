package com.zalvovan.uiview.contents.internal.notice

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/**
 * Notice's platform logs (log id 101): 7 closed, 8 a link followed, 9 a game run from the notice.
 */
internal object NoticeLog {
    private const val LOG_ID = 101

    fun sendDeepLinkLog() = send(8, hashMapOf())

    fun sendRunGameLog(gameCode: String) = send(9, hashMapOf("targetGameCode" to gameCode))

    /** remainTime: how long the notice was open, in ms. */
    fun sendClosedLog(openedTime: Long) = send(7, hashMapOf("remainTime" to System.currentTimeMillis() - openedTime))

    private fun send(detailId: Int, data: HashMap<String, Any?>) {
        data["GameCode"] = Configuration.getGameCode()
        LogImpl.getInstance().sendPlatformLog(LOG_ID, detailId, data)
    }
}

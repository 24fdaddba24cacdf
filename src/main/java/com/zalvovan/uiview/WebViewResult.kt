/*
 * Carries a web view call's code, message and optional data, with RESULT_OK as the shared success
 * value. Factory builds the failures of one contents kind. It looks up the failure code in
 * DESCRIPTIONS for the message text and folds that code together with the contents code into one
 * negative number.
 */
package com.zalvovan.uiview

/**
 * The outcome of a web view call: 0 is success; Factory results carry a negative code that names the
 * contents and the failure, e.g. contents 1 (notice) with failure 5 (do-not-show-today) gives -101005.
 */
class WebViewResult(val resultCode: Int, val message: String, val data: Any?) {

    companion object {
        /**
         * One shared success instance with an empty message and no data.
         */
        val RESULT_OK = WebViewResult(0, "", null)

        // Failures of one contents kind, past the shared ones (1 to 16) that Factory.create describes.
        const val RESULT_CODE_NOTICE_EMPTY = 101
        const val RESULT_CODE_FORUM_CAFE_NOT_EXIST = 102
        const val RESULT_CODE_FORUM_INVALID_FORUM_TYPE = 103
        const val RESULT_CODE_FORUM_EMPTY_GUILD_ID = 104
        const val RESULT_CODE_SELF_CERTIFICATION_CANCELED = 105
        const val RESULT_CODE_SELF_CERTIFICATION_FAILED = 106
        const val RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION = 107
        const val RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA = 108
        const val RESULT_CODE_CHANNEL_CONNECT_DISABLED = 109
        const val RESULT_CODE_CHANNEL_CONNECT_ALREADY_CONNECTED = 110
        const val RESULT_CODE_CHANNEL_CONNECT_MAX_COUNT = 111

        /**
         * Codes 1 to 16 are shared by every contents kind, and 101 and above belong to a single
         * kind. A code missing from this map gets the message "error <code>".
         */
        private val DESCRIPTIONS = mapOf(
            1 to "not signed in",
            2 to "url is empty",
            3 to "session is not initialized or no activity",
            4 to "invalid response",
            5 to "do not show today",
            6 to "skip count",
            7 to "invalid location",
            8 to "another web view is showing",
            9 to "already showing",
            10 to "activity is finishing",
            11 to "deep link has no path",
            12 to "unknown deep link path",
            13 to "no response",
            14 to "network or server failure",
            15 to "userId is empty",
            16 to "apiKey is empty",
            RESULT_CODE_NOTICE_EMPTY to "no notice",
            RESULT_CODE_FORUM_CAFE_NOT_EXIST to "forum cafe does not exist",
            RESULT_CODE_FORUM_INVALID_FORUM_TYPE to "invalid forum type",
            RESULT_CODE_FORUM_EMPTY_GUILD_ID to "guildId is empty",
            RESULT_CODE_SELF_CERTIFICATION_CANCELED to "self certification canceled",
            RESULT_CODE_SELF_CERTIFICATION_FAILED to "self certification failed",
            RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION to "instruction is empty",
            RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA to "auth data is empty",
            RESULT_CODE_CHANNEL_CONNECT_DISABLED to "channel connect location is disabled",
            RESULT_CODE_CHANNEL_CONNECT_ALREADY_CONNECTED to "a channel is already connected",
            RESULT_CODE_CHANNEL_CONNECT_MAX_COUNT to "channel connect shown too often"
        )
    }

    /**
     * Builds failures of one contents kind: resultCode = -(contentsCode * 100000 + 1000 + code).
     */
    class Factory(private val contentsCode: Int) {
        /**
         * For example, Factory(7).create(2) gives -(700000 + 1000 + 2) = -701002 with the message
         * "url is empty".
         */
        fun create(
            code: Int,
            extraInfo: String? = null,
            fromDeepLink: Boolean = false,
            errorCode: Any? = null,
            errorMsg: String? = null,
            errorCodePrefix: String? = null,
            detailStr: String? = null
        ): WebViewResult {
            // errorCodePrefix goes straight before the description, with no separator.
            val message = StringBuilder(errorCodePrefix ?: "").append(DESCRIPTIONS[code] ?: "error $code")
            // Each extra part is appended only when it is non-empty, in this order: the deep-link
            // marker, extraInfo, detailStr, errorCode and errorMsg. For example, code 5 with
            // extraInfo "x" from a deep link gives "do not show today (deep link) | extraInfo :
            // x".
            if (fromDeepLink) message.append(" (deep link)")
            if (!extraInfo.isNullOrEmpty()) message.append(" | extraInfo : ").append(extraInfo)
            if (!detailStr.isNullOrEmpty()) message.append(" | ").append(detailStr)
            // errorCode may be of any type and is printed through toString; it is skipped when
            // that string is empty.
            if (errorCode != null && errorCode.toString().isNotEmpty()) message.append(" | errorCode : ").append(errorCode)
            if (!errorMsg.isNullOrEmpty()) message.append(" | ").append(errorMsg)
            // Factory results never carry data.
            return WebViewResult(-(contentsCode * 100000 + 1000 + code), message.toString(), null)
        }
    }

    override fun toString(): String = "WebViewResult(resultCode=$resultCode, message=$message, data=$data)"
}

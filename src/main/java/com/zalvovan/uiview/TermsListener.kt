package com.zalvovan.uiview

/**
 * Outcome of the terms flow. Closing codes are zero or positive and are reported as they are;
 * failure codes are negative and are offset by the caller's API code (see from).
 */
interface TermsListener {

    fun onFailed(resultCode: Int, message: String, resultData: Any?)

    fun onClosed(resultCode: Int, message: String, agreementMap: Map<String, Boolean>?)

    companion object {
        val RESULT_CLOSED_SUCCESS = Pair(0, "Success")
        // 1 is taken by TermsOfServiceManager's "no need to migrate" sentinel.
        val RESULT_CLOSED_ALREADY_AGREED = Pair(2, "Already agreed")
        val RESULT_CLOSED_TERMS_EMPTY = Pair(3, "Terms empty")

        val RESULT_FAILED_NOT_CREATE_SESSION = Pair(-1, "Session is not created")
        val RESULT_FAILED_UNKNOWN_ERROR = Pair(-2, "Unknown error")
        val RESULT_FAILED_EMPTY_URL = Pair(-3, "Terms url is empty")
        val RESULT_FAILED_NETWORK_ERROR = Pair(-4, "Network error")
        val RESULT_FAILED_SERVER_FAILED = Pair(-5, "Server failed")

        /**
         * A failure code (negative) becomes code + apiCode, e.g. -4 - 100 with apiCode -5000 gives
         * -5104; closing codes are kept.
         */
        fun from(result: Pair<Int, String>, apiCode: Int): Pair<Int, String> {
            return if (result.first < 0) Pair(result.first + apiCode, result.second) else result
        }
    }
}

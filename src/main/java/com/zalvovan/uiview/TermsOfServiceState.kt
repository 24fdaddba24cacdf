package com.zalvovan.uiview

/**
 * The state of a terms of service or COPPA view; value is the responseType Unity receives.
 */
enum class TermsOfServiceState(val value: Int) {
    OPENED(0),
    CLOSED(1),
    FAILED(2)
}

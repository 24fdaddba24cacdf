package com.zalvovan.uiview

/**
 * value is what Unity receives as webViewState.
 */
enum class WebViewState(val value: Int) {
    OPENED(0),
    CLOSED(1),
    FAILED(2),
    REWARDED(3)
}

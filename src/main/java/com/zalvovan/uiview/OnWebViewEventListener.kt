package com.zalvovan.uiview

interface OnWebViewEventListener {
    fun onEvent(state: WebViewState, result: WebViewResult)

    companion object {
        /**
         * A new listener that runs the callback of each state, then passes the event on to listener
         * (which may be null).
         */
        fun addCallback(listener: OnWebViewEventListener?, callbacks: Map<WebViewState, () -> Unit>): OnWebViewEventListener {
            return object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    callbacks[state]?.invoke()
                    listener?.onEvent(state, result)
                }
            }
        }
    }
}

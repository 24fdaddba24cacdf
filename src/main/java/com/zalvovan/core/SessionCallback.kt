package com.zalvovan.core

/**
 * Session events, called on the main thread.
 * actionCode of onUpdatedSession: 1 and 2 the world changed; 3 and 4 the region, joined country,
 * channels or player ID may have changed (4: channels loaded); 5 the channels changed.
 */
interface SessionCallback {
    fun onCreatedSession()

    fun onInitializedSession()

    fun onSignedSession()

    fun onUpdatedSession(actionCode: Int)
}

/*
 * Registers the channel-connect contents with the shared Contents.Global machinery by supplying
 * its code, name and preference config. Deep links are turned into screens by location: only
 * LOCATION_LINK yields a ChannelConnect.Link, and any other value goes to onInvalidLocation and
 * returns null. Both session events empty the cached connected-channel list.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object ChannelConnectGlobal : Contents.Global() {

    /**
     * These are the location codes that getLocation reads from a deep-link path; of the three,
     * only LOCATION_LINK is handled below.
     */
    const val LOCATION_DEFAULT: Int = 22001
    const val LOCATION_GUEST: Int = 22002
    const val LOCATION_LINK: Int = 22003

    private val TAG = ChannelConnectGlobal::class.java.name

    override val contentsCode: Int
        get() = 5
    override val contentsName: String
        get() = "channelconnect"
    override val preferenceConfig: WebViewPreference.Config = ChannelConnectPreference.CONFIG

    // region DeepLink

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        var location = getLocation(showPathUri)
        when (location) {
            LOCATION_LINK -> {
                return ChannelConnect.Link()
            }
            else -> {
                onInvalidLocation(activity, location)
                return null
            }
        }
    }

    // endregion

    // region etc

    override fun onInitializedSession() {
        // init channel list
        ChannelConnectChannelManager.connectedChannelsByClient.clear()
    }

    /**
     * This clears the same list as onInitializedSession, so channels cached for an earlier session
     * do not carry over after sign-in.
     */
    override fun onSignedSession() {
        // init channel list
        ChannelConnectChannelManager.connectedChannelsByClient.clear()
    }

    // endregion
}

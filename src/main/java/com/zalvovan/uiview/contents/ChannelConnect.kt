/*
 * Decides whether a channel-connect page may open at its location and builds its URL. onLoadUrl
 * checks, in order, sign-in, a configured URL and then, for Guest and Default, the location switch
 * and that no channel is connected. For Default it also checks the per-player show count. The
 * first failing check becomes the result. Each onOpened at Default adds one to the count that
 * onLoadUrl compares.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * The channel connect (reward for linking a channel) page at one of three locations. Guest and
 * Default show only to a player with no connected channel and only when channelViewConf enables
 * them; Default at most maxDefaultPopupCount times per player. Link always shows.
 */
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {

    class Guest : ChannelConnect(ChannelConnectGlobal.LOCATION_GUEST)
    class Link : ChannelConnect(ChannelConnectGlobal.LOCATION_LINK)
    class Default : ChannelConnect(ChannelConnectGlobal.LOCATION_DEFAULT)

    override val global: Global
        get() = ChannelConnectGlobal

    /**
     * Takes the stroke colour from GMC2 "strokeColor" when the table has one.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()

    override fun onLoadUrl(context: Context): URLResult {
        // A sign-in failure is returned as it is.
        checkSignIn()?.also { return it }

        val url = ChannelConnectConfig.channelConnectUrl
        if (url.isEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        if (location != ChannelConnectGlobal.LOCATION_LINK) {
            val enabled = if (location == ChannelConnectGlobal.LOCATION_GUEST) ChannelConnectConfig.isGuestLocationEnabled
                else ChannelConnectConfig.isDefaultLocationEnabled
            if (!enabled) {
                // The location number goes into the message as extraInfo.
                return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DISABLED, location.toString()))
            }
            if (ChannelConnectChannelManager.isConnectedAnyChannel()) {
                return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_CONNECTED))
            }
            if (location == ChannelConnectGlobal.LOCATION_DEFAULT) {
                val shown = preference(context).getSkipCount(SessionImpl.getInstance().playerID)
                // For example, with a maximum of 3, a count of 3 fails with code 111 and "3" as
                // extraInfo, while a count of 2 passes.
                if (shown >= ChannelConnectConfig.maxDefaultLocationCount) {
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_MAX_COUNT, shown.toString()))
                }
            }
        }
        // The location is appended as a query parameter; location 2, for example, adds
        // "&location=2".
        return URLResult("$url&location=$location", null)
    }

    /**
     * Counts the Default location's shows per player (kept as that preference's skip count).
     */
    override fun onOpened(activity: Activity) {
        if (location == ChannelConnectGlobal.LOCATION_DEFAULT) {
            val playerId = SessionImpl.getInstance().playerID
            val preference = preference(activity)
            // A read followed by a write of the same per-player entry, so each open adds exactly
            // one to whatever count was stored.
            preference.setSkipCount(playerId, preference.getSkipCount(playerId) + 1)
        }
    }

    /**
     * The same store is used for reading the count in onLoadUrl and for writing it here.
     */
    private fun preference(context: Context) = WebViewPreference.with(context, ChannelConnectPreference.CONFIG)
}

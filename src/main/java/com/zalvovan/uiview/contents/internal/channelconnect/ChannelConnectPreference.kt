package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object ChannelConnectPreference {
    /**
     * The skip count of this store counts the Default location's shows per player.
     */
    val CONFIG = WebViewPreference.Config("ZalvovanS.ChannelConnect", "ZalvovanS.ChannelConnectDefaultCount")
}

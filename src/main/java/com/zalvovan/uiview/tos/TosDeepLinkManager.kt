package com.zalvovan.uiview.tos

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

/**
 * The deep link the COPPA flow starts after a parent canceled the child's agreement.
 */
object TosDeepLinkManager {
    private const val TAG = "TosDeepLinkManager"

    /**
     * The SDK scheme's COPPA link, e.g. zalvovan://coppa/parentCanceled.
     */
    fun getParentCanceledUri(): String? = "${SessionImpl.DEEP_LINK_SCHEME}://coppa/parentCanceled"

    fun startDeepLink(uri: String?) {
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            Log.w(TAG, "activity is null; deep link dropped : $uri")
            return
        }
        WebViewDeepLinkUtil.startDeepLink(activity, uri)
    }
}

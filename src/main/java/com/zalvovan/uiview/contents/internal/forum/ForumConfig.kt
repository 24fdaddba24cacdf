/*
 * Reads forum URLs from the session and returns an empty string when a value is missing, empty or
 * rejected by URLUtil.isValidUrl, so callers only need to test for isEmpty.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.util.Log
import android.webkit.URLUtil
import com.zalvovan.core.SessionImpl

internal object ForumConfig {
    private val TAG = ForumConfig::class.java.name

    fun getForumServerUrl(): String {
        SessionImpl.getInstance()?.getUrl("forumServerUrl")?.let {
            if (!it.isEmpty() && URLUtil.isValidUrl(it)) {
                return it
            }
        }

        return ""
    }

    fun getForumWebViewUrl(): String {
        SessionImpl.getInstance()?.getUrl("forumWebViewUrl")?.let { forumWebViewUrl ->

            if (forumWebViewUrl.isNotEmpty() && URLUtil.isValidUrl(forumWebViewUrl)) {
                var fixedUrl = forumWebViewUrl
                // 마지막 슬래시 제거
                if (forumWebViewUrl.endsWith("/")) {
                    fixedUrl = fixedUrl.substring(0, fixedUrl.length - 1)
                    Log.d(TAG, "remove last slash: $fixedUrl")
                }

                return fixedUrl
            }
        }

        return ""
    }
}

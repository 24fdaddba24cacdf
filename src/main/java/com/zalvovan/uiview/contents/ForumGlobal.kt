/*
 * Registers the forum content type with its code, name and preference key, supplies its dialog and
 * turns deep links into Forum screens. The dialog shows the progress bar when a page starts and
 * hides it when the page finishes, setting the error view from the finish result.
 * getContentsForShowDeepLink reads the type query parameter and builds an Official or Guild forum.
 * A bad type or an empty guild id is logged, shown in an error dialog and returns null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil

object ForumGlobal : Contents.Global() {

    private val TAG = ForumGlobal::class.java.name

    /**
     * Shared with Forum, where the same values choose how the page URL is built.
     */
    const val TYPE_OFFICIAL = 1
    const val TYPE_GUILD = 2

    override var contentsCode = 4
    override var contentsName = "forum"

    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.ForumWebView")

    override fun getDialog(
        activity: Activity,
        contents: Contents,
        listener: OnWebViewEventListener, config: WebViewConfig.Value
    ): WebViewDialog {
        return object : WebViewDialog(activity, contents, listener, config) {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Only onPageFinished updates the error view, so an error shown for one page stays
                // until the next page finishes.
                this.viewManager.run {
                    setProgressBarVisible(true)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
                this.viewManager.run {
                    setProgressBarVisible(false)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                    setErrorViewVisible(isError)
                }
            }
        }
    }

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        // The starting value is kept when the type parameter is missing or not a number, and it
        // matches no case, so such links reach the invalid-type branch. A missing parameter is
        // parsed as "" and also throws NumberFormatException.
        var type = -9999
        try {
            type = Integer.parseInt(showPathUri.getQueryParameter("type")?:"")
        } catch (e:NumberFormatException) {
        }

        return when(type) {
            TYPE_OFFICIAL -> {
                Forum.Official()
            }
            TYPE_GUILD -> {
                val guildId = showPathUri.getQueryParameter("guildId")
                // A guild link needs a non-empty guildId, so Guild is only built here with a real
                // id; without one no screen opens.
                if (guildId.isNullOrEmpty()) {
                    val emptyGuildId =
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID,
                            null,
                            true,
                            null,
                            null,
                            null,
                            null
                        )
                    Log.w(TAG, emptyGuildId.message)
                    WebViewUtil.showErrorDialog(
                        activity,
                        emptyGuildId.resultCode
                    )
                    return null
                }

                Forum.Guild(guildId)
            }
            else -> {
                val invalidType =
                    resultFactory.create(
                        WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                        null,
                        true,
                        null,
                        type.toString(),
                        null,
                        null
                    )
                Log.w(TAG, invalidType.message)
                WebViewUtil.showErrorDialog(
                    activity,
                    invalidType.resultCode
                )
                null
            }
        }
    }
}

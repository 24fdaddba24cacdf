/*
 * Shows a self-certification web page and turns its outcome into a WebViewResult. onLoadUrl builds
 * the page URL and an encoded query carrying the game code, game token and player id. The WebView
 * client watches each navigation for a success or failure path and asks the web view to close.
 * onClosed then decides what result is returned. The isSucceed flag is set by the client and read
 * by onClosed, and sendLog reports the open, failure and success stages.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Session
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class SelfCertification : Contents() {
    companion object {
        private val TAG = SelfCertification::class.java.name

        private const val URL_PATH_SUCCESS = "/catchMobileSelfAuthComplete"
        private const val URL_PATH_FAILED = "/catchMobileSelfAuthError"

        private const val DETAIL_ID_OPENED = 30
        private const val DETAIL_ID_FAILED = 31
        private const val DETAIL_ID_SUCCEED = 32
    }

    /**
     * Only the success branch of the web view client sets this to true, and onClosed reads it to
     * tell a finished certification from any other close.
     */
    private var isSucceed: Boolean = false

    override val global: Global = SelfCertificationGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()

    /**
     * Applied on top of any caller config, so this page always has a title bar and a progress bar,
     * and every other control listed here is switched off.
     */
    override val forcedConfig: WebViewConfig? = WebViewConfig()
        .useTitleBar(true)
        .useDim(false)
        .useFloatingBackButton(false)
        .useControllerBar(false)
        .useProgressBar(true)
        .useNotShowToday(false)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override fun onLoadUrl(context: Context): URLResult {
        val url = SessionImpl.getInstance().getUrl("selfCertificationUrl") + "/s3/mobileSelfAuth"
        // The three parameters go in through Uri.Builder, so their values come out percent-encoded
        // in encodedQuery.
        val query = Uri.Builder().appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("gameToken", Session.getInstance().gameToken)
            .appendQueryParameter("playerId", Session.getInstance().playerID).build().encodedQuery
        // The safe call passes a null query through as null bytes instead of failing.
        return URLResult(url, query?.toByteArray())
    }

    override fun onOpened(activity: Activity) {
        sendLog(DETAIL_ID_OPENED)
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        // A null result passes through unchanged. Any non-null result that arrives before success
        // was seen is logged as failed and replaced by a canceled result.
        if (!isSucceed && eventResult != null) {
            sendLog(DETAIL_ID_FAILED)

            return resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED)
        }
        return eventResult
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // The match is a case-insensitive substring test on the whole URL, so the path is
                // recognized in any letter case and anywhere in the URL.
                if (url?.contains(URL_PATH_SUCCESS, true) == true) {
                    Log.d(TAG, "Succeed self certification")

                    isSucceed = true
                    sendLog(DETAIL_ID_SUCCEED)

                    WebViewBroadcast.requestClose()

                } else if (url?.contains(URL_PATH_FAILED, true) == true) {
                    Log.d(TAG, "Failed self certification")

                    val eventResult = resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED)

                    WebViewBroadcast.requestClose(eventResult)
                }

                // Both branches still fall through to the parent handler, so its return value
                // decides whether the page keeps loading.
                return super.onPageLoading(view, url)
            }
        }
    }

    private fun sendLog(detailID: Int) {
        // trackingId is inherited from Contents, and every stage sends the same two fields, told
        // apart only by detailID.
        val logData = hashMapOf(
            "GameCode" to Configuration.getGameCode(),
            "TrackingId" to trackingId
        )
        LogImpl.getInstance().sendPlatformLog(1, detailID, logData)
    }
}

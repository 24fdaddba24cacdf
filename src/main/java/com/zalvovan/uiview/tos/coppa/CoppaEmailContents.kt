/*
 * Loads the URL given to the constructor and watches every navigation of the page. A URL holding
 * one of the three path markers closes the view with the matching result. Any other URL goes to
 * the default client handling. The global object supplies contents code 51, the name coppa and a
 * preferences file of its own for the view's stored choices.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The COPPA page where a child enters a parent's e-mail address. The page ends by navigating to
 *  .../coppa/agreed  -> closes with result 1 (the child counts as agreed),
 *  .../coppa/back    -> closes with Activity.RESULT_OK (back to the age view),
 *  .../coppa/error   -> reports a platform log and closes with a failure.
 */
class CoppaEmailContents(
    private val pageUrl: String,
    private val isFromShowCppAge: Boolean,
    private val listener: Listener
) : Contents() {

    interface Listener {
        fun onReportPlatformLog(message: String, errorReasonCode: Int)
        fun onReportHandledException(e: Exception)
    }

    companion object {
        private const val TAG = "CoppaEmailContents"
        private const val PATH_AGREED = "/coppa/agreed"
        private const val PATH_BACK = "/coppa/back"
        private const val PATH_ERROR = "/coppa/error"
        const val RESULT_AGREED = 1
        const val RESULT_FAILED = -5103005
    }

    private object CoppaEmailGlobal : Contents.Global() {
        override val contentsCode: Int
            get() = 51
        override val contentsName: String
            get() = "coppa"
        override val preferenceConfig: WebViewPreference.Config =
            WebViewPreference.Config("ZalvovanS.Coppa")
    }

    override val global: Global
        get() = CoppaEmailGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()

    override fun onLoadUrl(context: Context): URLResult {
        // isFromShowCppAge is only logged here and does not change the loaded URL.
        Log.d(TAG, "url : $pageUrl, isFromShowCppAge : $isFromShowCppAge")
        return URLResult(pageUrl, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                when {
                    // A null URL matches no marker and falls through to the default handling.
                    url == null -> {}
                    // Markers are matched anywhere in the URL, in order agreed, back, error; a URL
                    // holding both the back and the error markers closes as back.
                    url.contains(PATH_AGREED) -> {
                        closeThisWebView(WebViewResult(RESULT_AGREED, "agreed", null))
                        return true
                    }
                    url.contains(PATH_BACK) -> {
                        closeThisWebView(WebViewResult(Activity.RESULT_OK, "back", null))
                        return true
                    }
                    url.contains(PATH_ERROR) -> {
                        // The log carries the failing URL and RESULT_FAILED as reason code, and
                        // the view then closes with that same code.
                        listener.onReportPlatformLog("[COPPA] e-mail page failed : $url", RESULT_FAILED)
                        closeThisWebView(WebViewResult(RESULT_FAILED, "e-mail page failed", null))
                        return true
                    }
                }
                return super.onPageLoading(view, url)
            }
        }
    }
}

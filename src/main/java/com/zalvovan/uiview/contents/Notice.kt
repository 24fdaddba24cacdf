package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.DialogUtility

/**
 * The constructor is private, so the nested Intro and InGame classes are the only way to build
 * one, each bound to its own location.
 */
open class Notice private constructor(location: Int) : LocationContents(location) {
    companion object {
        internal val TAG: String = Notice::class.java.name
    }

    class Intro @JvmOverloads constructor() : Notice(NoticeGlobal.LOCATION_INTRO)
    class InGame @JvmOverloads constructor() : Notice(NoticeGlobal.LOCATION_INGAME)

    override val global: Global get() = NoticeGlobal

    /**
     * Fixed values are set first; each byGMC2Boolean entry pairs a key with the setter that takes
     * its Boolean value, covering the same dim and floating back button options set just above.
     */
    override val defaultConfig = WebViewConfig()
        .useTitleBar(false)
        .useDim(true)
        .useFloatingBackButton(true)
        .byGMC2Boolean("useGNB") { config, value -> config.useGNB(value) }
        .byGMC2Boolean("useDim") { config, value -> config.useDim(value) }
        .byGMC2Boolean("noticeFloatingBackButton") { config, value -> config.useFloatingBackButton(value) }
        .byGMC2StrokeColor()


    override fun onLoadUrl(context: Context): Contents.URLResult {
        // A non-null result means loading ends here, and it is returned unchanged.
        val checkSignedInResult = checkSignIn()
        if (checkSignedInResult != null) {
            return checkSignedInResult
        }

        val url = SessionImpl.getInstance().getUrl("noticeUrl")

        // Only the intro location is gated; the in-game location goes straight to building the
        // URL.
        if (location == NoticeGlobal.LOCATION_INTRO) {
            // Opening from a deep link skips the skip-count and do-not-show-today checks, but not
            // the notice count checks below.
            if (!fromDeepLink) {
                val checkSkipCountResult = checkSkipCount(context)
                if (checkSkipCountResult != null) {
                    return checkSkipCountResult
                }

                val checkDoNotShowTodayResult = checkDoNotShowToday(context, url)
                if (checkDoNotShowTodayResult != null) {
                    return checkDoNotShowTodayResult
                }
            }

            // This is the blocking overload, so the call waits for the request whenever no count
            // has been stored since the last reset.
            if (!NoticeGlobal.isInitNoticeCount)
                NoticeGlobal.updateNoticeCount()

            // Only 0 and -1 pass; any other code, including -99 when no response has been stored,
            // ends with result 14 carrying the code, e.g. code 5 gives detail "returnCode : 5".
            if (NoticeGlobal.returnCode != 0 && NoticeGlobal.returnCode != -1) {
                return toUrlResult(resultFactory.create(14, detailStr = "returnCode : ${NoticeGlobal.returnCode}"))
            } else if (NoticeGlobal.totalNoticeCount == 0) {
                return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY))
            }
        }

        // For a base URL B and game code G the result is B/G/list.
        val noticeUrl = StringBuilder(url).append("/").append(Configuration.getGameCode()).append("/list").toString()
        Log.v(TAG, "url :$noticeUrl")
        // Cookies are set before the URL is handed back for loading.
        CookieUtil.setZalvovanCookies(context, SessionImpl.getInstance().cookieForPromotionView)

        return Contents.URLResult(noticeUrl, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // The parent's decision is taken first and returned unchanged; the branches below
                // only send logs.
                val result = super.onPageLoading(view, url)
                val uri = Uri.parse(url ?: "")

                // Under the deep-link scheme every branch logs except show without a url and run
                // without a gamecode; the market scheme always logs.
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)) {
                    if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview")) {
                        if (WebViewDeepLinkUtil.matches(uri.path, "show")) {
                            val pathUrl = uri.getQueryParameter("url")
                            if (!pathUrl.isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        } else if (WebViewDeepLinkUtil.matches(uri.path, "run")) {
                            val gameCode = uri.getQueryParameter("gamecode")
                            if (!gameCode.isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        }
                    } else if (WebViewDeepLinkUtil.matches(uri.host, "app.event.manager")) {
                        NoticeLog.sendDeepLinkLog()
                    } else {
                        NoticeLog.sendDeepLinkLog()
                    }
                } else if (WebViewDeepLinkUtil.matches(uri.scheme, "market")) {
                    NoticeLog.sendDeepLinkLog()
                }

                return result
            }

            override fun shouldOverrideUrlLoadingOld(activity: Activity, url: String, webView: WebView): Boolean {

                val uri = Uri.parse(url)

                // Links starting with the content name or commonwebshop go to the parent handler
                // without any log.
                if (url.startsWith(controller.contentName) || url.startsWith("commonwebshop")) {
                    return super.shouldOverrideUrlLoadingOld(activity, url, webView)
                } else if (url.contains("mobileNotice")) {
                    if (this@Notice.url != url) {
                        NoticeLog.sendDeepLinkLog()
                    }

                    return false
                } else if (url.contains("run://")) {
                    Log.d(TAG, "RUN WINDOW")

                    // The game code runs from "run://" to the query string.
                    if (url.contains("?")) {
                        val gameCode = url.substringAfter("run://").split("?")[0]
                        var packageName: String? = null
                        // getQueryParameter throws this on non-hierarchical URIs; packageName then
                        // stays null and the game-info path below is used.
                        try {
                            packageName = uri.getQueryParameter("packageName")
                        } catch (e: UnsupportedOperationException) {
                            e.printStackTrace()
                        }

                        Log.v(TAG, "gameCode : $gameCode")
                        Log.v(TAG, "packageName : $packageName")

                        // Without a package name the dialog works from the game info URL and game
                        // code; otherwise from the package name alone.
                        if (packageName.isNullOrEmpty())
                            DialogUtility.showRunorInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), gameCode, 0, null)
                        else
                            DialogUtility.showRunOrInstallGame(activity, packageName, 0)

                        NoticeLog.sendRunGameLog(gameCode)
                        return true
                    } else {
                        Log.d(TAG, "gameCode is null or empty")

                        return true
                    }
                } else {
                    // Other links go to the parent handler; a log is sent only when it lets the
                    // WebView load them.
                    val result = super.shouldOverrideUrlLoadingOld(activity, url, webView)
                    if (!result) {
                        NoticeLog.sendDeepLinkLog()
                    }
                    return result
                }
            }
        }
    }

    /**
     * Stays 0 until onOpened runs.
     */
    private var openedTime: Long = 0

    override fun onOpened(activity: Activity) {
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        NoticeLog.sendClosedLog(openedTime)
        return super.onClosed(activity, eventResult)
    }
}

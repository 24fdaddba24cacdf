/*
 * Decides what happens to each URL the WebView is about to load, and passes page lifecycle events
 * on to the BaseWebViewController. Both shouldOverrideUrlLoading overloads go through
 * onPageLoading. It sends recognised schemes and hosts to WebViewDeepLinkUtil and returns true so
 * the WebView skips them, and it hands any other scheme to shouldOverrideUrlLoadingOld. The
 * isError flag links the lifecycle callbacks: onPageStarted clears it, onReceiveError sets it, and
 * onPageFinished passes it to the controller. The framework overrides are final, so subclasses
 * customise through onPageLoading, shouldOverrideUrlLoadingOld and onReceiveError.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

import java.util.Locale

@Suppress("DEPRECATION")
open class NMWebViewClient(private val controller: BaseWebViewController) : WebViewClient() {
    companion object {
        @Deprecated("v1.4.0")
        const val HOST_CLICK = "click"

        @Deprecated("v1.4.0")
        private const val PATH_DEEPLINK = "/deeplink"

        @Deprecated("v1.4.0")
        const val SCHEME_COMMON_WEBSHOP = "commonwebshop" // common webshop

        @Deprecated("v1.4.0 게임 실행 형태의 url : http://[run]XX")
        const val RUN_URL = "run://"

        @Deprecated("v1.4.0 붙여넣기 딥링크")
        private const val ACTION_COUPON_INPUT = "couponinput"
        @Deprecated("v1.4.0 : 유저가 보상을 받을 url")
        private const val REWARD_URL = "receiverewardok"

        /**
         * 보상을 받을 url을 redirect시킬 action key
         */
        @Deprecated("v1.4.0 보상을 받을 url를 redirect시킬 action key")
        private const val ACTION_STRING = "action="

        /**
         * Log tag is the name of the framework WebViewClient class.
         */
        private val TAG: String = WebViewClient::class.java.name
    }

    /**
     * True once an error is reported after the latest onPageStarted; read by onPageFinished.
     */
    private var isError = false

    @CallSuper
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.v(TAG, "onPageStarted : $url")
        // Cleared before the controller hears of the new page, so an error from the previous load
        // does not carry over.
        isError = false
        controller.onPageStarted(view, url, favicon)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    final override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : ${request?.url?.toString()}")
        // When onPageLoading returns true, the super call is skipped; otherwise the framework
        // default decides. The legacy overload below follows the same path, so behaviour matches
        // on every API level.
        return onPageLoading(view, request?.url?.toString()) || super.shouldOverrideUrlLoading(view, request)
    }

    final override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : $url")
        return onPageLoading(view, url) || super.shouldOverrideUrlLoading(view, url)
    }

    @Suppress("LocalVariableName", "SpellCheckingInspection")
    protected open fun onPageLoading(view: WebView?, url: String?): Boolean {
        if (view == null) {
            Log.w(TAG, "view is null")
            return false
        }
        // The deep-link helpers need an Activity, so a WebView built on any other Context gets no
        // custom handling.
        val activity = view.context as? Activity
        if (activity == null) {
            Log.w(TAG, "context is not Activity")
            return false
        }

        if (url.isNullOrEmpty()) {
            Log.w(TAG, "url is null or empty.")
            return false
        }

        val uri = Uri.parse(url)
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.")
            return false
        }

        Log.d(TAG, "scheme: ${uri.scheme}, host: ${uri.host}, path: ${uri.path}")

        // (1) scheme 예외처리
        if (uri.scheme.isNullOrEmpty()) {
            Log.d(TAG, "scheme is null of empty.")
            return false
        }

        // (2) 미리 정해진 scheme 정의에 의한 처리
        if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)) {
            if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview")) {
                // A URL with this host is consumed even when its path is missing or matches none
                // of the branches below; in those cases nothing is started but true is still
                // returned.
                if (uri.path.isNullOrEmpty()) {
                    Log.w(TAG, "path is null or empty")
                    return true
                }

                if (WebViewDeepLinkUtil.matches(uri.path, "show")) {
                    WebViewDeepLinkUtil.startShowDeepLink(activity, uri)
                } else if (WebViewDeepLinkUtil.matches(uri.path, "run")) {
                    WebViewDeepLinkUtil.startRunDeepLink(activity, uri.getQueryParameter("gamecode"))
                } else if (WebViewDeepLinkUtil.matches(uri.path, "purchase")) {
                    WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId)
                } else if (WebViewDeepLinkUtil.matches(uri.path, "reward")) {
                    WebViewDeepLinkUtil.startRewardDeepLink(activity, uri, view)
                } else if (WebViewDeepLinkUtil.matches(uri.path, "copy")) {
                    WebViewDeepLinkUtil.startCopyDeepLink(activity, uri)
                } else if (WebViewDeepLinkUtil.matches(uri.path, "paste")) {
                    WebViewDeepLinkUtil.startPasteDeepLink(activity, view, uri.getQueryParameter("callback"))
                }
            } else if (WebViewDeepLinkUtil.matches(uri.host, "app.event.manager")) { // APPEVENT
                WebViewDeepLinkUtil.startAppEventDeepLink(activity, uri)
            } else { // OTHER
                // Any other host under the SDK scheme is forwarded with the controller's content
                // name, callback kit name and tracking id.
                WebViewDeepLinkUtil.startOtherKitDeepLink(activity, uri, controller.contentName, controller.callbackKitName, controller.trackingId)
            }
        } else if (WebViewDeepLinkUtil.matches(uri.scheme, "intent")) {
            WebViewDeepLinkUtil.startIntentDeepLink(activity, uri, view)
        } else if (WebViewDeepLinkUtil.matches(uri.scheme, "market")) {
            WebViewDeepLinkUtil.startDeepLink(activity, uri)
        } else {
            // For all other schemes, including http and https, the result comes straight from the
            // older handler, which returns false for ordinary pages.
            return shouldOverrideUrlLoadingOld(activity, url, view)
        }

        return true
    }

    protected open fun shouldOverrideUrlLoadingOld(activity: Activity, url: String, webView: WebView): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoadingOld : $url")
        // (3) [DEPRECATED]
        val uri = Uri.parse(url)
        // Plain prefix match on the whole URL; once it matches, true is returned even if the host
        // or path check below fails.
        if (url.startsWith(controller.contentName)) {
            if (uri.host != null && uri.host == HOST_CLICK && uri.path != null && uri.path == PATH_DEEPLINK) {
                Log.d(TAG, "click event")
                WebViewDeepLinkUtil.startDeepLink(activity, uri.getQueryParameter("url"))
            }
        } else if (url.startsWith(SCHEME_COMMON_WEBSHOP)) {
            if (uri.host != null && uri.host == HOST_CLICK) {
                WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId)
            }
        } else if (url.contains(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW")
            val gameCode = url.substring(url.indexOf(RUN_URL) + RUN_URL.length)
            WebViewDeepLinkUtil.startRunDeepLink(activity, gameCode)
        } else if (url.lowercase(Locale.ENGLISH).contains(REWARD_URL.lowercase(Locale.ENGLISH))) {
            Log.d(TAG, "showViewListener.onRewarded")
            // The rewarded broadcast goes out before the redirect check, so it is sent even when
            // false is returned below.
            WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)

            val index = url.indexOf(ACTION_STRING)
            if (index > -1) {
                val redirectUrl = url.substring(index + ACTION_STRING.length)
                Log.d("shouldOverrideUrlLoading - substring", redirectUrl)
                webView.loadUrl(redirectUrl)
            } else {
                return false
            }
        } else if (url.lowercase(Locale.ENGLISH).contains(ACTION_COUPON_INPUT.lowercase(Locale.ENGLISH))) { // paste 딥링크 처리
            // Same paste handling as the SDK "paste" path, with the callback name fixed to
            // "inputApply".
            WebViewDeepLinkUtil.startPasteDeepLink(activity, webView, "inputApply")
        } else {
            return false
        }

        return true
    }

    @CallSuper
    override fun onPageFinished(view: WebView?, url: String?) {
        Log.v(TAG, "onPageFinished : $url")
        // Cookies are synced before the controller is told the page finished.
        CookieUtil.sync()
        controller.onPageFinished(view, url, isError)
        (view as? NMWebView)?.setTitle(view?.title)
        super.onPageFinished(view, url)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    final override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // The legacy callback has no frame information, so every error it reports marks the page
        // as failed.
        onReceiveError(view, errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    final override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only the page itself failing counts; a sub-resource (an image, a script) does not.
        if (request?.isForMainFrame == true)
            // errorCode falls back to 0 when the error object is null.
            onReceiveError(view, error?.errorCode ?: 0, error?.description?.toString(), request.url?.toString())
        super.onReceivedError(view, request, error)
    }

    @CallSuper
    protected open fun onReceiveError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Log.w(TAG, "onReceivedError : $failingUrl : [$errorCode] $description")
        isError = true
    }
}

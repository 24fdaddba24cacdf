/*
 * Hosts a sign-in web page in a web view and turns its result into a WebViewResult. onLoadUrl
 * builds the page address from a session-supplied base URL plus the game code, or fails with
 * NO_URL when there is no base. The custom web view client catches the page's authenticate deep
 * link and hands it to authenticate. authenticate packs the link's query values into a JSON
 * string, sets isAuthenticated and closes the view with code 0. onClosed reads that flag to tell a
 * finished sign-in from a cancel.
 */
package com.zalvovan.signinwithapple

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.Locale
import org.json.JSONObject

class SiwaContents : Contents() {

    companion object {

        private val TAG: String = SiwaContents::class.java.name
    }

    /**
     * Title bar is off and dim and floating back button are on by default; each byGMC2Boolean
     * lambda passes the boolean it receives for its key into the matching setter.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .useDim(true)
        .useFloatingBackButton(true)
        .byGMC2Boolean("signInWithAppleUseDim") { config: WebViewConfig, useDim: Boolean -> config.useDim(useDim) }
        .byGMC2Boolean("signInWithAppleUseFloatingBackButton") { config: WebViewConfig, useFloatingBackButton: Boolean -> config.useFloatingBackButton(useFloatingBackButton) }
        .byGMC2StrokeColor("signInWithAppleStrokeColor")

    override val global: Global
        get() = SiwaContentsGlobal

    override fun onLoadUrl(context: Context): URLResult {
        // A missing session and a missing or empty key both end in the NO_URL result below.
        val url = SessionImpl.getInstance()?.getUrl("signInWithAppleViewUrl")
        if (url.isNullOrEmpty()) {
            return URLResult(WebViewResult(SignInWithAppleImpl.NO_URL, "signInWithAppleViewUrl is null or empty", null))
        }

        val gameCode = Configuration.getGameCode()
        // For example, base X and game code G load X/G.
        return URLResult("$url/$gameCode", null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null url parses as empty, matches nothing and falls through to the base
                // client.
                val uri = Uri.parse(url ?: "")
                // The sign-in page reports its result through the <scheme>://nmwebview/authenticate deep link
                if (matches(uri?.scheme, WebViewDeepLinkUtil.SCHEME.lowercase(Locale.ENGLISH))
                    && matches(uri?.host, "nmwebview")
                    && matches(uri?.path, "authenticate")
                ) {
                    authenticate(uri)
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    /**
     * authenticate sets this before closing the view, and onClosed reads it.
     */
    private var isAuthenticated: Boolean = false

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        // A close that carries a result before the deep link arrived is reported as a user cancel;
        // a null result, or any close after authenticate, goes to the base class.
        if (eventResult != null && !isAuthenticated) {
            return WebViewResult(SignInWithAppleImpl.CANCELED, "User canceled.", null)
        }
        return super.onClosed(activity, eventResult)
    }

    private fun authenticate(uri: Uri) {
        Log.d(TAG, "authenticate : resultCode=${uri.getQueryParameter("resultCode")}")
        // Missing query values become empty strings, so the JSON always has all five keys; for
        // example, a link with only resultCode=0 and user=u gives empty resultMessage,
        // authorizationCode and identityToken.
        val jo = JSONObject()
        jo.put("resultCode", uri.getQueryParameter("resultCode") ?: "")
        jo.put("resultMessage", uri.getQueryParameter("resultMessage") ?: "")
        jo.put("user", uri.getQueryParameter("user") ?: "")
        jo.put("authorizationCode", uri.getQueryParameter("authorizationCode") ?: "")
        jo.put("identityToken", uri.getQueryParameter("identityToken") ?: "")

        val result = jo.toString()

        // The flag is set before closeThisWebView, so onClosed, if the close reaches it, already
        // counts this as authenticated.
        isAuthenticated = true
        closeThisWebView(WebViewResult(0, "", result))
    }

    private fun matches(value: String?, expected: String): Boolean {
        // Strips every slash and then compares ignoring case, so "/authenticate/" matches
        // "authenticate"; a null value never matches.
        return value?.replace("/", "").equals(expected, ignoreCase = true)
    }
}

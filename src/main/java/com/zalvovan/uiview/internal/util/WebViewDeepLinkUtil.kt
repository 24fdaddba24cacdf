package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.internal.webkit.CALLBACK_NAME
import com.zalvovan.util.DialogUtility
import org.json.JSONObject

/**
 * Links of the SDK scheme (<SCHEME>://<kit>/<path>?...) and the other links a page may open.
 */
object WebViewDeepLinkUtil {
    private val TAG = WebViewDeepLinkUtil::class.java.name

    /** The SDK's deep-link scheme; the manifest's intent filter names it too. */
    const val SCHEME = SessionImpl.DEEP_LINK_SCHEME

    /**
     * Case-insensitive, with slashes stripped, so the path "/show" matches "show"; null never matches.
     */
    fun matches(value: String?, expected: String): Boolean {
        return value?.replace("/", "")?.equals(expected.replace("/", ""), ignoreCase = true) ?: false
    }

    fun getCloseUri(kitName: String, closeId: String?): Uri {
        val builder = Uri.Builder().scheme(SCHEME).authority(kitName).path("/close")
        if (closeId != null) builder.appendQueryParameter("closeId", closeId)
        return builder.build()
    }

    fun getCallbackUri(kitName: String): Uri = Uri.Builder().scheme(SCHEME).authority(kitName).path("/callback").build()

    fun getRewardedUri(): Uri = Uri.Builder().scheme(SCHEME).authority("nmwebview").path("/rewarded").build()

    fun startDeepLink(context: Context, url: String?) {
        if (url.isNullOrEmpty()) {
            Log.w(TAG, "startDeepLink: url is null or empty")
            return
        }
        startDeepLink(context, Uri.parse(url))
    }

    /**
     * A link of the SDK scheme goes straight to the deep-link handling on the main thread (as the
     * activity would hand it on); any other opens the app that handles it.
     */
    fun startDeepLink(context: Context, uri: Uri) {
        Log.d(TAG, "startDeepLink: $uri")
        if (matches(uri.scheme, SCHEME)) {
            Handler(Looper.getMainLooper()).post { WebViewPlugin.instance.onDeepLink(uri) }
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "startDeepLink failed: $e")
        }
    }

    /** nmwebview/show?url=...: the page at url in a common web view. */
    fun startShowDeepLink(activity: Activity, uri: Uri) {
        val url = uri.getQueryParameter("url")
        if (url.isNullOrEmpty()) {
            Log.w(TAG, "show: url is empty")
            return
        }
        startDeepLink(activity, Uri.Builder().scheme(SCHEME).authority("commonwebview").path("/show")
            .appendQueryParameter("url", url).build())
    }

    /** Runs the game of gameCode, or opens its store page (through gameInfoUrl). */
    fun startRunDeepLink(activity: Activity, gameCode: String?) {
        if (gameCode.isNullOrEmpty()) {
            Log.w(TAG, "run: gameCode is empty")
            return
        }
        DialogUtility.showRunorInstallGame(activity, SessionImpl.getInstance()?.getUrl("gameInfoUrl"), gameCode, 0, null)
    }

    /** No billing kit is in this build: the purchase link is only logged. */
    fun startPurchaseDeepLink(activity: Activity, uri: Uri, trackingId: String) {
        Log.w(TAG, "purchase is not supported here: $uri ($trackingId)")
    }

    /** Reports a reward to the open web view's listener, then loads the page of the "url" parameter, if any. */
    fun startRewardDeepLink(activity: Activity, uri: Uri, webView: WebView) {
        WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)
        uri.getQueryParameter("url")?.takeIf { it.isNotEmpty() }?.let { webView.loadUrl(it) }
    }

    /** Copies the "text" parameter to the clipboard. */
    fun startCopyDeepLink(activity: Activity, uri: Uri) {
        val text = uri.getQueryParameter("text") ?: return
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /** Hands the clipboard text to the page's JavaScript function callback. */
    fun startPasteDeepLink(activity: Activity, webView: WebView, callback: String?) {
        if (callback == null || !CALLBACK_NAME.matches(callback)) {
            Log.w(TAG, "paste: callback is not a function name")
            return
        }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
        webView.loadUrl("javascript:$callback(${JSONObject.quote(text)})")
    }

    /** App events have no receiver in this build: only logged. */
    fun startAppEventDeepLink(activity: Activity, uri: Uri) {
        Log.d(TAG, "app event: $uri")
    }

    /**
     * A link to another kit's contents: that kit is told to call back this one's callback kit when
     * it closes, and to close this view (by its tracking id) once it has opened.
     */
    fun startOtherKitDeepLink(activity: Activity, uri: Uri, contentName: String, callbackKitName: String, trackingId: String) {
        val builder = uri.buildUpon()
        if (uri.getQueryParameter("callback") == null) builder.appendQueryParameter("callback", callbackKitName)
        if (uri.getQueryParameter("close") == null) {
            builder.appendQueryParameter("close", contentName).appendQueryParameter("closeId", trackingId)
        }
        startDeepLink(activity, builder.build())
    }

    /**
     * intent:// links: the app they name, else their browser_fallback_url in the web view.
     */
    fun startIntentDeepLink(activity: Activity, uri: Uri, webView: WebView) {
        val intent = try {
            Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
        } catch (e: Exception) {
            Log.w(TAG, "intent link is malformed: $e")
            return
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            intent.getStringExtra("browser_fallback_url")?.let { webView.loadUrl(it) }
                ?: Log.w(TAG, "no app for $uri")
        }
    }
}

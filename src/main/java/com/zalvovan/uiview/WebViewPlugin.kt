/*
 * Connects the WebView module to the host framework's session, lifecycle and deep-link callbacks
 * through one lazily created instance. Session callbacks first notify Contents and then relay the
 * event through WebViewBroadcast, as the activity lifecycle callbacks do. The event's arguments
 * are packed into a Bundle when there are any. The context for each broadcast is the application
 * context of the activity ActivityManager currently tracks. On session creation it also reports
 * the module version whenever the stored version differs from the current one.
 */
package com.zalvovan.uiview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.zalvovan.UIView
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewLog
import com.zalvovan.uiview.internal.util.WebViewPreference

class WebViewPlugin : IUIView, IDeepLink {

    companion object {
        /**
         * Set by WebView when non-deep-link contents open; holds that WebView's user listener.
         */
        var onDeepLinkListener: OnWebViewEventListener? = null

        private val TAG = WebViewPlugin::class.java.name

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls get the same instance.
         */
        @JvmStatic
        val instance: WebViewPlugin by lazy { WebViewPlugin() }
    }

    init {
        Log.i(TAG, "[Plug-in Version] WebView : ${WebView.VERSION}")
    }

    private fun getActivity(): Activity? = ActivityManager.getInstance().activity

    /**
     * Null when ActivityManager tracks no activity.
     */
    private fun getAppContext(): Context? = getActivity()?.applicationContext

    override fun onCreatedSession() {
        com.zalvovan.Log.d(TAG, "onCreatedSession")
        getAppContext().let {
            // Reports only when isNewVersion() says the stored version changed.
            if (isNewVersion(it)) {
                val gameCode = ConfigurationImpl.getInstance().gameCode
                WebViewLog.sendNewVersion("WebView", WebView.VERSION, gameCode)
            }
        }
        Contents.onCreatedSession()
    }

    /**
     * Returns true only on the first call after a mismatch, because it saves the new value at
     * once. Example: stored value differs → saved, returns true; next call → false. A null context
     * returns false without touching storage.
     */
    private fun isNewVersion(context: Context?): Boolean {
        context?.let {
            val kitVersion = WebViewPreference.getKitVersion(it)
            if (kitVersion != WebView.VERSION) {
                WebViewPreference.saveKitVersion(it, WebView.VERSION)
                return true
            }
        }
        return false
    }

    override fun onInitializedSession() {
        com.zalvovan.Log.d(TAG, "onInitializedSession")
        // Contents are notified before the broadcast goes out.
        Contents.onInitializedSession()
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it) }
    }

    override fun onUpdatedSession(actionCode: Int) {
        com.zalvovan.Log.d(TAG, "onUpdatedSession : $actionCode")
        Contents.onUpdatedSession(actionCode)
        // The action code travels under EXTRA_ACTION_CODE for receivers of this broadcast.
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_ACTION_CODE, actionCode)
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it, bundle) }
    }

    override fun onSignedSession() {
        com.zalvovan.Log.d(TAG, "onSignedSession")
        Contents.onSignedSession()
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it) }
    }

    override fun onResume() {
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it) }
    }

    override fun onPause() {
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        bundle.putInt(WebViewBroadcast.EXTRA_RESULT_CODE, resultCode)
        // A null intent, or one without data, yields the empty Uri's string, so this extra is
        // always a string; extras may still be null.
        bundle.putString(WebViewBroadcast.EXTRA_DATA, data?.data?.toString() ?: Uri.EMPTY.toString())
        bundle.putBundle(WebViewBroadcast.EXTRA_EXTRAS, data?.extras)
        // Several picked files come in the clip data.
        bundle.putParcelable(WebViewBroadcast.EXTRA_CLIP_DATA, data?.clipData)
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it, bundle) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        // Both arrays are passed as received and may be null.
        bundle.putStringArray(WebViewBroadcast.EXTRA_PERMISSIONS, permissions)
        bundle.putIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS, grantResults)
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it, bundle) }
    }

    override fun onStop() {
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it) }
    }

    override fun onDestroy() {
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it) }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        val bundle = Bundle()
        // A null configuration falls back to ORIENTATION_UNDEFINED, so the extra is always set.
        bundle.putInt(WebViewBroadcast.EXTRA_ORIENTATION, newConfig?.orientation ?: Configuration.ORIENTATION_UNDEFINED)
        getAppContext().let { WebViewBroadcast.sendWithMethodName(it, bundle) }
    }

    /**
     * [IDeepLink]
     */
    override fun onDeepLink(uri: Uri?) {
        com.zalvovan.Log.d(TAG, "onDeepLink: $uri")
        // Passes the current activity, which may be null.
        Contents.onDeepLink(getActivity(), uri)
    }

    /**
     * [IUIView]
     */
    override fun close() {
    }

    @Deprecated("This method not working", level = DeprecationLevel.HIDDEN)
    override fun show(location: Int, listener: UIView.UIViewListener?) {
        com.zalvovan.Log.w(TAG, "Cannot know url to load")
        com.zalvovan.Log.w(TAG, "Use this API: WebView.contents().show()")
        // This entry point has no URL to load, so the listener gets onFailed() at once.
        listener?.onFailed()
    }

    override fun setLocation(lower: Int, upper: Int) {
    }
}

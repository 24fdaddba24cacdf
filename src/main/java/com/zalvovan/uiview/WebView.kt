/*
 * Builds and shows a web-content dialog for a Contents object through a fluent chain: create with
 * contents(), optionally attach a listener and a config, then call show(). show() rejects a second
 * show for the same Contents class while one is pending or open. While the session is NONE or
 * INITIALIZING it either queues the show on the session or fails at once. Otherwise it loads the
 * URL and opens the dialog on the UI thread. Per-class configs live in a shared static map that
 * each instance reads at construction, and that buildConfig() writes the merged config back into.
 */
package com.zalvovan.uiview

import android.app.Activity
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import kotlin.reflect.KClass

class WebView(private val contents: Contents) {

    companion object {
        internal val TAG = WebView::class.java.name

        const val VERSION = "4.6.0.2.1"

        /**
         * Per-class configs keyed by getContentsName(); an instance copies its entry once when
         * constructed, so a later setConfig() does not change an existing WebView.
         */
        private val contentsPreConfig = HashMap<String, WebViewConfig>()

        @JvmStatic
        fun contents(contents: Contents): WebView {
            return WebView(contents)
        }

        @JvmStatic
        fun contents(url: String?): WebView {
            return WebView(CommonWebView(url))
        }

        /**
         * Kotlin-class overload; forwards to the Class version.
         */
        fun <T : Contents> setConfig(contentsCls: KClass<out T>, webViewConfig: WebViewConfig) {
            setConfig(contentsCls.java, webViewConfig)
        }

        @JvmStatic
        fun <T : Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            Log.APICalled(
                "void WebView.setConfig()",
                "Parameters\nContents : ${contentsCls.simpleName}, WebViewConfig : $webViewConfig"
            )

            // When the class's globals disable setConfig, the call is ignored and any earlier
            // stored config is kept; this also covers the write-back from buildConfig().
            val globals = Contents.GLOBALS[contentsCls.kotlin]
            if (globals?.disableSetConfigInternal == true) {
                return
            }

            val contentsName = getContentsName(contentsCls)
            contentsPreConfig[contentsName] = webViewConfig
        }

        /**
         * Picks the key, for example: for class B extending A, where A's name lacks "Contents",
         * the key is A's name; if the superclass name contains "Contents", the class's own name is
         * used.
         */
        private fun <T : Contents> getContentsName(contentsCls: Class<out T>): String {
            val superCls = contentsCls.superclass
            return if (superCls != null && !superCls.name.contains("Contents")) {
                contentsCls.superclass!!.name
            } else {
                contentsCls.name
            }
        }

        @JvmStatic
        fun close() {
            Log.APICalled("void WebView.close()", null)
            // Closes through a broadcast rather than through an instance, so no WebView reference
            // is needed.
            WebViewBroadcast.requestClose()
        }

        // Contents class names whose show() is pending or in progress
        private var isWaitingForShow = HashMap<String, Boolean>()
    }

    /**
     * Snapshot of the stored config for this contents' key, taken once at construction; null when
     * none was set.
     */
    private val preConfig = contentsPreConfig[getContentsName(contents::class.java)]
    private var listener: OnWebViewEventListener? = null
    private var config: WebViewConfig? = null

    private val resultFactory: WebViewResult.Factory by lazy {
        WebViewResult.Factory(contents.globalInternal.contentsCodeInternal)
    }

    fun listener(onWebViewEventListener: OnWebViewEventListener): WebView {
        // Stores a wrapper that forwards each event to the given listener; a later call replaces
        // it, so only the last listener receives events.
        listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                onWebViewEventListener.onEvent(state, result)
            }
        }
        return this
    }

    fun config(config: WebViewConfig): WebView {
        this.config = config
        return this
    }

    fun show() {
        val parameters = "Parameters\nContents : ${contents.globalInternal.contentsNameInternal}"
        Log.APICalled("void WebView.show()", parameters)
        Log.d(TAG, parameters)
        showWhenLoadedGMC2()
    }

    private fun showWhenLoadedGMC2() {
        // A second show for the same Contents class fails with result code 9 before any session
        // check; the flag is cleared only by the CLOSED, FAILED or OPENED callbacks set up in
        // showImmediately().
        if (isWaitingForShow[contents::class.java.name] == true) {
            val result = resultFactory.create(9)
            Log.e(TAG, result.message)
            listener?.onEvent(WebViewState.FAILED, result)
            return
        }
        // A null status skips this block and shows at once, as does any status other than NONE or
        // INITIALIZING.
        SessionImpl.getInstance().status?.let {
            when (it) {
                SessionStatus.NONE, SessionStatus.INITIALIZING -> {
                    if (contents.globalInternal.waitForGMC2LoadedInternal) {
                        Log.d(TAG, "session not initialized. waiting...")
                        Log.d(TAG, "SessionImpl.getInstance().queue.add(show)")
                        // Set before queueing, so repeated show() calls during initialization hit
                        // the guard above instead of being queued twice.
                        isWaitingForShow[contents::class.java.name] = true
                        SessionImpl.getInstance().queue.add(Runnable {
                            Log.d(TAG, "reserved show start")
                            showImmediately()
                        })
                    } else {
                        // Contents that do not wait for loading fail immediately with result code
                        // 3 while the session is not ready.
                        val result = resultFactory.create(3)
                        Log.e(TAG, result.message)
                        listener?.onEvent(WebViewState.FAILED, result)
                    }
                    return
                }
                else -> {
                }
            }
        }
        showImmediately()
    }

    private fun showImmediately() {
        // Combines the user listener with per-state actions that clear the waiting flag; this
        // local shadows the field, and every event below goes through it.
        val listener = OnWebViewEventListener.addCallback(
            listener,
            hashMapOf(
                WebViewState.CLOSED to {
                    isWaitingForShow[contents::class.java.name] = false
                },
                WebViewState.FAILED to {
                    isWaitingForShow[contents::class.java.name] = false
                },
                WebViewState.OPENED to {
                    isWaitingForShow[contents::class.java.name] = false
                    if (!contents.fromDeepLink) {
                        // this.listener is the user's wrapper, not the combined one; contents
                        // opened from a deep link leave the previously stored listener in place.
                        WebViewPlugin.onDeepLinkListener = this.listener
                    }
                }
            )
        )

        // Read when the show actually runs, so a queued show uses whichever activity is current at
        // that time.
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            val result = resultFactory.create(3)
            Log.w(TAG, result.message)
            listener.onEvent(WebViewState.FAILED, result); return
        }
        // The block is passed to loadUrl as a callback; it rechecks that the activity is not
        // finishing and refuses a second dialog unless the contents came from a deep link.
        contents.loadUrl(activity, listener) {
            if (activity.isFinishing) {
                val result = resultFactory.create(10)
                Log.w(TAG, result.message)
                listener.onEvent(WebViewState.FAILED, result); return@loadUrl
            }

            if (!contents.fromDeepLink && WebViewDialog.isShowing) {
                val result = resultFactory.create(8)
                Log.w(TAG, result.message)
                listener.onEvent(WebViewState.FAILED, result); return@loadUrl
            }

            // runOnUiThread runs directly when already on the UI thread and otherwise posts;
            // OPENED is sent only after the dialog's show() returns.
            activity.runOnUiThread {
                contents.globalInternal.getDialogInternal(activity, contents, listener, buildConfig()).show()
                listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
                contents.onOpenedInternal(activity)
            }
        }
    }

    /**
     * Starts from the contents' default config. View settings come from this instance's config
     * when it has them, otherwise from preConfig. Web settings always come from config, even when
     * it is null. A forced config is applied last and overrides both. Example: a config without
     * view settings plus a stored preConfig gives preConfig's view settings and config's web
     * settings.
     */
    internal fun buildConfig(): WebViewConfig.Value = contents.defaultConfigInternal.also {
        if (config?.hasViewConfig == true) {
            it.updateViewConfig(config)
        } else {
            it.updateViewConfig(preConfig)
        }

        it.updateWebConfig(config)
        contents.forcedConfigInternal?.let { forcedConfig ->
            it.update(forcedConfig)
        }

        // Saves the merged config as the class's stored config for later instances; deep-link
        // contents do not write it.
        if (!contents.fromDeepLink) {
            setConfig(contents::class.java, it)
        }
    }.build()
}

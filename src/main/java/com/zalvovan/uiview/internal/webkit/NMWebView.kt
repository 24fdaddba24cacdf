/*
 * A WebView subclass that configures cookies, JavaScript, storage, zoom and rendering as soon as
 * it is built, whichever constructor is used. It remembers an NMWebChromeClient or NMWebViewClient
 * passed to its client setters. isFullScreen, onHideCustomView, setTitle and onActivityResult
 * delegate to that chrome client, and the first three log a warning and do nothing when none was
 * set. Below Lollipop it starts and stops CookieSyncManager from onResume and onPause. onDestroy
 * tears the view down in a fixed order and, below Android P, nulls a static framework field that
 * was looked up by reflection when the class loaded.
 */
package com.zalvovan.uiview.internal.webkit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi

import com.zalvovan.Log

import java.lang.reflect.Field

class NMWebView : WebView {
    /**
     * Filled only by setWebChromeClient with an NMWebChromeClient and null until then, which the
     * delegating helpers check.
     */
    private var nmWebChromeClient: NMWebChromeClient? = null
    private var nmWebViewClient: NMWebViewClient? = null

    /**
     * Every constructor runs initialize after the framework constructor, so the settings apply
     * however the view is inflated or created.
     */
    constructor(context: Context?) : super(context) {
        initialize()
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize()
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context, attrs, defStyleAttr, privateBrowsing) {
        initialize()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initialize() {
        // CookieManager is a process-wide singleton, so accepting cookies here affects every
        // WebView in the app; third-party cookies are enabled per view, on Lollipop and later
        // only.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true)
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Creates the sync manager that onResume and onPause look up on these older versions.
            CookieSyncManager.createInstance(context)
        }

        // Hardware acceleration is requested on the window only when the view's context is an
        // Activity; other contexts skip this step.
        val activity = context as? Activity
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        settings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.pluginState = WebSettings.PluginState.ON
        }
        // Multiple windows are supported only below Lollipop; with that support on, window.open
        // reaches NMWebChromeClient.onCreateWindow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            settings.setSupportMultipleWindows(true)
        } else {
            settings.setSupportMultipleWindows(false)
        }
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Appends a token to the default agent string instead of replacing it.
        settings.userAgentString += " WebView/4.6.0.2.1"
        settings.textZoom = 100 // Automatic adjustment is off.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        settings.setGeolocationEnabled(true)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH) // 18 API Deprecated.
        }
        // The geolocation database path is set only when the context and its files directory are
        // available.
        context?.filesDir?.path?.let {
            settings.setGeolocationDatabasePath(it)
        }
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.setAppCacheEnabled(true)
        // LOAD_NO_CACHE sends every load to the network, even though app cache, DOM storage and
        // database storage are enabled.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.databaseEnabled = true
        settings.domStorageEnabled = true
        settings.saveFormData = false
        settings.displayZoomControls = false

        // Uses a hardware layer from KitKat on and a software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        setScrollbarFadingEnabled(true)
    }

    override fun onResume() {
        // Cookie syncing starts after the WebView resumes and, in onPause, stops before it pauses,
        // so the two calls stay paired.
        super.onResume()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance()?.startSync()
        }
    }

    override fun onPause() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance()?.stopSync()
        }

        super.onPause()
    }

    /**
     * The framework always receives the client; only an NMWebChromeClient is also kept for the
     * delegating helpers below.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)

        if (client is NMWebChromeClient) {
            nmWebChromeClient = client
        }
    }

    /**
     * Follows the same pattern for the view client, which is kept in nmWebViewClient.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        super.setWebViewClient(client)

        if (client is NMWebViewClient) {
            nmWebViewClient = client
        }
    }

    fun isFullScreen(): Boolean {
        if (nmWebChromeClient == null) {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'isFullScreen()'")
            return false
        }
        return nmWebChromeClient!!.isFullScreen()
    }

    fun onHideCustomView() {
        if (nmWebChromeClient == null) {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'onHideCustomView()'")
            return
        }
        nmWebChromeClient!!.onHideCustomView()
    }

    /**
     * Goes through onReceivedTitle, so a title set by the app reaches the controller and triggers
     * the cookie sync just as a page title does.
     */
    fun setTitle(title: String?) {
        if (nmWebChromeClient == null) {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'setTitle()'")
            return
        }
        nmWebChromeClient!!.onReceivedTitle(this, title)
    }

    fun onDestroy() {
        Log.d(TAG, "onDestroy")

        // Teardown order: detach from the parent, drop child views, clear the in-memory cache
        // (false keeps disk files), free memory before KitKat, destroy the drawing cache before P,
        // then destroy.
        val parent = getParent() as? ViewGroup
        parent?.removeView(this)

        removeAllViews()
        clearCache(false)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            freeMemory()
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            destroyDrawingCache()
        }

        destroy()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                // The field is static, so null is passed as the receiver; the step is skipped when
                // the lookup in the companion init failed, and any reflection error is rethrown
                // unchecked.
                sConfigCallback?.set(null, null)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
    }

    @CallSuper
    @Suppress("VIRTUAL_MEMBER_HIDDEN") // a hidden framework method in android-all only
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Activity must forward its results here for the file chooser callbacks to receive the
        // picked URIs.
        nmWebChromeClient?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private val TAG = NMWebView::class.java.name
        private var sConfigCallback: Field? = null

        /**
         * Runs once when the class loads; on P and later, or when the class or field cannot be
         * found, sConfigCallback stays null and onDestroy skips the reset.
         */
        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                try {
                    val f = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback")
                    f.isAccessible = true
                    sConfigCallback = f
                } catch (ignored: Exception) {
                }
            }
        }
    }
}

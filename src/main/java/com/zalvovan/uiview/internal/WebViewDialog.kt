/*
 * Shows web contents in a full-screen dialog over an activity, loading the contents URL into a
 * WebView that a view manager builds. The constructor prepares the window (no title, dimmed
 * background, soft-input mode, immersive and display-cutout settings taken from the activity) and
 * pushes session cookies into the cookie store. onCreate then sets the layout, registers a
 * broadcast receiver and keyboard tracking, and makes the first load. The WebView clients call
 * back into the page hooks below, which update progress, navigation and error views through the
 * view manager. Broadcast actions are routed to show, hide, close or WebView calls, and dismiss
 * undoes what onCreate registered.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.manager.KeyboardManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebView

/**
 * The dialog passes itself as the BaseWebViewController when contents builds the view manager and
 * the WebView clients, so their events arrive at the overrides in this class.
 */
open class WebViewDialog(
    final override val activity: Activity,
    val contents: Contents,
    private val listener: OnWebViewEventListener,
    private val config: WebViewConfig.Value
) : Dialog(activity, THEME), BaseWebViewController {
    companion object {
        private val TAG = WebViewDialog::class.java.name
        /**
         * Shared by every instance in the process. It gets one entry per onCreate and loses one in
         * dismiss. Because it is a list, two dialogs with the same tracking id add two entries,
         * and each dismiss removes only the first match.
         */
        private val showingDialogIds: ArrayList<String> = ArrayList()

        /**
         * Chosen once when the class loads: the Material no-action-bar theme on API 21 and above,
         * the device default otherwise.
         */
        val THEME = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.R.style.Theme_Material_NoActionBar
        } else {
            @Suppress("DEPRECATION")
            android.R.style.Theme_DeviceDefault_NoActionBar
        }

        /**
         * True while at least one dialog has run onCreate without yet running dismiss.
         */
        @Suppress("unused")
        internal val isShowing: Boolean
            get() = showingDialogIds.isNotEmpty()
    }

    /**
     * Null until onCreate stores the listener that ViewUtil returns. dismiss hands it back to
     * releaseForcedAdjustSize.
     */
    private var adjustSizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override val contentName: String = contents.globalInternal.contentsNameInternal
    /**
     * Falls back to the contents name when the kit name is null or empty.
     */
    override val callbackKitName: String = contents.callbackKitName.let { if (it.isNullOrEmpty()) contents.globalInternal.contentsNameInternal else it }
    override val trackingId: String = contents.trackingIdInternal
    override val userData: HashMap<String, String> = config.userData

    /**
     * Built on first use, which is setContentView in onCreate. By then the constructor has already
     * configured the window.
     */
    protected val viewManager: BaseViewManager by lazy { contents.getViewManagerInternal(this, config) }

    private val keyboardManager: KeyboardManager by lazy { KeyboardManager(this) }

    private val receiver: BroadcastReceiver by lazy { broadcastReceiver() }

    /**
     * Captured at construction. It is used twice: to make the dialog immersive, and to decide in
     * dismiss whether the activity's immersive mode should be cleared.
     */
    private val activityImmersiveMode: Boolean = ViewUtil.isImmersiveMode(activity.window)

    init {
        ownerActivity = activity
        window?.run {
            // requestFeature must run before any content is added to the window, so it happens
            // here rather than after setContentView in onCreate.
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#b3000000")))
            setSoftInputMode(
                if (contents.adjustResizeInternal) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
        }
        // The dialog becomes immersive if the config asks for it or the activity already is.
        if (config.useImmersiveSticky == WebViewConfig.ImmersiveMode.USE || activityImmersiveMode) {
            ViewUtil.setImmersiveMode(this, true)
        }

        // On API 28 and above, the activity's display-cutout mode is copied so the dialog lays out
        // around a cutout the same way the activity does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.run {
                attributes?.let { attrs ->
                    activity.window?.attributes?.run {
                        attrs.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
                    }
                }
            }
        }

        // The cookies are stored before onCreate issues the first load, so that load can carry
        // them.
        val cookie = SessionImpl.getInstance().commonCookies
        CookieUtil.setZalvovanCookies(activity, cookie)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")

        // Paired with the removal in dismiss.
        showingDialogIds += trackingId
        // From API 28, WebView data cannot be shared between processes. When the dialog runs in a
        // process whose name differs from the package name, that process gets its own data
        // directory suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val curProcessName = Application.getProcessName()
            val packageName = activity.packageName
            if (packageName != curProcessName) {
                // Once a WebView (or the cookie store, as init does) is in use, the suffix is
                // fixed and setting it throws.
                try {
                    @Suppress("DEPRECATION")
                    WebView.setDataDirectorySuffix(curProcessName ?: "")
                } catch (e: IllegalStateException) {
                }
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(viewManager.contentView)

        // Registered only after the content view exists, because several actions touch the view
        // manager's WebView.
        WebViewBroadcast.registerReceiver(activity, receiver)

        // The returned listener is kept so dismiss can release it.
        adjustSizeListener = if (contents.adjustResizeInternal) {
            ViewUtil.applyForcedAdjustResize(this)
        } else {
            ViewUtil.applyForcedAdjustNothing(this)
        }

        viewManager.webView?.run {
            webViewClient = contents.getWebViewClientInternal(this@WebViewDialog)
            webChromeClient = contents.getWebChromeClientInternal(this@WebViewDialog)
        }

        // At this point the window may already be immersive from init. If so, the keyboard manager
        // is told to keep that mode when the keyboard opens or closes.
        if (ViewUtil.isImmersiveMode(window)) {
            keyboardManager.isKeepImmersiveMode = true
        }
        // Forwards each keyboard visibility change to the view manager.
        keyboardManager.register { show ->
            Log.d(TAG, "keyboard : $show")
            viewManager.onKeyboardVisibilityChanged(show)
        }

        val url = contents.urlInternal
        Log.d(TAG, "WebViewDialog url : $url")

        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(contents.urlInternal)
        // 쿠키 값은 로그에 남기지 않음
        Log.d(TAG, "cookie : " + if (cookie.isNullOrEmpty()) "empty" else "exists")

        // A non-null postData makes the first load a POST to contents.urlInternal, and a null one falls
        // back to a plain GET of the same URL.
        contents.postDataInternal?.run {
            viewManager.webView?.postUrl(contents.urlInternal, this)
        } ?: run {
            viewManager.webView?.loadUrl(contents.urlInternal)
        }
    }

    /**
     * FLAG_NOT_FOCUSABLE is set only while super.show() attaches the window, then cleared, so the
     * window cannot take focus at the moment it appears but can afterwards.
     */
    override fun show() {
        @Suppress("DEPRECATION")
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * The view manager decides whether the layout must be rebuilt. Only when it returns true is
     * the content view set again. The receiver calls this with a Configuration that carries only
     * the orientation.
     */
    @Suppress("unused")
    fun onConfigurationChanged(newConfig: Configuration?) {
        Log.d(TAG, "onConfigurationChanged")
        if (viewManager.onConfigurationChanged(newConfig)) {
            setContentView(viewManager.contentView)
        }
    }

    /**
     * Checked in order: first leave a full-screen custom view, then step back in WebView history,
     * and otherwise close with no result.
     */
    override fun onBackPressed() {
        if (viewManager.webView is NMWebView && (viewManager.webView as NMWebView).isFullScreen()) {
            (viewManager.webView as NMWebView).onHideCustomView()
        } else if (viewManager.webView?.canGoBack() == true) {
            viewManager.webView?.goBack()
        } else {
            close()
        }
    }

    /**
     * contents may map the result to another value or to null. The listener hears CLOSED only for
     * a non-null value, while dismiss runs in every case.
     */
    override fun close(onClosedResult: WebViewResult?) {
        contents.onClosedInternal(activity, onClosedResult)?.let { result ->
            listener.onEvent(WebViewState.CLOSED, result)
        }
        dismiss()
    }

    /**
     * Teardown runs in a fixed order: receiver, layout listener, keyboard, activity immersive
     * mode, WebView, tracking id. Exceptions from the platform dismiss are swallowed so the
     * earlier steps still count as done.
     */
    override fun dismiss() {
        Log.d(TAG, "dismiss")

        WebViewBroadcast.unregisterReceiver(activity, receiver)
        ViewUtil.releaseForcedAdjustSize(this, adjustSizeListener)
        keyboardManager.unregister()
        // Clears the activity's immersive mode only if the activity was not immersive before the
        // dialog, so an immersive activity keeps its own setting.
        if (!activityImmersiveMode) {
            ViewUtil.setImmersiveMode(activity, false)
        }
        (viewManager.webView as? NMWebView)?.onDestroy()

        showingDialogIds -= trackingId

        try {
            super.dismiss()
        } catch (ignore: Exception) {
            // 예외 무시
        }
    }

    /**
     * The key is saved before closing, so the preference is stored even if closing ends the
     * dialog.
     */
    override fun doNotShowToday() {
        WebViewPreference.with(activity, contents.globalInternal.preferenceConfigInternal)
            .saveNotShowToday(contents.doNotShowTodayKey)

        close()
    }

    /**
     * While a page loads, the progress bar shows, the back controls resync, and the refresh/stop
     * toggle is passed false.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        viewManager.setProgressBarVisible(true)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        viewManager.toggleRefreshStop(false)
    }

    /**
     * Mirrors onPageStarted with the opposite values, and shows the error view only when the load
     * failed.
     */
    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        viewManager.setProgressBarVisible(false)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        viewManager.toggleRefreshStop(true)

        viewManager.setErrorViewVisible(isError)

        // Cutout information is sent to the page only when dimming is off.
        if (!config.useDim) {
            viewManager.cutoutManager.sendCutoutInfoToWeb()
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (title.isNullOrEmpty() || title.contains("://") || title.length > 50) {
            viewManager.titleText?.text = ""
        } else {
            viewManager.titleText?.text = title
        }
    }

    /**
     * The full-screen view goes into the main frame. The callback is not used here.
     */
    override fun addFullScreenView(fullScreenView: View?, callback: WebChromeClient.CustomViewCallback?) {
        viewManager.mainFrame?.addView(fullScreenView)
    }

    /**
     * Writes the WebView's progress value straight to the progress bar.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.progress = newProgress
    }

    private fun broadcastReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) {
                    Log.w(TAG, "intent is null")
                    return
                }

                val extras = intent.extras
                if (extras == null) {
                    Log.w(TAG, "extras is null")
                    return
                }

                Log.d(TAG, extras.toString())

                val action = extras.getString(WebViewBroadcast.EXTRA_ACTION) ?: ""

                // contents gets the first chance at every action. When it returns true, none of
                // the branches below run.
                if (contents.onReceivedBroadcastInternal(activity, action, extras, this@WebViewDialog, listener)) {
                    // do nothing
                } else if (action == WebViewBroadcast.ACTION_CALL_ON_CLOSED) {
                    listener.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                } else if (action == WebViewBroadcast.ACTION_CALL_ON_REWARDED) {
                    listener.onEvent(WebViewState.REWARDED, WebViewResult.RESULT_OK)
                } else if (action == WebViewBroadcast.ACTION_CLOSE) {
                    // A close request with no id closes any dialog. One that carries an id closes
                    // only the dialog whose tracking id matches.
                    if (extras[WebViewBroadcast.EXTRA_CLOSE_ID] != null &&
                        extras[WebViewBroadcast.EXTRA_CLOSE_ID] != contents.trackingIdInternal) {
                        return
                    }

                    val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE, Int.MIN_VALUE)
                    val message = extras.getString(WebViewBroadcast.EXTRA_MESSAGE)
                    val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
                    // Int.MIN_VALUE marks an absent result code. In that case close receives null
                    // and the outcome depends on onClosedInternal.
                    val result = if (resultCode != Int.MIN_VALUE) {
                        WebViewResult(resultCode, message ?: "", data)
                    } else {
                        null
                    }
                    close(result)
                } else if (action == WebViewBroadcast.ACTION_ON_RESUME) {
                    // Shows the dialog again, in case a stop action hid it, and resumes the
                    // WebView.
                    show()
                    viewManager.webView?.onResume()
                } else if (action == WebViewBroadcast.ACTION_ON_PAUSE) {
                    viewManager.webView?.onPause()
                } else if (action == WebViewBroadcast.ACTION_ON_STOP) {
                    hide()
                } else if (action == WebViewBroadcast.ACTION_ON_DESTROY) {
                    close()
                } else if (action == WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED) {
                    // Only the orientation is carried over; the other Configuration fields keep
                    // their defaults.
                    val newConfig = Configuration()
                    newConfig.orientation = extras.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                    onConfigurationChanged(newConfig)
                } else if (action == WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION
                    || action == WebViewBroadcast.ACTION_ON_SIGNED_SESSION
                ) {
                    // do nothing
                } else if (action == WebViewBroadcast.ACTION_ON_UPDATED_SESSION) {
                    extras.getInt(WebViewBroadcast.EXTRA_ACTION_CODE)
                } else if (action == WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT) {
                    val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE)
                    val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
                    val bundle = extras.getBundle(WebViewBroadcast.EXTRA_EXTRAS)

                    // Rebuilds an Intent from the extras: the nested bundle, the data string
                    // parsed as a URI, and the clip data. This Intent is handed to the WebView's
                    // activity-result handling.
                    val result = Intent()
                    result.putExtras(bundle ?: Bundle())
                    result.data = Uri.parse(data ?: "")
                    @Suppress("DEPRECATION")
                    result.clipData = extras.getParcelable(WebViewBroadcast.EXTRA_CLIP_DATA)
                    (viewManager.webView as? NMWebView)?.onActivityResult(requestCode, resultCode, result)
                } else if (action == WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT) {
                    val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    val permissions = extras.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                    val grantResults = extras.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
                } else {
                    Log.w(TAG, "unknown action")
                }
            }
        }
    }
}

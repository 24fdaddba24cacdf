/*
 * Bridges a WebView's browser-level events to a BaseWebViewController and the hosting Activity.
 * JavaScript alert and confirm calls become native dialogs whose buttons settle the JsResult. File
 * chooser requests store the WebView's callback and launch an image picker; onActivityResult later
 * delivers the chosen URIs and clears that callback. Full-screen views are handed to the
 * controller and tracked in customView until onHideCustomView detaches them, and isFullScreen
 * reports that state. Progress and title changes go to the controller, and popup windows get a
 * child WebView whose navigations are redirected into the opening view.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.CallSuper

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewUtil

open class NMWebChromeClient(private val controller: BaseWebViewController) : WebChromeClient() {
    /**
     * Set by onShowCustomView and cleared by onHideCustomView; while this view is attached to a
     * parent, isFullScreen returns true.
     */
    protected var customView: View? = null
    protected var customViewCallback: CustomViewCallback? = null
    /**
     * The single-URI callback comes from the openFileChooser overloads and the array callback from
     * onShowFileChooser; each is nulled once onActivityResult has delivered a value to it.
     */
    private var valueCallback: ValueCallback<Uri>? = null
    private var valueCallbackForLollipop: ValueCallback<Array<Uri>>? = null

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val context = view?.context
        // Without an Activity no dialog can be shown, so the result is cancelled at once;
        // returning true in every branch tells the WebView this client settles the JsResult
        // itself.
        if (context !is Activity) {
            Log.w(TAG, "activity is null")
            result?.cancel()
            return true
        }

        // A finishing Activity cannot host a new dialog, so the alert is cancelled instead of
        // being left pending.
        if (context.isFinishing) {
            Log.w(TAG, "onJsAlert. activity is finishing")
            result?.cancel()
            return true
        }

        WebViewUtil.showDialog(context) { builder ->
            builder.setMessage(message)
                .setPositiveButton(context.getString(android.R.string.ok)) { dialog, which ->
                    result?.confirm()
                }
        }
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val context = view?.context
        if (context !is Activity) {
            Log.w(TAG, "activity is null")
            result?.cancel()
            return true
        }

        if (context.isFinishing) {
            Log.w(TAG, "onJsConfirm. activity is finishing")
            result?.cancel()
            return true
        }

        // Every way out of this dialog settles the result: OK confirms, while Cancel and dismissal
        // by back press or outside touch cancel, so the page's confirm() returns true only for OK.
        WebViewUtil.showDialog(context) { builder ->
            builder.setMessage(message)
                .setPositiveButton(context.getString(android.R.string.ok)) { dialog, which ->
                    result?.confirm()
                }
                .setNegativeButton(context.getString(android.R.string.cancel)) { dialog, which ->
                    result?.cancel()
                }
                .setOnCancelListener {
                    result?.cancel()
                }
        }
        return true;
    }

    /**
     * Logs each page console message with its line and source, then returns true to mark it
     * handled.
     */
    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        Log.w("Console Webview", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId())
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        Log.v(TAG, "onShowFileChooser")
        // The callback is kept until the picker's result arrives in onActivityResult.
        valueCallbackForLollipop = filePathCallback
        startImageSelectActivity(fileChooserParams)
        return true
    }

    /**
     * None of the openFileChooser overloads is marked override; each stores the single-URI
     * callback and opens the picker without chooser parameters, which means a single selection.
     */
    open fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        // For Android < 3.0
        Log.v(TAG, "openFileChooser For Android < 3.0")
        openFileChooserInternal(uploadMsg)
    }

    open fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        // For For Android 3.0+
        Log.v(TAG, "openFileChooser For For Android 3.0+")
        openFileChooserInternal(uploadMsg)
    }

    @Suppress("VIRTUAL_MEMBER_HIDDEN") // a hidden framework method in android-all only
    open fun  openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        // For For Android 4.1+
        Log.v(TAG, "openFileChooser For For Android 4.1+")
        openFileChooserInternal(uploadMsg)
    }

    private fun openFileChooserInternal(uploadMsg: ValueCallback<Uri>) {
        valueCallback = uploadMsg
        startImageSelectActivity()
    }

    /**
     * Builds an image-only picker intent, using ACTION_OPEN_DOCUMENT from KitKat on and
     * ACTION_GET_CONTENT before. Multiple selection is requested only on Lollipop and later when
     * the page asked for MODE_OPEN_MULTIPLE, so a null fileChooserParams always gives a single
     * pick. The result returns to the Activity under REQUEST_CODE_FILE_UPLOADER and has to be
     * forwarded to onActivityResult.
     */
    protected fun startImageSelectActivity(fileChooserParams: FileChooserParams?) {
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/*"
        intent.action = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) Intent.ACTION_GET_CONTENT else Intent.ACTION_OPEN_DOCUMENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            Log.d(TAG, "onShowFileCooser: MODE_OPEN_MULTIPLE")
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        controller.activity.startActivityForResult(intent, REQUEST_CODE_FILE_UPLOADER)
    }

    protected fun startImageSelectActivity() {
        startImageSelectActivity(null)
    }

    @CallSuper
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        controller.onProgressChanged(view, newProgress)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        Log.v(TAG, "onShowCustomView")
        customView = view
        customViewCallback = callback

        // A View can have only one parent, so it is detached before the controller adds it to its
        // full-screen container.
        val parent = customView?.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(customView)
        }
        controller.addFullScreenView(view, callback)
    }

    /**
     * The requested orientation is dropped, so this overload behaves exactly like the two-argument
     * one.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        onShowCustomView(view, callback)
    }

    /**
     * Detaches the view, tells the WebView through the callback that full screen has ended, then
     * clears both fields so isFullScreen returns false.
     */
    override fun onHideCustomView() {
        val parent = customView?.parent as? ViewGroup
        parent?.removeView(customView)
        customViewCallback?.onCustomViewHidden()

        customView = null
        customViewCallback = null
    }

    fun isFullScreen(): Boolean {
        return customView?.parent != null
    }

    override fun onCreateWindow(currentWebView: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        Log.v(TAG, "onCreateWindow")
        val context = currentWebView?.context
        // With no context, no child view is created and resultMsg is never sent.
        if (context == null) {
            Log.w(TAG, "context is null")
            return true
        }

        // The child view is never attached to a layout; returning true from
        // shouldOverrideUrlLoading stops it from loading the URL itself.
        val childWebView = WebView(currentWebView!!.context)
        // Pages requested by the popup window are loaded in the current web view.
        childWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                currentWebView.loadUrl(url)
                return true
            }
        }

        // Passing the child through the WebViewTransport and sending the message completes the
        // window creation; if the message or its transport is missing, nothing is handed over.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = childWebView
        resultMsg?.sendToTarget()
        return true
    }

    @CallSuper
    override fun onReceivedTitle(view: WebView?, title: String?) {
        // Runs both for page titles and for NMWebView.setTitle; the controller receives the title
        // before CookieUtil.sync runs.
        Log.v(TAG, "onReceivedTitle. title: " + title)
        controller.onReceivedTitle(view, title)
        CookieUtil.sync()
    }

    @CallSuper
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than REQUEST_CODE_FILE_UPLOADER are ignored.
        when (requestCode) {
        REQUEST_CODE_FILE_UPLOADER -> {
            if (data == null) {
                Log.w(TAG, "data is null")
            }

            // A cancelled pick or a missing intent yields null, and that null is still delivered
            // to the single-URI callback.
            val result = if (resultCode == Activity.RESULT_OK && data != null) data.data else null
            valueCallback?.let {
                it.onReceiveValue(result)
                valueCallback = null
            }

            valueCallbackForLollipop?.let {
                // Several picked files come in the clip data, with no single data URI.
                val clipData = if (resultCode == Activity.RESULT_OK) data?.clipData else null
                it.onReceiveValue(if (clipData != null) Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                        else if (result != null) arrayOf(result) else arrayOf())
                valueCallbackForLollipop = null
            }
        }
        }
    }

    companion object {
        private val TAG = WebChromeClient::class.java.name
        /**
         * Marks this client's picker result among the Activity's other results.
         */
        private const val REQUEST_CODE_FILE_UPLOADER = 0x9F7C
    }
}

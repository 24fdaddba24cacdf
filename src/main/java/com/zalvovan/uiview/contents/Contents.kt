/*
 * Manages the web-view screens ("contents") that the module can open, each made of a Contents
 * subclass and a matching Global singleton. The companion object finds every built-in Global by
 * reflection, keeps them in one map, and passes session events and incoming deep links to each of
 * them. A Contents instance resolves its URL off the main thread through onLoadUrl, stores the url
 * and postData on success, and then lets the caller show the view. Each protected open hook has an
 * internal wrapper, so subclasses override the hook and module code calls the wrapper. The
 * checkXxx helpers return null to let loading continue, or a failed URLResult to stop it.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.zalvovan.Log
import com.zalvovan.core.SessionCallback
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.Locale
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Subclasses supply global, defaultConfig and onLoadUrl; the other hooks have defaults that change
 * nothing.
 */
abstract class Contents {
    companion object {
        private val TAG = Contents::class.java.name
        /**
         * Each entry maps a Contents class to its Global object. Any reflection failure in
         * getGlobalContentsPair is thrown from whichever code first reads this map, and later
         * reads are not served from a cached value.
         */
        internal val GLOBALS: HashMap<KClass<out Contents>, Global> by lazy { // 최초 동작 시 init
            hashMapOf(
                getGlobalContentsPair(CommonWebView::class),
                getGlobalContentsPair(Notice::class),
                getGlobalContentsPair(GameGuide::class),
                getGlobalContentsPair(SelfCertification::class),
                getGlobalContentsPair(ChannelConnect::class),
                getGlobalContentsPair(ChinaRNAuth::class),
                getGlobalContentsPair(Coupon::class),
                getGlobalContentsPair(CustomerSupport::class),
                getGlobalContentsPair(Forum::class)
            )
        }

        /**
         * Adds or replaces the Global for a class. Reading GLOBALS here forces the built-in
         * entries to load first, so a class already in the map has its Global overwritten.
         */
        fun registerContents(contentsCls: KClass<out Contents>, contentsGlobal: Global) {
            GLOBALS[contentsCls] = contentsGlobal
        }

        // Looks up the "<ContentsClass>Global" object declaration by reflection.
        private fun getGlobalContentsPair(contentsCls: KClass<out Contents>): Pair<KClass<out Contents>, Global> {
            // For example, CommonWebView gives "com.zalvovan.uiview.contents.CommonWebViewGlobal",
            // so every listed class needs a top-level object with exactly that name.
            val name = "${contentsCls.java.name}Global"

            // There are three ways this can fail. A missing class and a missing INSTANCE field are
            // rethrown with a hint message. A value that is not a Global makes the `as?` cast
            // yield null, which then throws NullPointerException.
            val global = try {
                val cls = Class.forName(name)
                // A Kotlin `object` is compiled with a public static INSTANCE field, so a missing
                // field means the class is not declared as an object.
                val instanceField = cls.getField("INSTANCE")
                // The field is static, so it is read with a null receiver.
                instanceField[null]
            } catch (exception: ClassNotFoundException) {
                throw ClassNotFoundException(
                    "$name" + "를 구현해주세요. " +
                        "ex. object NewContentsObject: Contents.Global()"
                )
            } catch (exception: NoSuchFieldException) {
                throw NoSuchFieldException(
                    "$name" + "는  object 클래스여야 합니다. " +
                        "ex. object NewContentsObject: Contents.Global()"
                )
            } as? Global
                ?: throw NullPointerException(
                    "$name" + "는 Contents.Global을 상속받아야합니다. " +
                        "ex. object NewContentsObject: Contents.Global()"
                )

            return Pair(contentsCls, global)
        }

        /**
         * The first Global that returns true consumes the link and stops the loop. HashMap
         * iteration order is not defined, so two Globals that both accept a URI may win in either
         * order.
         */
        internal fun onDeepLink(activity: Activity?, uri: Uri?) {
            GLOBALS.forEach { if (it.value.onDeepLinkInternal(activity, uri)) return }
        }

        /**
         * These four methods pass a session event to every registered Global in turn, with no
         * early exit.
         */
        internal fun onCreatedSession() {
            GLOBALS.forEach { it.value.onCreatedSession() }
        }

        internal fun onInitializedSession() {
            GLOBALS.forEach { it.value.onInitializedSession() }
        }

        internal fun onSignedSession() {
            GLOBALS.forEach { it.value.onSignedSession() }
        }

        internal fun onUpdatedSession(actionCode: Int) {
            GLOBALS.forEach { it.value.onUpdatedSession(actionCode) }
        }

        internal fun defaultResultFactoryProvider(): WebViewResult.Factory =
            WebViewResult.Factory(ChinaRNAuthGlobal.contentsCodeInternal)
    }

    /**
     * Lazy members such as resultFactory read this, so it must be ready before any check or load
     * runs.
     */
    protected abstract val global: Global
    /**
     * Pins the JVM getter name of this internal accessor; the same pattern repeats for each
     * internal property below.
     */
    @get:JvmName("getGlobal\$webview_release")
    internal val globalInternal: Global
        get() = global

    protected abstract val defaultConfig: WebViewConfig
    @get:JvmName("getDefaultConfig\$webview_release")
    internal val defaultConfigInternal: WebViewConfig
        get() = defaultConfig

    protected open val forcedConfig: WebViewConfig? = null
    @get:JvmName("getForcedConfig\$webview_release")
    internal val forcedConfigInternal: WebViewConfig?
        get() = forcedConfig

    protected open val adjustResize = true
    @get:JvmName("getAdjustResize\$webview_release")
    internal val adjustResizeInternal: Boolean
        get() = adjustResize

    /**
     * Written only by loadUrl when loading succeeds; it stays null until then or after a failure.
     */
    protected var url: String? = null
        private set
    @get:JvmName("getUrl\$webview_release")
    internal val urlInternal: String?
        get() = url

    protected var postData: ByteArray? = null
        private set
    @get:JvmName("getPostData\$webview_release")
    internal val postDataInternal: ByteArray?
        get() = postData

    /**
     * A random UUID with its dashes removed and letters upper-cased, giving 32 upper-case hex
     * characters. closeThisWebView passes it to WebViewBroadcast.requestClose to name which view
     * to close.
     */
    protected val trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH)
    @get:JvmName("getTrackingId\$webview_release")
    internal val trackingIdInternal: String
        get() = trackingId

    /**
     * Filled in by Global.onShowDeepLink from the "callback" query parameter of a "/show" link.
     */
    internal var callbackKitName: String? = null
    internal var fromDeepLink = false
    /**
     * Set by checkDoNotShowToday, whether or not the screen ends up suppressed.
     */
    internal var doNotShowTodayKey: String? = null
        private set

    protected fun setFromDeepLink(fromDeepLink: Boolean) {
        this.fromDeepLink = fromDeepLink
    }

    /**
     * Lazy because a subclass's override of global is set only after this base class finishes
     * constructing; reading it eagerly here would see it uninitialized.
     */
    protected val resultFactory by lazy { WebViewResult.Factory(global.contentsCodeInternal) }

    /**
     * The three factories below let a subclass swap the view manager, WebViewClient or
     * WebChromeClient; each default just builds the standard type around the controller.
     */
    protected open fun getViewManager(controller: BaseWebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ViewManager(controller, config)
    }

    internal fun getViewManagerInternal(controller: BaseWebViewController, config: WebViewConfig.Value): BaseViewManager {
        return getViewManager(controller, config)
    }

    protected open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return NMWebViewClient(controller)
    }

    internal fun getWebViewClientInternal(controller: BaseWebViewController): NMWebViewClient {
        return getWebViewClient(controller)
    }

    protected open fun getWebChromeClient(controller: BaseWebViewController): NMWebChromeClient {
        return NMWebChromeClient(controller)
    }

    internal fun getWebChromeClientInternal(controller: BaseWebViewController): NMWebChromeClient {
        return getWebChromeClient(controller)
    }

    protected open fun onOpened(activity: Activity) {}
    internal fun onOpenedInternal(activity: Activity) {
        onOpened(activity)
    }

    /**
     * By default the event result passes through unchanged; an override may replace it or return
     * null.
     */
    protected open fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        return eventResult
    }

    internal fun onClosedInternal(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        return onClosed(activity, eventResult)
    }

    /**
     * Returning true tells the caller this broadcast was handled here; the default handles
     * nothing.
     */
    protected open fun onReceivedBroadcast(
        activity: Activity,
        action: String,
        extras: Bundle,
        dialog: WebViewDialog,
        listener: OnWebViewEventListener
    ): Boolean {
        return false
    }

    internal fun onReceivedBroadcastInternal(
        activity: Activity,
        action: String,
        extras: Bundle,
        dialog: WebViewDialog,
        listener: OnWebViewEventListener
    ): Boolean {
        return onReceivedBroadcast(
            activity,
            action,
            extras,
            dialog,
            listener
        )
    }

    /**
     * Runs on an AsyncTask pool thread through LoadUrlTask, so it must not touch views. It returns
     * either a failedResult or a url with optional postData.
     */
    @WorkerThread
    protected abstract fun onLoadUrl(context: Context): URLResult

    /**
     * Called on the main thread when onLoadUrl failed. Returning true means the subclass handled
     * it and stops the default error handling in loadUrl.
     */
    @MainThread
    protected open fun onLoadUrlFailed(
        context: Context,
        result: URLResult,
        listener: OnWebViewEventListener?
    ): Boolean {
        return false
    }

    /**
     * Starts onLoadUrl on AsyncTask.THREAD_POOL_EXECUTOR and handles its result in onPostExecute
     * on the main thread. onLoadedUrl runs only on success; on failure the listener may get FAILED
     * instead.
     */
    internal open fun loadUrl(context: Context, listener: OnWebViewEventListener?, onLoadedUrl: () -> Unit) {
        LoadUrlTask({ onLoadUrl(context) },
            {
                if (it.failedResult != null) {
                    Log.w(TAG, it.failedResult.message)
                    // When the subclass does not handle the failure, an error dialog is shown only
                    // for deep-link launches, and the listener then gets FAILED with the failure
                    // result.
                    if (!onLoadUrlFailed(context, it, listener)) {
                        // context is cast with `as?`, so a context that is not an Activity passes
                        // null to showErrorDialog.
                        if (fromDeepLink) {
                            WebViewUtil.showErrorDialog(context as? Activity, it.failedResult.resultCode)
                        }
                        listener?.onEvent(WebViewState.FAILED, it.failedResult)
                    }
                } else {
                    // url and postData are stored before onLoadedUrl runs, so the callback can
                    // read urlInternal and postDataInternal.
                    url = it.url
                    postData = it.postData
                    onLoadedUrl.invoke()
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Thin AsyncTask wrapper: the first lambda runs in doInBackground, the second gets its result
     * in onPostExecute.
     */
    protected class LoadUrlTask(
        private val doInBackgroundTask: () -> URLResult,
        private val onPostExecuteTask: (URLResult) -> Unit
    ) : AsyncTask<Unit, Unit, URLResult>() {
        override fun doInBackground(vararg params: Unit): URLResult {
            return doInBackgroundTask.invoke()
        }

        override fun onPostExecute(result: URLResult) {
            super.onPostExecute(result)
            onPostExecuteTask.invoke(result)
        }
    }

    /**
     * Counts as signed in only when a session instance exists and its gameToken is non-null and
     * non-empty. Otherwise it returns a failed result with code 1 and the given error-code prefix.
     */
    protected fun checkSignIn(prefix: String = ""): URLResult? {
        var isSignedIn = true
        SessionImpl.getInstance()?.run {
            this.gameToken?.let {
                if (it.isEmpty()) {
                    isSignedIn = false
                }
            } ?: run { isSignedIn = false }
        } ?: run { isSignedIn = false }

        if (!isSignedIn) {
            return resultFactory.create(
                1,
                errorCodePrefix = prefix
            )
                .toUrlResult()
        }
        return null
    }

    /**
     * Records the key, then fails with code 5 when the preference store says this key is
     * suppressed for today.
     */
    protected fun checkDoNotShowToday(context: Context, key: String, prefix: String = ""): URLResult? {
        doNotShowTodayKey = key
        if (WebViewPreference.with(context, global.preferenceConfigInternal).isNotShowToday(key)) {
            return resultFactory.create(
                5, errorCodePrefix = prefix
            )
                .toUrlResult()
        }
        return null
    }

    /**
     * Reads the stored skip count for the current playerID and fails with code 6 while that count
     * is at or below the limit from getGmc2SkipCount. The count is put in extraInfo. For example,
     * with the default limit of 3, a stored count of 2 fails and a count of 4 returns null.
     */
    protected fun checkSkipCount(context: Context, prefix: String = ""): URLResult? {
        val preference = WebViewPreference.with(context, global.preferenceConfigInternal)
        val playerId = SessionImpl.getInstance().playerID
        val skipCount = preference.getSkipCount(playerId)
        if (skipCount <= Global.getGmc2SkipCount()) {
            return resultFactory.create(
                6, extraInfo = skipCount.toString(), errorCodePrefix = prefix
            )
                .toUrlResult()
        }
        return null
    }

    /**
     * Asks for the open view carrying this trackingId to close, sending RESULT_OK unless another
     * result is given.
     */
    protected fun closeThisWebView(result: WebViewResult = WebViewResult.RESULT_OK) {
        WebViewBroadcast.requestClose(result, trackingId)
    }

    /**
     * Exactly one of the two shapes is meant to be used: a failure only, or a url with optional
     * postData. loadUrl branches on failedResult being non-null.
     */
    data class URLResult(
        val failedResult: WebViewResult?,
        val url: String?,
        val postData: ByteArray?
    ) {
        constructor(failedResult: WebViewResult) : this(failedResult, null, null)

        constructor(url: String?, postData: ByteArray?) : this(null, url, postData)
    }

    protected fun WebViewResult.toUrlResult(): URLResult {
        return URLResult(this)
    }

    /**
     * The extension above compiles to the same JVM signature, taking one WebViewResult argument,
     * so this overload needs a different JVM name.
     */
    @JvmName("toUrlResultOf")
    protected fun toUrlResult(result: WebViewResult): URLResult = URLResult(result)

    /**
     * The shared, per-type side of a Contents: its code, name, preference settings, dialog
     * factory, deep-link routing and session callbacks. Its subclasses are the singletons that
     * GLOBALS finds.
     */
    abstract class Global : SessionCallback {
        companion object {
            private val TAG = Global::class.java.name

            /**
             * Reads the "skipCount" URL value from the session. A non-negative integer is used
             * as-is, and anything else falls back to 3. For example, "5" gives 5, "-1" gives 3,
             * and "abc" logs the parse error and gives 3.
             */
            fun getGmc2SkipCount(): Int {
                val skipCount = SessionImpl.getInstance()?.getUrl("skipCount")
                var gmc2SkipCount = 3
                if (!skipCount.isNullOrEmpty()) {
                    val parsed = try {
                        skipCount.toInt()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        3
                    }
                    if (parsed >= 0) {
                        gmc2SkipCount = parsed
                    }
                }
                return gmc2SkipCount
            }
        }

        // Lazy for the same reason as Contents.resultFactory: contentsCode is set by the subclass
        // after this class is constructed.
        protected val resultFactory by lazy { WebViewResult.Factory(contentsCode) }

        protected abstract val contentsCode: Int
        @get:JvmName("getContentsCode\$webview_release")
        internal val contentsCodeInternal: Int
            get() = contentsCode

        protected abstract val contentsName: String
        @get:JvmName("getContentsName\$webview_release")
        internal val contentsNameInternal: String
            get() = contentsName

        protected abstract val preferenceConfig: WebViewPreference.Config
        @get:JvmName("getPreferenceConfig\$webview_release")
        internal val preferenceConfigInternal: WebViewPreference.Config
            get() = preferenceConfig

        protected open val disableSetConfig = false
        @get:JvmName("getDisableSetConfig\$webview_release")
        internal val disableSetConfigInternal: Boolean
            get() = disableSetConfig

        protected open val waitForGMC2Loaded = false
        @get:JvmName("getWaitForGMC2Loaded\$webview_release")
        internal val waitForGMC2LoadedInternal: Boolean
            get() = waitForGMC2Loaded

        protected open fun getDialog(activity: Activity, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewDialog {
            return WebViewDialog(activity, contents, listener, config)
        }

        internal fun getDialogInternal(activity: Activity, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewDialog {
            return getDialog(activity, contents, listener, config)
        }

        // Returning true claims the URI and stops Contents.onDeepLink from asking other Globals. A
        // null activity or uri is also claimed, so nothing else sees it.
        protected open fun onDeepLink(activity: Activity?, uri: Uri?): Boolean {
            when {
                activity == null -> {
                    Log.w(TAG, "activity is null")
                    return true
                }
                uri == null -> {
                    Log.w(TAG, "onDeepLink: uri is null")
                    return true
                }
                // Only URIs whose host equals contentsName are handled here; for example, a URI
                // with host "notice" and path "/show" goes to the Global whose contentsName is
                // "notice".
                uri.host != contentsName -> return false
                // A matching host with no path is claimed, logged and reported to the user with
                // result code 11.
                uri.path.isNullOrEmpty() -> {
                    val result = resultFactory.create(11, fromDeepLink = true)
                    Log.w(TAG, result.message)
                    WebViewUtil.showErrorDialog(activity, result.resultCode)
                    return true
                }
                else -> {
                    when (uri.path) {
                        "/show" -> onShowDeepLink(activity, uri)
                        "/callback" -> {
                            // Tells a pending deep-link listener that the flow closed, then clears
                            // it so it fires only once.
                            WebViewPlugin.onDeepLinkListener?.onEvent(
                                WebViewState.CLOSED, WebViewResult.RESULT_OK
                            )
                            WebViewPlugin.onDeepLinkListener = null
                        }
                        "/close" -> {
                            // Closes the view whose id matches the "closeId" query parameter. This
                            // is the same id slot that closeThisWebView fills with a trackingId,
                            // and a missing parameter passes null.
                            WebViewBroadcast.requestClose(null, uri.getQueryParameter("closeId"))
                        }
                        else -> {
                            // Unknown paths go to the subclass first; only if it declines is error
                            // 12 shown.
                            if (!onOtherDeepLink(activity, uri)) {
                                val result = resultFactory.create(12, fromDeepLink = true)
                                Log.w(TAG, result.message)
                                WebViewUtil.showErrorDialog(activity, result.resultCode)
                            }
                        }
                    }
                    // Every path under a matching host is claimed, even when handling it failed.
                    return true
                }
            }
        }

        protected open fun onOtherDeepLink(activity: Activity, uri: Uri): Boolean {
            return false
        }

        internal fun onDeepLinkInternal(activity: Activity?, uri: Uri?): Boolean {
            return onDeepLink(activity, uri)
        }

        // Reads the callback, close and closeId query parameters, then opens the Contents built by
        // getContentsForShowDeepLink; with the default null nothing is shown. The listener turns
        // view events into outgoing deep links to other kits.
        protected open fun onShowDeepLink(activity: Activity, showPathUri: Uri) {
            val callbackKitName = showPathUri.getQueryParameter("callback")
            val closeKitName = showPathUri.getQueryParameter("close")
            val closeKitID = showPathUri.getQueryParameter("closeId")
            getContentsForShowDeepLink(activity, showPathUri)?.let { targetContents ->
                targetContents.fromDeepLink = true
                targetContents.callbackKitName = callbackKitName
                WebView.contents(targetContents)
                    .listener(object : OnWebViewEventListener {
                        override fun onEvent(state: WebViewState, result: WebViewResult) {
                            when (state) {
                                WebViewState.OPENED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Opened")
                                    // Once the new view is open, sends a close deep link to the
                                    // kit that started it, passing that kit's closeId along.
                                    if (!closeKitName.isNullOrEmpty()) {
                                        Log.d(TAG, "start close $closeKitName deeplink.")
                                        WebViewDeepLinkUtil.startDeepLink(activity.applicationContext, WebViewDeepLinkUtil.getCloseUri(closeKitName, closeKitID))
                                    }
                                }
                                WebViewState.CLOSED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Closed")
                                    // When the view closes, sends a callback deep link back to the
                                    // named kit, if one was given.
                                    if (!callbackKitName.isNullOrEmpty()) {
                                        Log.d(TAG, "start callback deeplink.")
                                        WebViewDeepLinkUtil.startDeepLink(activity, WebViewDeepLinkUtil.getCallbackUri(callbackKitName))
                                    }
                                }
                                WebViewState.REWARDED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Rewarded")
                                    WebViewDeepLinkUtil.startDeepLink(activity, WebViewDeepLinkUtil.getRewardedUri())
                                }
                                WebViewState.FAILED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Failed")
                                }
                                else -> {}
                            }
                        }
                    }).show()
            }
        }

        // Subclasses that support "/show" return the Contents to open for this URI.
        protected open fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? = null

        // Returns the "location" query parameter as an Int, or -9999 when it is missing or not a
        // whole number.
        protected fun getLocation(uri: Uri): Int {
            return try {
                uri.getQueryParameter("location")?.toInt() ?: -9999
            } catch (e: NumberFormatException) {
                -9999
            }
        }

        // Logs result code 7 with the location in extraInfo and shows it in an error dialog.
        protected fun onInvalidLocation(activity: Activity, location: Int) {
            val result = resultFactory.create(7, fromDeepLink = true, extraInfo = location.toString())
            Log.w(TAG, "[$contentsName] ${result.message}")
            WebViewUtil.showErrorDialog(activity, result.resultCode)
        }

        // The session callbacks do nothing by default; the companion object fans each event out to
        // every registered Global.
        override fun onCreatedSession() {}

        override fun onInitializedSession() {}

        override fun onSignedSession() {}

        override fun onUpdatedSession(actionCode: Int) {}
    }
}

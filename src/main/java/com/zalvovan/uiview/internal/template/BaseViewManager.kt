/*
 * Builds and caches the screen's view tree: subclasses supply the layout and each widget as
 * abstract properties, and the first read of contentView inflates it, runs the init hooks in a
 * fixed order, then reads cutoutManager. findViewById remembers lookups per resource id in a map
 * that inflate(layoutId) clears, so a new layout never serves views cached from an old one. The
 * sync, toggle and set methods then change visibility and enabled state from config flags and the
 * web view's back and forward history. reinflate swaps in a new layout and reruns the init hooks
 * without reading cutoutManager.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface

import java.util.HashMap

/**
 * WebViewActivity UI 를 관리하기 위한 BaseViewManager 클래스입니다.
 */
@Suppress("UseExpressionBody")
abstract class BaseViewManager(
    protected val controller: BaseWebViewController,
    protected val config: WebViewConfig.Value
) {
    protected val activity: Activity = controller.activity

    // caching
    private val foundViews = HashMap<Int, View>()
    /**
     * Backing field for contentView; null until the first build, and inflate(layoutId) sets it
     * back to null while a new layout is built.
     */
    private var _contentView: View? = null
    val contentView: View
        get() {
            // The field is assigned before initViews runs, so hooks that call findViewById reach
            // the new layout through this getter instead of starting another build.
            if (_contentView == null) {
                _contentView = inflate()
                initViews()
                // 반드시 initViews() 이후에 호출
                cutoutManager
            }
            // Never null here: the field was either already set or was just assigned above.
            return _contentView!!
        }

    /**
     * Inflating with a null parent returns an unattached root view that takes no layout params
     * from a parent.
     */
    protected fun inflate(@LayoutRes layoutId: Int): View {
        // 이전에 inflate 된 view 가 있다면 파기
        _contentView = null
        foundViews.clear()
        return LayoutInflater.from(activity).inflate(layoutId, null)
    }

    /**
     * Unlike the first build through contentView, this does not read cutoutManager again.
     */
    protected fun reinflate(@LayoutRes layoutId: Int) {
        _contentView = inflate(layoutId)
        initViews()
    }

    /**
     * initDefault runs first, so the bridge and user agent are already set on the web view when
     * initWebView receives it.
     */
    private fun initViews() {
        initDefault()
        initMain(mainFrame, safeArea, dimmedLayout)
        initClose(closeButton)
        initTitleBar(titleBar, titleText, titleUnderline)
        initProgressBar(progressBar)
        initWebView(webView)
        initErrorView(errorLayout, errorImage, errorText)
        initFloatingBack(floatingBackButton)
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)
        initControllerBar(
            controllerBar, controllerBarBack, controllerBarForward,
            controllerBarRefresh, controllerBarStop, controllerBarBrowser, controllerBarShare
        )
        initCustomViews(customViews)
    }

    abstract val cutoutManager: BaseCutoutManager

    private fun initDefault() {
        // Page JavaScript reaches this bridge as window.native.
        webView?.let { it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native") }
        // The extra value is appended after a single space, e.g. base "A" and extra "B" give "A
        // B"; with no web view the assignment is skipped.
        if (null != config.extraUserAgent) {
            webView?.settings?.userAgentString = (webView?.settings?.userAgentString
                    + " " + config.extraUserAgent)
        }
        Log.i(TAG, "UserAgent: " + webView?.settings?.userAgentString)
    }

    protected abstract fun inflate(): View

    // Main Layout
    abstract val mainFrame: ViewGroup?
    abstract val safeArea: ViewGroup?
    abstract val dimmedLayout: ViewGroup?


    // Close Button
    abstract val closeButton: Button?

    // Title Bar
    abstract val titleText: TextView?
    abstract val titleBar: ViewGroup?
    abstract val titleUnderline: View?

    // Progress Bar
    abstract val progressBar: ProgressBar?

    // WebView
    abstract val webView: WebView?

    // Error View
    abstract val errorLayout: ViewGroup?
    abstract val errorImage: ImageView?
    abstract val errorText: TextView?

    // Floating Back Button
    abstract val floatingBackButton: Button?

    // Not show today
    abstract val notShowToday: ViewGroup?
    abstract val notShowTodayCheckBox: CheckBox?
    abstract val notShowTodayText: TextView?

    // Controller Bar
    abstract val controllerBar: ViewGroup?
    abstract val controllerBarBack: View?
    abstract val controllerBarForward: View?
    abstract val controllerBarRefresh: View?
    abstract val controllerBarStop: View?
    abstract val controllerBarBrowser: View?
    abstract val controllerBarShare: View?

    // Custom views
    abstract val customViews: HashMap<String, View?>?

    protected fun <T : View?> findViewById(@IdRes resId: Int): T? {
        // Checks the cache first; on a miss it searches contentView, building it if needed, and
        // stores only non-null results, so an id that is not found is searched again on every
        // call.
        var view = foundViews[resId]
        if (null == view) {
            view = contentView.findViewById<T>(resId)
            if (null != view) foundViews[resId] = view
        }
        // Unchecked cast: a wrong T is not caught here but fails where the caller uses the result.
        return view as T?
    }

    /**
     * 플로팅 백버튼 처리
     */
    fun syncFloatingBack() {
        // Hidden if the controller bar is used, floating back is off, there is no web view, or
        // there is no back history; e.g. controller bar off, floating back on and canGoBack true
        // gives VISIBLE.
        if (config.useControllerBar || (!config.useFloatingBackButton || null == webView || !webView!!.canGoBack())) {
            floatingBackButton?.visibility = View.GONE
            return
        }
        floatingBackButton?.visibility = View.VISIBLE
    }

    fun syncControllerBarBackForward() {
        // Each button is enabled only when config allows it and the web view has history in that
        // direction.
        controllerBarBack?.isEnabled = config.controllerBarConfig.useBack
                && null != webView && webView!!.canGoBack()
        controllerBarForward?.isEnabled = config.controllerBarConfig.useForward
                && null != webView && webView!!.canGoForward()
    }

    fun toggleRefreshStop(showRefresh: Boolean) {
        // With refresh turned off, showRefresh is ignored: stop stays visible but disabled, and
        // refresh is hidden.
        if (!config.controllerBarConfig.useRefresh) {
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarStop?.isEnabled = false
            controllerBarRefresh?.visibility = View.GONE
            controllerBarRefresh?.isEnabled = false
            return
        }
        controllerBarStop?.isEnabled = true
        controllerBarRefresh?.isEnabled = true
        // Exactly one of refresh and stop is visible afterwards.
        if (showRefresh) {
            controllerBarRefresh?.visibility = View.VISIBLE
            controllerBarStop?.visibility = View.GONE
        } else {
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarRefresh?.visibility = View.GONE
        }
    }

    fun setProgressBarVisible(visible: Boolean) {
        // Visible only when requested and allowed by useProgressBar; otherwise GONE.
        if (visible && config.useProgressBar) progressBar?.visibility = View.VISIBLE else progressBar?.visibility =
            View.GONE
    }

    fun setErrorViewVisible(visible: Boolean) {
        // The title becomes INVISIBLE rather than GONE, so it keeps its space; hiding the error
        // view does not restart loading.
        if (visible) {
            webView?.visibility = View.GONE
            titleText?.visibility = View.INVISIBLE
            errorLayout?.visibility = View.VISIBLE
            webView?.stopLoading()
        } else {
            webView?.visibility = View.VISIBLE
            titleText?.visibility = View.VISIBLE
            errorLayout?.visibility = View.GONE
        }
    }

    /**
     * Created on first use from the controller's activity, then reused.
     */
    protected val localeContext: Context by lazy {
        WebViewUtil.getLocaleContext(controller.activity)
    }

    // Init
    abstract fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean)
    abstract fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?)
    abstract fun initClose(closeButton: Button?)
    abstract fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?)
    abstract fun initProgressBar(progressBar: ProgressBar?)
    abstract fun initWebView(webView: WebView?)
    abstract fun initErrorView(
        errorLayout: ViewGroup?, errorImage: ImageView?,
        errorText: TextView?
    )

    abstract fun initFloatingBack(floatingBackButton: Button?)
    abstract fun initNotShowToday(
        notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?,
        notShowTodayText: TextView?
    )

    abstract fun initControllerBar(
        controllerBarLayout: ViewGroup?, controllerBarBack: View?,
        controllerBarForward: View?, controllerBarRefresh: View?, controllerBarStop: View?,
        controllerBarBrowser: View?, controllerBarShare: View?
    )

    abstract fun initCustomViews(customViews: HashMap<String, View?>?)
    abstract fun onConfigurationChanged(newConfig: Configuration?): Boolean

    companion object {
        /**
         * Holds the name of BaseViewManager itself, not of the subclass.
         */
        private val TAG = BaseViewManager::class.java.name
    }
}

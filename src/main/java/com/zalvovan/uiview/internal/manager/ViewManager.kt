/*
 * Builds and wires the web view screen from a layout chosen by config.useDim, then attaches click
 * handlers that drive the WebView or the controller. These handlers cover close, back, forward,
 * refresh/stop, external browser, share, the not-show-today row and error retry. Every widget
 * property runs findViewById again on each access and may be null, so each step uses safe calls
 * and skips a widget the layout lacks. Config flags decide which parts start visible: title bar,
 * controller bar and not-show-today row. In dimmed mode only, margins are reset from dimension
 * resources on configuration change and adjusted while the soft keyboard shows. That mode also
 * hides the chrome and the top/bottom borders.
 */
package com.zalvovan.uiview.internal.manager

import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.view.BorderLayout
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

open class ViewManager(controller: BaseWebViewController, config: WebViewConfig.Value) :
    BaseViewManager(controller, config) {

    companion object {
        private val TAG = ViewManager::class.java.name
    }

    /**
     * Created on first access only, so activity, this and config must be usable by then.
     */
    override val cutoutManager: BaseCutoutManager by lazy { CutoutManager(activity, this, config) }

    /**
     * Always null, and initCustomViews below does nothing, so this manager adds no custom views.
     */
    override val customViews: HashMap<String, View?>? = null

    override fun inflate(): View {
        // Both layouts must declare the ids used by the getters below; an id missing from the
        // chosen layout yields null and its setup is skipped.
        return inflate(if (config.useDim) R.layout.nm_webview_dimmed else R.layout.nm_webview)
    }

    override val mainFrame: ViewGroup? get() = findViewById(R.id.nm_webview_frame)

    override val safeArea: ViewGroup? get() = findViewById(R.id.nm_webview_safe_area)

    override val dimmedLayout: ViewGroup? get() = findViewById(R.id.nm_webview_dimmed_area)

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        // dim
        (dimmedLayout as? BorderLayout)?.apply {
            // config.strokeColor must be a string Color.parseColor accepts, such as "#RRGGBB";
            // otherwise parseColor throws IllegalArgumentException.
            setBorderColor(Color.parseColor(config.strokeColor))
        }
    }

    override val closeButton: Button? get() = findViewById(R.id.nm_webview_close)

    override fun initClose(closeButton: Button?) {
        closeButton?.setOnClickListener {
            Log.d(TAG, "User Click : closeButton")
            controller.close()
        }
    }

    override val titleBar: ViewGroup? get() = findViewById(R.id.nm_webview_titlebar)

    override val titleText: TextView? get() = findViewById(R.id.nm_webview_title)

    override val titleUnderline: View? get() = findViewById(R.id.nm_webview_title_stroke_view)

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        // titleBar
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE

        titleUnderline?.apply {
            setBackgroundColor(Color.parseColor(config.strokeColor))
        }
    }

    override val floatingBackButton: Button? get() = findViewById(R.id.nm_webview_floating_back)

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.apply {
            setOnClickListener {
                Log.v(TAG, "User Click : floatingBackButton")
                // On the first page of history canGoBack is false, so the tap does nothing.
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                }
            }
            if (config.useNotShowToday) {
                // Unchecked cast: the button's parent must give it MarginLayoutParams, or this
                // throws ClassCastException.
                val marginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
                // The 6 dp value is converted for the device; at density 2.0 it becomes 12 px.
                marginLayoutParams.bottomMargin = Utils.dpToPixel(6f, activity.applicationContext)
                // Reassigning layoutParams makes the view request a new layout with the changed
                // margin.
                layoutParams = marginLayoutParams
            }
        }
        syncFloatingBack()
    }

    override val controllerBar: ViewGroup? get() = findViewById(R.id.nm_webview_controller)

    override val controllerBarBack: View? get() = findViewById(R.id.nm_webview_backpressed)

    override val controllerBarForward: View? get() = findViewById(R.id.nm_webview_forward)

    override val controllerBarRefresh: View? get() = findViewById(R.id.nm_webview_refresh)

    override val controllerBarStop: View? get() = findViewById(R.id.nm_webview_stop)

    override val controllerBarBrowser: View? get() = findViewById(R.id.nm_webview_browser)

    override val controllerBarShare: View? get() = findViewById(R.id.nm_webview_share)

    override fun initControllerBar(
        controllerBar: ViewGroup?,
        controllerBarBack: View?,
        controllerBarForward: View?,
        controllerBarRefresh: View?,
        controllerBarStop: View?,
        controllerBarBrowser: View?,
        controllerBarShare: View?
    ) {
        // backButton
        controllerBarBack?.setOnClickListener {
            Log.d(TAG, "User Click : backButton")
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            }
        }

        // forwardButton
        controllerBarForward?.setOnClickListener {
            Log.d(TAG, "User Click : forwardButton")
            if (webView?.canGoForward() == true) {
                webView?.goForward()
            }
        }

        // refreshButton
        controllerBarRefresh?.setOnClickListener {
            Log.v(TAG, "User Click : refreshButton")
            webView?.reload()
            // Refresh and stop swap visibility, so only one of the two is shown while a load runs
            // or after it is stopped.
            it.visibility = View.GONE
            controllerBarStop?.visibility = View.VISIBLE
        }

        // stopButton
        controllerBarStop?.setOnClickListener {
            Log.v(TAG, "User Click : stopButton")
            webView?.stopLoading()
            it.visibility = View.GONE
            controllerBarRefresh?.visibility = View.VISIBLE
        }

        // browserButton
        controllerBarBrowser?.setOnClickListener {
            Log.v(TAG, "User Click : browserButton")
            // The current URL can be null here and is passed to startDeepLink as is.
            WebViewDeepLinkUtil.startDeepLink(activity, webView?.url)
        }

        // shareButton
        controllerBarShare?.setOnClickListener {
            Log.d(TAG, "User Click : shareButton")
            val currentUrl = webView?.url
            // With no page loaded, or an empty URL, nothing is shared and only a warning is
            // logged.
            if (currentUrl.isNullOrEmpty()) {
                Log.w(TAG, "share: currentUrl is null")
                return@setOnClickListener
            }
            WebViewUtil.share(activity, currentUrl)
        }

        if (config.useControllerBar) {
            controllerBar?.visibility = View.VISIBLE
            // The bar's state is set only when it is shown; a hidden bar keeps its default state.
            syncControllerBarBackForward()
            // Browser and share follow their flags by being disabled, not hidden, so the bar's
            // layout stays the same.
            controllerBarBrowser?.isEnabled = config.controllerBarConfig.useBrowser
            controllerBarShare?.isEnabled = config.controllerBarConfig.useShare
            // Called with false to set the starting refresh/stop state before any user tap.
            toggleRefreshStop(false)
        } else {
            controllerBar?.visibility = View.GONE
        }
    }

    override val progressBar: ProgressBar? get() = findViewById(R.id.nm_webview_progressbar)

    override fun initProgressBar(progressBar: ProgressBar?) {
        progressBar?.visibility = View.GONE
    }

    override val notShowToday: ViewGroup? get() = findViewById(R.id.nm_webview_not_show_today)

    override val notShowTodayCheckBox: CheckBox? get() = findViewById(R.id.nm_webview_not_show_today_checkbox)

    override val notShowTodayText: TextView? get() = findViewById(R.id.nm_webview_not_show_today_text)

    override fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?) {
        notShowTodayLayout?.visibility = if (config.useNotShowToday) View.VISIBLE else View.GONE
        notShowTodayCheckBox?.setOnClickListener {
            // Only the checkbox calls the controller; the text below forwards its tap through
            // performClick, so both paths run this same listener.
            controller.doNotShowToday()
        }
        notShowTodayText?.apply {
            setOnClickListener {
                notShowTodayCheckBox?.performClick()
            }
            val checkboxText = localeContext.getString(R.string.nm_webview_not_show_today)
            // An empty localized string leaves the text from the layout in place.
            if (!checkboxText.isNullOrEmpty()) {
                text = checkboxText
            }
        }
    }

    override val errorLayout: ViewGroup? get() = findViewById(R.id.nm_webview_error_layout)

    /**
     * Found by position, not by id: child 0 must be an ImageView and child 1 a TextView. A missing
     * child or a different type gives null.
     */
    override val errorImage: ImageView? get() = errorLayout?.getChildAt(0) as? ImageView

    override val errorText: TextView? get() = errorLayout?.getChildAt(1) as? TextView

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        val title = localeContext.getString(R.string.nm_uiview_network_error)
        if (!title.isNullOrEmpty()) {
            errorText?.apply { text = title }
        }

        // The whole error layout acts as a retry button and reloads the current page.
        errorLayout?.setOnClickListener {
            Log.v(TAG, "errorView click")
            webView?.reload()
        }
    }

    override val webView: WebView? get() = findViewById(R.id.nm_webview_webview)

    override fun initCustomViews(customViews: HashMap<String, View?>?) {

    }

    override fun initWebView(webView: WebView?) {

    }

    /**
     * Returns false on every path, including the non-dimmed early return.
     */
    override fun onConfigurationChanged(newConfig: Configuration?): Boolean {
        if (!config.useDim) {
            return false
        }

        // Margins are read from dimension resources so that values for the new configuration, such
        // as a new orientation, take effect.
        val resources = activity.resources
        if (resources == null) {
            Log.w(TAG, "resources is null")
            return false
        }

        closeButton?.apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_top)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_right)

                layoutParams = this
            }
            // After the new margins are applied, MarginHelper is told to save them as the origin
            // margin for this view.
            MarginHelper.with(this).saveOriginMargin()
        }

        // Vertical margins share one dimension and horizontal margins share another, so the dimmed
        // area stays centered.
        dimmedLayout?.apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                bottomMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                leftMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)

                layoutParams = this
            }
            MarginHelper.with(this).saveOriginMargin()
        }

        return false
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        // Keyboard handling applies only to the dimmed layout; the full-screen layout is left
        // unchanged.
        if (!config.useDim) {
            Log.v(TAG, "not use dim")
            return
        }
        // The same steps run for the safe area and the dimmed area; a null frame is skipped.
        listOf(safeArea, dimmedLayout).forEach { frame ->
            if (isKeyboardShowing) {
                frame?.apply {
                    MarginHelper.with(this).apply {
                        // On show, restoreCurrentMargin then saveCurrentMargin run before top and
                        // bottom margins are set to 0. On hide, only restoreCurrentMargin runs.
                        restoreCurrentMargin()
                        saveCurrentMargin()
                    }
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        // Only vertical margins are cleared, so the frame keeps its side insets
                        // and gains height above the keyboard.
                        topMargin = 0
                        bottomMargin = 0
                        layoutParams = this
                    }
                }
            } else {
                frame?.apply {
                    MarginHelper.with(this).restoreCurrentMargin()
                }
            }
        }

        titleBar?.apply {
            // A title bar disabled by config stays hidden after the keyboard closes.
            visibility = if (isKeyboardShowing || !config.useTitleBar) View.GONE else View.VISIBLE
        }

        closeButton?.apply {
            visibility = if (isKeyboardShowing) View.GONE else View.VISIBLE
        }

        controllerBar?.apply {
            // The controller bar follows the same rule: it is hidden while the keyboard shows and
            // stays hidden afterwards if config.useControllerBar is false.
            visibility = if (isKeyboardShowing || !config.useControllerBar) View.GONE else View.VISIBLE
        }

        (dimmedLayout as? BorderLayout)?.apply {
            // Top and bottom borders are hidden while the vertical margins are 0, and shown again
            // when the keyboard hides.
            setBorderVisible(Gravity.TOP, !isKeyboardShowing)
            setBorderVisible(Gravity.BOTTOM, !isKeyboardShowing)
        }
    }

}

/*
 * Builds and lays out the forum variant of a web view screen on top of ViewManager, inflating the
 * nm_forum layout. The floating back button walks back through the WebView history and closes the
 * controller once there is none, and its left margin is chosen from the screen width at setup. On
 * a configuration change, the close button, dimmed layout, floating back button and not-show-today
 * view each get margins reloaded from forum dimension resources, and each is then passed to
 * MarginHelper's saveOriginMargin.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

class ForumViewManager(controller: BaseWebViewController, config: WebViewConfig.Value) : ViewManager(controller, config) {

    companion object {
        private val TAG = ForumViewManager::class.java.name
    }

    override fun inflate(): View {
        return inflate(R.layout.nm_forum)
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener {
            Log.v(TAG, "User Click : floatingBackButton")
            // Back navigation stays inside the page while history exists; with no WebView or no
            // history, the click closes the whole controller instead.
            if (webView != null && webView!!.canGoBack()) {
                webView?.goBack()
            } else {
                controller.close()
            }
        }

        val windowManager = activity.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenWidth = metrics.widthPixels
        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Usable width in dp after removing 40dp of side space in portrait or 80dp otherwise, e.g.
        // 1080px at density 3 in portrait gives (1080 - 120) / 3 = 320dp.
        val dpWidth = (screenWidth - (if (isPortrait) Utils.dpToPixel(40f, activity) else Utils.dpToPixel(80f, activity))) / metrics.density
        Log.d(TAG, "screenWidth: " + screenWidth +  " viewWidth: " + dpWidth )
        floatingBackButton?.run {
            // This cast is unchecked, so the button's layout params must be MarginLayoutParams or
            // this throws.
            val param = layoutParams as ViewGroup.MarginLayoutParams
            // A width above 479dp gets a 65dp left margin, so the 320dp example gets 13dp, while a
            // 2340px landscape screen at density 3 gives (2340 - 240) / 3 = 700dp and gets 65dp.
            param.leftMargin = if (dpWidth > 479) Utils.dpToPixel(65f, activity) else Utils.dpToPixel(13f, activity)
            layoutParams = param
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?): Boolean {
        val resources = activity.resources
        if (null == resources) {
            Log.w(TAG, "resources is null")
            return false
        }

        // Views whose params are not MarginLayoutParams keep their margins; reassigning
        // layoutParams makes the view pick up the edited values.
        closeButton?.run {
            var param = layoutParams as? ViewGroup.MarginLayoutParams
            param?.run {
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_close_button_margin_top)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_close_button_margin_right)
            }
            param?.run { layoutParams = this }
            MarginHelper.with(this).saveOriginMargin()
        }

        dimmedLayout?.run {
            var param = layoutParams as? ViewGroup.MarginLayoutParams
            param?.run {
                topMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_margin_top)
                bottomMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_margin_bottom)
                leftMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_margin_left)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_margin_right)
            }
            param?.run { layoutParams = this }
            MarginHelper.with(this).saveOriginMargin()
        }

        floatingBackButton?.run {
            var param = layoutParams as? ViewGroup.MarginLayoutParams
            param?.run {
                leftMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_floating_back_margin_left)
            }
            param?.run { layoutParams = this }
            MarginHelper.with(this).saveOriginMargin()
        }

        notShowToday?.run {
            var param = layoutParams as? ViewGroup.MarginLayoutParams
            param?.run {
                bottomMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_not_show_today_margin_bottom)
                leftMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_not_show_today_margin_left)
                rightMargin = resources.getDimensionPixelSize(R.dimen.nm_forum_not_show_today_margin_right)
            }
            param?.run { layoutParams = this }
            MarginHelper.with(this).saveOriginMargin()
        }
        // False is returned on every path, including after the margins were reapplied.
        return false
    }

}

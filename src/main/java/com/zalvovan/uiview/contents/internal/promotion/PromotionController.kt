/*
 * Drives a dialog that shows a sequence of promotion web views. Page and chrome callbacks are
 * forwarded to the base controller only for the web view the view manager currently shows, so
 * pages loading in the background do not affect the UI. Each close action logs a reason code, then
 * asks the view manager for the next view, and closes the dialog when none is left. When contents
 * are shown invisibly, the dialog appears at the first finished page or after a two-second
 * timeout, whichever comes first. Deeplinks are queued per web view and run as JavaScript once
 * that view becomes current.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

import org.json.JSONObject

internal class PromotionController(
    activity: Activity, dialog: Dialog, promotionContents: Promotion,
    listener: OnWebViewEventListener, config: WebViewConfig.Value
) : WebViewController(activity, dialog, promotionContents, listener, config) {
    val promotionList: List<PromotionData>?
        get() = promotionContents.promotionList

    val currentPromotion: PromotionData?
        get() {
            // The result is null when the list is null or the index is past its end. For example,
            // with a size of 2 and an index of 2 it returns null.
            val size = if (promotionList == null) 0 else promotionList!!.size
            return if (size <= promotionIndex) null else promotionList!!.get(promotionIndex)
        }

    /**
     * This field is non-null only while a delayed show is pending. The timeout runnable and the
     * page-finished path both clear it.
     */
    private var delayedShowHandler: Handler? = null

    /**
     * 현재 보고 있는 promotionData 의 index
     */
    var promotionIndex: Int = 0

    private val promotionContents: Promotion

    /**
     * webView hashcode -> list of deeplink
     */
    private val savedDeeplink = HashMap<Int, ArrayList<String>>()

    init {
        this.promotionContents = promotionContents
    }

    override fun loadUrlOnCreate() {
        Log.d(TAG, "loadUrlOnCreate")
        showDialogDelayed()
    }

    /**
     * 다음 promotion 이 있으면 다음 popup view 를 보여주고, 없으면 닫는다
     */
    fun closePromotion() {
        val promotionViewManager = viewManager as? PromotionViewManager
        // A view manager that is not a PromotionViewManager counts as having no next view, so the
        // dialog closes.
        val next = promotionViewManager?.nextWebView() ?: false
        // 닫고 다음 promotion 이 없어야지 close
        if (next) {
            // 다음 webview deeplink 실행
            loadSavedDeeplink(viewManager.webView)
            // 새로 보여진 promotion 로그
            PromotionLog.sendShowLog(activity.applicationContext, currentPromotion, promotionIndex)
        } else {
            close()
        }
    }

    fun onClickClose(): Boolean {
        // Reason code 1 is shared with onBackPressedClose, and doNotShowToday uses 2.
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1)
        closePromotion()
        return true
    }

    /**
     * Logs the click only. Unlike onClickClose, it neither advances nor closes, and it returns
     * false.
     */
    fun onClickErrorView(): Boolean {
        PromotionLog.sendClickLog(currentPromotion, promotionIndex, 6)
        return false
    }

    override fun onBackPressedClose() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1)
        closePromotion()
    }

    override fun doNotShowToday() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 2)
        val preference = WebViewPreference.with(activity, contents.global.preferenceConfig)
        // The URL is saved before advancing, so it belongs to the promotion being closed. It may
        // be null when there is no current promotion.
        preference.saveNotShowToday(currentPromotion?.url)
        closePromotion()
    }

    private fun isCurrentWebView(webView: WebView?): Boolean {
        return webView == viewManager.webView
    }

    public override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        if (isCurrentWebView(webView)) {
            super.onPageStarted(webView, url, favicon)
        }
    }

    public override fun onPageFinished(webView: WebView?, url: String?, isError: Boolean) {
        // Shows the dialog right away if it is still waiting for the delayed show
        showDialogWhenPageFinished(webView, url)
        if (isCurrentWebView(webView)) {
            Log.d(TAG, "isWebViewVisible onPageFinished")
            // 스크롤이 가능하면 화살표 표시한다
            (viewManager as? PromotionViewManager)?.syncScrollArrow()
            super.onPageFinished(webView, url, isError)
        }
    }

    public override fun doUpdateVisitedHistory(webView: WebView?, url: String?, isReload: Boolean) {
        if (isCurrentWebView(webView)) {
            super.doUpdateVisitedHistory(webView, url, isReload)
        }
    }

    private fun showDialogDelayed() {
        // When contents are not shown invisibly, nothing is scheduled and the field stays null, so
        // showDialogWhenPageFinished does nothing.
        if (!contents.isShowInvisibly) {
            return  // Do not consider invisibility
        }

        val delayedShowHandler = Handler(Looper.getMainLooper())
        delayedShowHandler.postDelayed(object : Runnable {
            public override fun run() {
                // If the index has already moved past 0, the runnable neither shows the dialog nor
                // clears the field.
                if (promotionIndex == 0) { // If state of page is not initial, dialog is already visible
                    Log.d(TAG, "showDialogDelayed")
                    dialog.show()
                    this@PromotionController.delayedShowHandler = null
                }
            }
        }, SHOW_DIALOG_TIMEOUT)
        // The handler is stored so the page-finished path can cancel the pending timeout.
        this.delayedShowHandler = delayedShowHandler
    }

    private fun showDialogWhenPageFinished(webView: WebView?, url: String?) {
        if (null != delayedShowHandler && isCurrentWebView(webView)) {
            Log.d(TAG, "showDialogWhenPageFinished")
            // Cancelling the pending runnable keeps dialog.show from running a second time at the
            // timeout.
            delayedShowHandler?.removeCallbacksAndMessages(null)
            delayedShowHandler = null
            dialog.show()
        }
    }

    public override fun onReceivedTitle(webView: WebView?, title: String?) {
        if (isCurrentWebView(webView)) {
            super.onReceivedTitle(webView, title)
        }
    }

    public override fun onProgressChanged(webView: WebView?, newProgress: Int) {
        if (isCurrentWebView(webView)) {
            super.onProgressChanged(webView, newProgress)
        }
    }

    /**
     * 딥링크를 web view 별로 적재하고 다음 web view 가 표시될 때에 딥링크를 실행시킨다
     */
    fun enqueueDeeplink(webView: WebView?, deeplink: String) {
        val webViewId = webView?.hashCode() ?: 0
        Log.d(TAG, "[" + webViewId + "] Deeplink enqueue : " + url)
        // Deeplinks for the same web view are appended in arrival order, and duplicates are kept.
        var list = savedDeeplink[webViewId]
        if (list == null) {
            list = ArrayList()
            savedDeeplink[webViewId] = list
        }
        list.add(deeplink)
    }

    /**
     * enqueueDeeplink 에 의해 적재된 deeplink 를 실행한다
     */
    private fun loadSavedDeeplink(webView: WebView?) {
        val webViewId = webView?.hashCode() ?: 0

        val sb = StringBuilder()
        val deeplinkList = savedDeeplink[webViewId]
        deeplinkList?.forEach {
            // JSONObject.quote turns each link into a quoted, escaped string literal. For example,
            // a and b become location.href="a";location.href="b"; so the last assignment takes
            // effect.
            sb.append("location.href=${JSONObject.quote(it)};")
        }
        // The entry is removed before evaluation, so each queued list is run at most once.
        savedDeeplink.remove(webViewId)

        if (sb.isNotEmpty()) {
            Log.d(TAG, "Saved deeplink call : $sb")
            webView?.evaluateJavascript(sb.toString(), null)
        }
    }

    companion object {
        private val TAG: String = PromotionController::class.java.getName()

        /**
         * The delay is in milliseconds, as passed to postDelayed.
         */
        private const val SHOW_DIALOG_TIMEOUT: Long = 2000
    }
}

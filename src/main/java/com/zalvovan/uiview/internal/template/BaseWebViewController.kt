/*
 * Contract that BaseViewManager and the JavaScript bridge are given: page start, finish, title and
 * progress events, full-screen views, closing with a result, the do-not-show-today action, and the
 * hosting activity plus user data and names.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.uiview.WebViewResult

import java.util.HashMap

/**
 * WebViewActivity의 작업을 수행하기 위한 BaseWebViewController 인터페이스입니다.
 */
interface BaseWebViewController {
    val activity: Activity

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(view: WebView?, url: String?, isError: Boolean)
    fun onReceivedTitle(view: WebView?, title: String?)
    fun onProgressChanged(view: WebView?, newProgress: Int)
    fun addFullScreenView(fullScreenView: View?, callback: WebChromeClient.CustomViewCallback?)
    /**
     * Called without an argument, this closes with RESULT_OK.
     */
    fun close(onClosedResult: WebViewResult? = WebViewResult.RESULT_OK)
    fun doNotShowToday()
    val userData: HashMap<String, String>
    val callbackKitName: String
    val contentName: String
    val trackingId: String
}

/*
 * Registers the general-purpose web view contents under code 0 with its own preference store. A
 * deep link opens a CommonWebView when it carries a non-empty url query parameter; otherwise it
 * logs result 2, shows an error dialog and returns null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil

internal object CommonWebViewGlobal : Contents.Global() {

    private val TAG = CommonWebViewGlobal::class.java.name

    override val contentsCode: Int
        get() = 0
    override val contentsName: String
        get() = "commonwebview"
    override val preferenceConfig: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.CommonWebView")

    // region DeepLink

    override val disableSetConfig: Boolean
        get() = true

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        // An empty url parameter is treated the same as a missing one.
        showPathUri.getQueryParameter("url")?.takeIf { it.isNotEmpty() }?.let {
            return CommonWebView(it)
        }
        val result: WebViewResult = resultFactory.create(
            2,
            null,
            true
        )
        Log.w(TAG, result.message)
        WebViewUtil.showErrorDialog(activity, result.resultCode)
        return null
    }

    // endregion
}

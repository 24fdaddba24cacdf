/*
 * Opens the caller's URL unchanged, without a sign-in check. Its default look takes the stroke
 * colour and the floating back button from GMC2 when present.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.uiview.WebViewConfig

/**
 * Any page by its URL; a null or empty URL fails with code 2.
 */
class CommonWebView(private val pageUrl: String?) : Contents() {

    override val global: Global
        get() = CommonWebViewGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .byGMC2StrokeColor()
        .byGMC2Boolean("commonWebViewFloatingBackButton") { config, value -> config.useFloatingBackButton(value) }

    override fun onLoadUrl(context: Context): URLResult {
        if (pageUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }
        return URLResult(pageUrl, null)
    }
}

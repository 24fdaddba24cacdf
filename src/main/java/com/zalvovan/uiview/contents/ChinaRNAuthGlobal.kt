/*
 * Fixed identity of the ChinaRNAuth contents: result code 7, its name, and its preference store.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object ChinaRNAuthGlobal : Contents.Global() {

    override val contentsCode: Int = 7

    override val contentsName: String = "chinarnauth"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.ChinaRNAuth")
}

/*
 * Gives the self-certification content its fixed identity: the numeric code 6, its name, and the
 * preference store key used by WebViewPreference.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

object SelfCertificationGlobal : Contents.Global() {
    private val TAG = javaClass.name

    override val contentsCode: Int = 6

    override val contentsName: String = "selfcertification"

    override val preferenceConfig: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.SelfCertification")
}

package com.zalvovan.signinwithapple

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * Shared settings for the SignInWithApple contents; preferences live in the same file
 * SiwaDataManager uses.
 */
object SiwaContentsGlobal : Contents.Global() {
    /**
     * Built once from the shared file name so both classes read and write one store.
     */
    private val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config(SiwaDataManager.PREF_FILE_NAME)

    override fun getContentsName(): String {
        return "SignInWithApple"
    }

    override fun getContentsCode(): Int {
        return 90
    }

    override fun getPreferenceConfig(): WebViewPreference.Config {
        return preferenceConfig
    }
}

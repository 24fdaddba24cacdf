/*
 * Registers the sign-in contents under name "SignInWithApple" and code 90, and keeps its web view
 * preferences in SiwaDataManager's preference file.
 */
package com.zalvovan.signinwithapple

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

object SiwaContentsGlobal : Contents.Global() {
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config(SiwaDataManager.PREF_FILE_NAME)

    override val contentsName: String
        get() = "SignInWithApple"

    override val contentsCode: Int
        get() = 90
}

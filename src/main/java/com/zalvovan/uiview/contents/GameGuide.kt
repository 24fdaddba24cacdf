/*
 * Opens the game guide page for the current game, optionally jumping to one menu entry. onLoadUrl
 * takes the guide base URL from the session, appends the game code and an optional menu fragment,
 * and applies the do-not-show-today check unless opened from a deep link. The default config turns
 * off the title bar and takes stroke colour and floating back button from the byGMC2 settings.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig

class GameGuide(private var menuId: String? = null) : Contents() {

    companion object {
        internal val TAG = GameGuide::class.java.name
    }

    override var adjustResize = false

    override val global: Global
        get() = GameGuideGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("gameGuideFloatingBackButton") { config, value -> config.useFloatingBackButton(value) }

    override fun onLoadUrl(context: Context): URLResult {
        val session = SessionImpl.getInstance()

        // A non-null sign-in result is returned before the session URL is read.
        checkSignIn()?.also { return it }

        val gameGuideUrl = session.getUrl("gameGuideUrl")
        return if (!gameGuideUrl.isNullOrEmpty()) {
            val url = StringBuilder()
            url.append(gameGuideUrl)
            // Ensures exactly one slash between base and game code, e.g. "B/" and "B" both give
            // "B/G".
            if (gameGuideUrl.endsWith("/")) {
                url.append(ConfigurationImpl.getInstance().gameCode)
            } else {
                url.append("/")
                url.append(ConfigurationImpl.getInstance().gameCode)
            }
            // A menu id is added as a fragment, e.g. menu "m1" gives "B/G#cont/m1".
            if (!menuId.isNullOrEmpty()) {
                url.append("#cont/").append(menuId)
            }
            val returnUrl = url.toString()

            Log.d(TAG, "GameGuideUrl : $returnUrl")
            if (!fromDeepLink) {
                checkDoNotShowToday(context, returnUrl)?.also { return it }
            }
            URLResult(returnUrl, null)
        } else {
            // A missing or empty gameGuideUrl returns an error result, so no page opens.
            toUrlResult(resultFactory.create(2, null, false, null, null, null, null))
        }
    }
}

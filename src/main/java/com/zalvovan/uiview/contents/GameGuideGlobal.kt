/*
 * Turns a show deep link into game guide content: the location read from the URI picks the case,
 * and only LOCATION_GAME_GUIDE yields content, carrying the link's menuid query value.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri

import com.zalvovan.uiview.internal.util.WebViewPreference

object GameGuideGlobal : Contents.Global() {
    private val TAG = GameGuideGlobal::class.java.name

    const val LOCATION_GAME_GUIDE = 19001

    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.GameGuide")

    override val contentsCode = 3

    override val contentsName = "gameguide"

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        return when (location) {
            LOCATION_GAME_GUIDE -> {
                // When the link has no menuid parameter this is null and GameGuide is built with
                // null.
                val menuId = showPathUri.getQueryParameter("menuid")
                GameGuide(menuId)
            }
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }
}

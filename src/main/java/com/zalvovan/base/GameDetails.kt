package com.zalvovan.base

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.util.Utils

/**
 * Values that describe the game app itself: "gameCode" (the configured game code), "packageName",
 * "gameVersion" (the app's versionName), and otherwise the AndroidManifest <meta-data> of that name.
 */
object GameDetails {

    /**
     * Null when the key names nothing.
     */
    @JvmStatic
    fun get(context: Context, key: String): String? {
        return when (key) {
            "gameCode" -> Configuration.getGameCode()
            "packageName" -> context.packageName
            "gameVersion" -> Utils.getAppVersion(context)
            else -> Utils.getMetaDataString(context, key)
        }
    }
}

package com.zalvovan.auth

import android.content.Context

/**
 * Reads the values the SDK stores in the "ZalvovanS.Auth" preferences (CountryCode, City, ClientIP,
 * ...), each under "ZalvovanS.<name>". The web view's getSDKValue reaches get through reflection.
 */
object AuthDataManager {
    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val KEY_PREFIX = "ZalvovanS."

    /**
     * The stored text for key, e.g. get(context, "CountryCode"); null when nothing (or no text) is
     * stored under it.
     */
    @Suppress("unused")
    private fun get(context: Context, key: String): String? {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
            .all[KEY_PREFIX + key] as? String
    }
}

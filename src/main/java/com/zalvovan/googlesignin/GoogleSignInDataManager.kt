/*
 * Stores the kit's version string and the player id in a private SharedPreferences file. Writes
 * use apply, so they are committed in the background. Reads never return null: a missing version
 * yields "1.0.0" and a missing player id yields an empty string.
 */
package com.zalvovan.googlesignin

import android.content.Context
import android.content.SharedPreferences

internal class GoogleSignInDataManager {
    private val SETTING_FILENAME = "ZalvovanS.GoogleSignIn"
    private val KEY_VERSION = "ZalvovanS.GoogleSignInVersion"
    private val KEY_GOOGLE_PLAYER_ID = "GoogleSignIn.PLAYER_ID"

    private fun getSharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)

    fun setVersion(context: Context, version: String) =
            getSharedPreferences(context).edit().putString(KEY_VERSION, version).apply()

    fun getVersion(context: Context): String =
            getSharedPreferences(context).getString(KEY_VERSION, "1.0.0") ?: "1.0.0"

    fun setPlayerId(context: Context, playerId: String) =
            getSharedPreferences(context).edit().putString(KEY_GOOGLE_PLAYER_ID, playerId).apply()

    fun getPlayerId(context: Context): String =
            getSharedPreferences(context).getString(KEY_GOOGLE_PLAYER_ID, "") ?: ""
}

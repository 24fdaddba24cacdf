package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One contents' stored choices: "do not show today" marks (key -> the day it was chosen) and the
 * per-player skip counts, each in its own preferences file.
 */
class WebViewPreference private constructor(context: Context, config: Config) {

    /**
     * name: the preferences file of the do-not-show-today marks; skipCountName: that of the skip
     * counts.
     */
    class Config(val name: String, val skipCountName: String = "$name.SkipCount")

    companion object {
        private const val KIT_FILE = "ZalvovanS.WebView"
        private const val KEY_KIT_VERSION = "kitVersion"

        fun with(context: Context, config: Config): WebViewPreference = WebViewPreference(context, config)

        fun getKitVersion(context: Context): String? =
            context.getSharedPreferences(KIT_FILE, Context.MODE_PRIVATE).getString(KEY_KIT_VERSION, null)

        fun saveKitVersion(context: Context, version: String) {
            context.getSharedPreferences(KIT_FILE, Context.MODE_PRIVATE).edit().putString(KEY_KIT_VERSION, version).apply()
        }

        private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    }

    private val notShowToday: SharedPreferences = context.getSharedPreferences(config.name, Context.MODE_PRIVATE)
    private val skipCounts: SharedPreferences = context.getSharedPreferences(config.skipCountName, Context.MODE_PRIVATE)

    /** True when key was marked today (a mark of an earlier day has expired). */
    fun isNotShowToday(key: String): Boolean = notShowToday.getString(key, null) == today()

    fun saveNotShowToday(key: String?) {
        key ?: return
        notShowToday.edit().putString(key, today()).apply()
    }

    /** 0 for a player never counted. */
    fun getSkipCount(playerId: String?): Int = skipCounts.getInt(playerId ?: "", 0)

    fun setSkipCount(playerId: String?, count: Int) {
        skipCounts.edit().putInt(playerId ?: "", count).apply()
    }
}

package com.zalvovan.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-channel sign-in data ("GoogleSignIn", "SignInWithApple", ...): the connected channel user ID
 * and the channel token. Without a context nothing is read (null) or written. Writing null or ""
 * removes the value, so an empty ID never counts as connected.
 */
object ChannelDataManager {
    private const val SETTING_FILENAME = "ZalvovanS.Channel"
    private const val KEY_PREFIX_CONNECTED_CHANNEL_ID = "ZalvovanS.ConnectedChannelID."
    private const val KEY_PREFIX_CHANNEL_TOKEN = "ZalvovanS.ChannelToken."

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    private fun getString(context: Context?, key: String): String? {
        if (context == null) {
            return null
        }
        return getSharedPreferences(context).getString(key, null)
    }

    private fun putString(context: Context?, key: String, value: String?) {
        if (context == null) {
            return
        }
        val editor = getSharedPreferences(context).edit()
        if (value.isNullOrEmpty()) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        editor.apply()
    }

    @JvmStatic
    fun getConnectedChannelID(context: Context?, channel: String): String? {
        return getString(context, KEY_PREFIX_CONNECTED_CHANNEL_ID + channel)
    }

    @JvmStatic
    fun setConnectedChannelID(context: Context?, channel: String, id: String?) {
        putString(context, KEY_PREFIX_CONNECTED_CHANNEL_ID + channel, id)
    }

    @JvmStatic
    fun getChannelToken(context: Context?, channel: String): String? {
        return getString(context, KEY_PREFIX_CHANNEL_TOKEN + channel)
    }

    @JvmStatic
    fun setChannelToken(context: Context?, channel: String, token: String?) {
        putString(context, KEY_PREFIX_CHANNEL_TOKEN + channel, token)
    }
}

/*
 * Stores the sign-in kit's version and auth code in a private SharedPreferences file, while the
 * channel ID and channel token go through ChannelDataManager under "SignInWithApple". with()
 * caches one instance after its first call with a non-null context. The preferences handle lives
 * in the companion, so it is opened once and shared by every instance. Setting either stored
 * string property to empty removes its key rather than storing an empty value.
 */
package com.zalvovan.signinwithapple

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.storage.ChannelDataManager

class SiwaDataManager private constructor(private val context: Context?) {
    companion object {
        const val PREF_FILE_NAME = "ZalvovanS.SignInWithApple"
        private const val KEY_VERSION = "ZalvovanS.SignInWithAppleVersion"
        private const val KEY_AUTH_CODE = "ZalvovanS.SignInWithAppleAuthCode"

        private var instance: SiwaDataManager? = null
        private var preferences: SharedPreferences? = null

        /**
         * Until a non-null context has been given, with(null) returns a new, uncached instance;
         * with no preferences open, its reads give defaults and its writes do nothing. After that,
         * the cached instance is returned for any context.
         */
        fun with(context: Context?): SiwaDataManager {
            if (instance == null) {
                if (context == null) {
                    return SiwaDataManager(context)
                } else {
                    instance = SiwaDataManager(context)
                }
            }
            return instance!!
        }
    }

    init {
        if (preferences == null && context != null) {
            preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        }
    }

    var sdkVersion: String
        get() = get(KEY_VERSION, "1.0.0")
        set(newValue) {
            if (newValue.isNullOrEmpty()) {
                remove(KEY_VERSION)
            } else {
                put(KEY_VERSION, newValue)
            }
        }

    var connectedChannelID: String
        get() = ChannelDataManager.getConnectedChannelID(context, "SignInWithApple") ?: ""
        set(newValue) = ChannelDataManager.setConnectedChannelID(context, "SignInWithApple", newValue)

    var channelToken: String
        get() = ChannelDataManager.getChannelToken(context, "SignInWithApple") ?: ""
        set(newValue) = ChannelDataManager.setChannelToken(context, "SignInWithApple", newValue)

    var authCode: String
        get() = get(KEY_AUTH_CODE, "")
        set(newValue) {
            if (newValue.isNullOrEmpty()) {
                remove(KEY_AUTH_CODE)
            } else {
                put(KEY_AUTH_CODE, newValue)
            }
        }

    operator fun get(key: String, defValue: String): String {
        // Reads through the all map and calls toString, so a stored value that is not a string
        // comes back as its text; a missing key, or no open preferences, gives defValue.
        return preferences?.all?.get(key)?.toString() ?: defValue
    }

    fun put(key: String, value: String) {
        // apply makes the value visible to get at once and writes it to disk in the background.
        preferences?.edit()?.putString(key, value)?.apply()
    }

    fun remove(key: String) {
        preferences?.edit()?.remove(key)?.apply()
    }
}

package com.zalvovan.uiview.tos

import android.content.Context
import android.content.SharedPreferences

/**
 * COPPA progress per player ID in the ZalvovanS.TermsOfService preferences. Without a context or a
 * player ID nothing is read or written: the status reads as 1 (none) and the age as 0.
 */
object TosDataManager {
    private const val PREFERENCE_NAME = "ZalvovanS.TermsOfService"
    private const val KEY_COPPA_STATUS = "coppaStatus_"
    private const val KEY_COPPA_AGE = "coppaAge_"
    private const val STATUS_NONE = 1

    private fun prefs(context: Context?, playerId: String?): SharedPreferences? {
        if (context == null || playerId.isNullOrEmpty()) return null
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    fun getCoppaStatus(context: Context?, playerId: String?): Int {
        return prefs(context, playerId)?.getInt(KEY_COPPA_STATUS + playerId, STATUS_NONE) ?: STATUS_NONE
    }

    fun setCoppaStatus(context: Context?, playerId: String?, status: Int): Boolean {
        val prefs = prefs(context, playerId) ?: return false
        return prefs.edit().putInt(KEY_COPPA_STATUS + playerId, status).commit()
    }

    fun getCoppaAge(context: Context?, playerId: String?): Int {
        return prefs(context, playerId)?.getInt(KEY_COPPA_AGE + playerId, 0) ?: 0
    }

    fun setCoppaAge(context: Context?, playerId: String?, age: Int): Boolean {
        val prefs = prefs(context, playerId) ?: return false
        return prefs.edit().putInt(KEY_COPPA_AGE + playerId, age).commit()
    }
}

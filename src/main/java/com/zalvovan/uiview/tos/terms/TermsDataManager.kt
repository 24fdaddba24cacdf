/*
 * Keeps every value as a JSON string in one preferences file opened on the application context, so
 * a manager made from an activity does not hold on to it. Agreement and legacy keys get the
 * session's current player ID appended on each call, so a change of player switches which entries
 * are read and written. The terms list is shared by all players. Reads do not throw on malformed
 * JSON: agreements fall back to an empty object, and the list keeps what was parsed before the
 * error.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.core.SessionImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Terms storage in the ZalvovanS.Terms preferences: the game's terms list, and per player ID the
 * local agreement (what the player chose here), the server agreement (what the server is known to
 * hold) and the legacy single "agreed" flag of the old terms view.
 */
class TermsDataManager private constructor(context: Context) {

    companion object {
        private const val PREFERENCE_NAME = "ZalvovanS.Terms"
        private const val KEY_TERMS_LIST = "termsDataList"
        private const val KEY_LOCAL_AGREEMENT = "localAgreement_"
        private const val KEY_SERVER_AGREEMENT = "serverAgreement_"
        private const val KEY_LEGACY_AGREED = "agreed_"

        fun with(context: Context): TermsDataManager = TermsDataManager(context)
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * A missing player ID becomes an empty suffix, so its entries sit under the bare key prefix.
     */
    private val playerID: String
        get() = SessionImpl.getInstance().playerID ?: ""

    fun getLocalAgreement(): JSONObject = readObject(KEY_LOCAL_AGREEMENT + playerID)

    fun getServerAgreement(): JSONObject = readObject(KEY_SERVER_AGREEMENT + playerID)

    /**
     * Entries of agreementMap replace the stored ones; other stored entries stay.
     */
    fun updateLocalAgreement(agreementMap: Map<String, Boolean>) {
        update(KEY_LOCAL_AGREEMENT + playerID, agreementMap)
    }

    fun updateServerAgreement(agreementMap: Map<String, Boolean>) {
        update(KEY_SERVER_AGREEMENT + playerID, agreementMap)
    }

    fun hasTermsDataList(): Boolean = prefs.contains(KEY_TERMS_LIST)

    fun getTermsDataList(): List<TermsData> {
        val list = ArrayList<TermsData>()
        try {
            val array = JSONArray(prefs.getString(KEY_TERMS_LIST, "[]"))
            for (i in 0 until array.length()) {
                list.add(TermsData.fromJson(array.getJSONObject(i)))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return list
    }

    fun saveTermsDataList(list: List<TermsData>) {
        val array = JSONArray()
        list.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_TERMS_LIST, array.toString()).apply()
    }

    fun hasLegacyAgreed(): Boolean = prefs.getBoolean(KEY_LEGACY_AGREED + playerID, false)

    fun removeLegacyAgreed() {
        prefs.edit().remove(KEY_LEGACY_AGREED + playerID).apply()
    }

    private fun update(key: String, agreementMap: Map<String, Boolean>) {
        val json = readObject(key)
        // Merge example: stored {"a":true,"b":false} updated with {"b":true,"c":false} becomes
        // {"a":true,"b":true,"c":false}.
        agreementMap.forEach { (code, agreed) -> json.put(code, agreed) }
        // apply writes to disk in the background, but a read made right after already sees the new
        // value.
        prefs.edit().putString(key, json.toString()).apply()
    }

    private fun readObject(key: String): JSONObject {
        return try {
            JSONObject(prefs.getString(key, "{}") ?: "{}")
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}

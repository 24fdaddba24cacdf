/*
 * Holds platform settings for the SDK: the gateway base URL, a set of server-provided constants
 * kept in memory and in private shared preferences, and the locally stored country code, city and
 * client IP. initialize picks the gateway URL from the configuration, then either fetches
 * constants at once when none are cached, or serves the cached set first and refreshes it in the
 * background. Fetches go through GMC2Network with the stored checksum, and the callback saves the
 * new checksum and constants before notifying the caller. Cache keys join a prefix with service
 * code, zone and version, so each combination keeps its own copy.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Log
import com.zalvovan.Result
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object PlatformDetails {
    private const val TAG = "PlatformDetails"
    private const val SETTING_FILENAME = "ZalvovanS.Auth"
    private const val KEY_COUNTRYCODE = "ZalvovanS.CountryCode"
    private const val KEY_CITY = "ZalvovanS.City"
    private const val KEY_CLIENT_IP = "ZalvovanS.ClientIP"
    private const val KEY_PREFIX_CONSTANTS = "ZalvovanS.Constants"
    private const val KEY_PREFIX_CHECKSUM = "ZalvovanS.Checksum"

    /**
     * Starts at the production URL; initialize overwrites it before getConstants reads it for the
     * request.
     */
    var gateWayUrl : String = REAL_GATE_WAY_URL
        private set

    /**
     * Indexed first by lowercased SDK type, then by lowercased zone; setGateWayUrl falls back to
     * the production URL when either lookup misses.
     */
    private val GATE_WAY_URLS = mapOf<String, Map<String, String>>(
        "default" to mapOf(
            "real" to REAL_GATE_WAY_URL,
            "dev" to "https://dev-apis.zalvovan.com",
            "alpha" to ALPHA_GATE_WAY_URL
        ),
        "nchina" to mapOf(
            "real" to "https://apis.galaxymx.com",
            "dev" to "https://dev-apis.galaxymx.com",
            "alpha" to ALPHA_GATE_WAY_URL
        )
    )
    /**
     * Declared after the map that reads these URLs; const vals are inlined, so the map
     * does not see an uninitialized value.
     */
    private const val REAL_GATE_WAY_URL = "https://apis.zalvovan.com"
    private const val ALPHA_GATE_WAY_URL = "https://alpha-apis.zalvovan.com"

    /**
     * Read by get; replaced by set, by initialize on a cache hit, and by a successful fetch that
     * returned data. Null until one of these runs.
     */
    private var gmc2Constants : JSONObject? = null


    //----------------------------------------------------------------------
    // getter
    //----------------------------------------------------------------------

    // return empty string if not found
    operator fun get(key: String): String? {
        // Returns null, not an empty string, while no constants have been loaded or set.
        return gmc2Constants?.optString(key)
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    // set key & value
    @Throws(JSONException::class)
    operator fun set(key: String, value: String) {
        // Created lazily so set works before initialize; values put here are not saved to
        // preferences and vanish when a cache load or fetch replaces the object.
        if (gmc2Constants == null) {
            gmc2Constants = JSONObject()
        }
        gmc2Constants?.put(key, value)
    }

    fun getCountryCode(context: Context): String? {
        return getSharedPreferences(context)
            .getString(KEY_COUNTRYCODE, null)
    }

    internal fun setCountryCode(context: Context, countryCode: String?) {
        // For "A1", a stored non-blank code wins and nothing is written; a null or blank stored
        // value lets "A1" be saved below. Any other value, null included, overwrites.
        if(countryCode == "A1") {
            // 기존 로컬에 국가 코드가 설정 되어있지 않거나, 비어있는 경우만 unknown.A1 설정
            getCountryCode(context)?.let {
                if(it.isNotBlank()) {
                    Log.d(TAG, "countryCode is $countryCode. keep $it")
                    return
                }
            }

            // 로컬에 국가 코드가 저장 되어있지 않음 unknown.A1 으로 저장 진행
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getCountryCode already sees the new value.
        getSharedPreferences(context)
            .edit()
            .putString(KEY_COUNTRYCODE, countryCode)
            .apply()
    }

    fun getCity(context: Context): String? {
        return getSharedPreferences(context)
            .getString(KEY_CITY, null)
    }

    internal fun setCity(context: Context, city: String?) {
        getSharedPreferences(context)
            .edit()
            .putString(KEY_CITY, city)
            .apply()
    }

    fun getClientIP(context: Context): String? {
        return getSharedPreferences(context)
            .getString(KEY_CLIENT_IP, null)
    }

    internal fun setClientIP(context: Context, clientIP: String?) {
        getSharedPreferences(context)
            .edit()
            .putString(KEY_CLIENT_IP, clientIP)
            .apply()
    }

    // should only used by internal unit tests.
    @Suppress("unused")
    internal fun setGateWayUrlForTest(gateWayUrl: String) {
        this.gateWayUrl = gateWayUrl
    }

    private fun setGateWayUrl(sdkType: com.zalvovan.Configuration.SDKType, zone: String) {
        // Example: a type whose string form lowercases to "nchina" with zone "DEV" selects the
        // nchina dev URL; an unknown zone such as "beta" yields the production URL.
        gateWayUrl = GATE_WAY_URLS.get(sdkType.toString().toLowerCase(Locale.ENGLISH))?.get(zone.toLowerCase(Locale.ENGLISH))
            ?: REAL_GATE_WAY_URL
    }

    //----------------------------------------------------------------------
    // initialize
    //----------------------------------------------------------------------
    interface InitializeListener {
        /**
         * Called once per initialize with the first outcome: 0 when a cached set was used,
         * otherwise the fetch result's code.
         */
        fun onGet(result: Int)
        /**
         * Only called on the cache-hit path, after the background fetch finishes, with that
         * fetch's result code.
         */
        fun onRefreshed(result: Int)
    }

    fun initialize(
        context: Context,
        configuration: Configuration,
        listener: InitializeListener
    ) {
        // Must run before getConstants, which sends to gateWayUrl; an explicit URL in the
        // configuration then overrides the zone-based choice.
        setGateWayUrl(configuration.sdkType, configuration.zone)
        configuration.gateWayUrl?.let { gateWayUrl = it }

        loadConstants(context, configuration).let {
            // Missing, unparsable or empty cached constants all lead to a fetch whose outcome is
            // reported through onGet only.
            if (it == null || it.length() <= 0) {
                getConstants(context, configuration, initializeCallback(listener))
                return
            }

            Log.d(TAG, "Already ZalvovanS constants saved. return success")
            gmc2Constants = it
            // The caller can proceed with cached values at once; the fetch below may replace
            // gmc2Constants later and reports through onRefreshed.
            listener.onGet(0)
            getConstants(
                context,
                configuration,
                initializeRefreshCallback(listener)
            )
        }
    }


    //----------------------------------------------------------------------
    // ZalvovanS 2.0 (Get / Save / Load Constants)
    //----------------------------------------------------------------------
    private fun getConstants(
        context: Context,
        configuration: Configuration,
        action: (Result) -> Unit
    ) {
        // Sends the checksum stored for this service code, zone and version, or null if none was
        // saved.
        GMC2Network.getConstants(
            gateWayUrl,
            configuration,
            getChecksum(context, configuration),
            getConstantsCallback(context, configuration, action)
        )
    }

    fun saveConstants(
        context: Context,
        configuration: Configuration,
        constants: JSONObject
    ) {
        // Key example: service code "nchina", zone "real", version "2" gives
        // "ZalvovanS.Constantsnchinareal2"; gameCode is not part of the key.
        getSharedPreferences(context)
            .edit()
            .putString(KEY_PREFIX_CONSTANTS + configuration.serviceCode
                    + configuration.zone + configuration.version, constants.toString())
            .apply()
    }

    private fun loadConstants(
        context: Context,
        configuration: Configuration
    ): JSONObject? {
        getSharedPreferences(context)
            .getString(KEY_PREFIX_CONSTANTS + configuration.serviceCode
                    + configuration.zone + configuration.version, null)?.let {
                // The return inside let exits loadConstants directly; a parse failure falls
                // through to null, which makes initialize fetch again.
                try {
                    return JSONObject(it)
                } catch (e: JSONException){
                    e.printStackTrace()
                }
            }
        return null
    }

    internal fun setChecksum(
        context: Context,
        configuration: Configuration,
        checksum: String?
    ) {
        getSharedPreferences(context)
            .edit()
            .putString(KEY_PREFIX_CHECKSUM + configuration.serviceCode
                    + configuration.zone + configuration.version, checksum)
            .apply()
    }

    private fun getChecksum(
        context: Context,
        configuration: Configuration
    ): String? {
        return getSharedPreferences(context)
            .getString(KEY_PREFIX_CHECKSUM + configuration.serviceCode +
                    configuration.zone + configuration.version, null)
    }


    /**********************************************************************
     *
     * for GMC 2.0 Callback
     *
     **********************************************************************/
    private fun getConstantsCallback(
        context: Context,
        configuration: Configuration,
        action: (Result) -> Unit
    ): (Result, JSONObject?, String?, Any?) -> Unit {
        return lambda@{ result, data, checksum, _ ->
            if (!result.isSuccess) {
                Log.d(TAG, "Failed to get ZalvovanS constants.\n$result")
                action(result)
                return@lambda
            }

            // onSuccess.
            checksum?.let {
                setChecksum(context, configuration, checksum)
            }
            data?.let {
                saveConstants(context, configuration, it)
                gmc2Constants = it

                Log.d(TAG, "Get ZalvovanS constants.\n${it.toString(2)}")
            }
            action(result)
        }
    }

    private fun initializeCallback(listener: InitializeListener) : (Result) -> Unit {
        return lambda@{result ->
            listener.onGet(result.code)
        }
    }

    private fun initializeRefreshCallback(listener: InitializeListener) : (Result) -> Unit {
        return lambda@{result ->
            listener.onRefreshed(result.code)
        }
    }

    /**
     * Selects which constants set and gateway to use; the fourth callback-style parameter does not
     * exist here, only sdkType drives the derived codes.
     */
    data class Configuration(
        val gameCode: String,
        val zone: String,
        val version: String,
        val sdkType: com.zalvovan.Configuration.SDKType,
        val gateWayUrl: String? = null
    ) {
        /**
         * Declared in the body, so they are left out of equals, hashCode and toString, but copy()
         * recomputes them because init runs again.
         */
        val serviceCode: String
        val localeCode: String

        init {
            // Only NChina maps to "nchina" and "zh_cn"; every other SDK type gets the other
            // service code and "ko_kr".
            serviceCode = when (sdkType) {
                com.zalvovan.Configuration.SDKType.NChina -> "nchina"
                else -> "netmarbles"
            }

            localeCode = when (sdkType) {
                com.zalvovan.Configuration.SDKType.NChina -> "zh_cn"
                else -> "ko_kr"
            }
        }
    }
}

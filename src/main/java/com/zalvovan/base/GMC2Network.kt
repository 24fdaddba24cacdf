package com.zalvovan.base

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * The GMC2 constants request.
 */
object GMC2Network {
    private const val TAG = "GMC2Network"
    private const val API = "gmc2/v1/constants"

    /**
     * GET <gateWayUrl>/gmc2/v1/constants?gameCode&zone&version&serviceCode&localeCode[&checksum].
     * The callback runs on the main looper with (result, constants, checksum, whole answer):
     * - success: Result(0, "Success"), the "constants" object (null when the server left it out
     *   because the checksum sent is current) and the answer's checksum (null when absent);
     * - errorCode != 0, in a 2xx or an HTTP error answer: Result(65538, errorCode, ...);
     * - HTTP error without errorCode: Result(65538, HTTP status, ...);
     * - no answer: HttpAsyncTask's transport Result (65537);
     * - unparsable 2xx answer: Result(196613, ...).
     * Constants and checksum are null on every failure.
     */
    fun getConstants(
        gateWayUrl: String,
        configuration: PlatformDetails.Configuration,
        checksum: String?,
        callback: (Result, JSONObject?, String?, Any?) -> Unit
    ) {
        val params = LinkedHashMap<String, String>()
        params["gameCode"] = configuration.gameCode
        params["zone"] = configuration.zone
        params["version"] = configuration.version
        params["serviceCode"] = configuration.serviceCode
        params["localeCode"] = configuration.localeCode
        if (!checksum.isNullOrEmpty()) {
            params["checksum"] = checksum
        }

        HttpAsyncTask("$gateWayUrl/$API", "GET").execute(params, HttpAsyncTask.HttpAsyncTaskListener { result, body ->
            val response = parse(body)

            if (!result.isSuccess) {
                val errorCode = response?.optInt("errorCode") ?: 0
                val failure = when {
                    errorCode != 0 -> serverError(errorCode, response?.optString("errorMessage"))
                    else -> Result(result.code, result.detailCode, "${result.message} ($API)")
                }
                callback(failure, null, null, response)
                return@HttpAsyncTaskListener
            }

            if (response == null) {
                callback(Result(196613, "JSON parse error: $body ($API)"), null, null, null)
                return@HttpAsyncTaskListener
            }

            val errorCode = response.optInt("errorCode")
            if (errorCode != 0) {
                callback(serverError(errorCode, response.optString("errorMessage")), null, null, response)
                return@HttpAsyncTaskListener
            }

            val constants = response.optJSONObject("constants")
            val newChecksum = response.optString("checksum").takeIf { it.isNotEmpty() }
            callback(Result(0, "Success"), constants, newChecksum, response)
        })
    }

    private fun serverError(errorCode: Int, errorMessage: String?): Result {
        return Result(65538, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage ($API)")
    }

    private fun parse(body: String?): JSONObject? {
        if (body.isNullOrEmpty()) {
            return null
        }
        return try {
            JSONObject(body)
        } catch (e: JSONException) {
            Log.w(TAG, "Unparsable response: $body")
            null
        }
    }
}

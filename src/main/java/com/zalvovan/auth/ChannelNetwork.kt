package com.zalvovan.auth

import com.zalvovan.Log
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Auth server calls for channels (Google sign-in, ...).
 */
object ChannelNetwork {
    private const val TAG = "ChannelNetwork"

    /**
     * How the request went, before the server's own errorCode is looked at.
     * code: 0 when an HTTP 2xx answer arrived (the body may still carry errorCode != 0), 65538 for
     * an HTTP status of 400 or more (detailCode and httpStatusCode are that status), 65537 when no
     * answer arrived (httpStatusCode 0).
     */
    class NetworkResult(
        val code: Int,
        val detailCode: Int,
        val message: String,
        val httpStatusCode: Int
    ) {
        override fun toString(): String {
            return "NetworkResult(code=$code, detailCode=$detailCode, message=$message, httpStatusCode=$httpStatusCode)"
        }
    }

    /**
     * POST <gateWayUrl>/mobileauth/v2/players/{playerID}/channels/{channelCode} with the JSON body
     * {gameCode, deviceKey, gameToken, targetPlayerID, nmDeviceKey} plus every channelParams entry
     * at the top level (null values are left out). The callback runs on the main looper with the
     * answer's JSON, or an empty object when there is no parsable body.
     */
    fun setChannel(
        gateWayUrl: String,
        gameCode: String,
        playerID: String,
        deviceKey: String,
        gameToken: String,
        channelCode: Int,
        targetPlayerID: String,
        nmDeviceKey: String,
        channelParams: MutableMap<String, String?>,
        callback: (networkResult: NetworkResult, response: JSONObject) -> Unit
    ) {
        val url = "$gateWayUrl/mobileauth/v2/players/$playerID/channels/$channelCode"

        val body = JSONObject()
        body.put("gameCode", gameCode)
        body.put("deviceKey", deviceKey)
        body.put("gameToken", gameToken)
        body.put("targetPlayerID", targetPlayerID)
        body.put("nmDeviceKey", nmDeviceKey)
        channelParams.forEach { (key, value) ->
            if (value != null) {
                body.put(key, value)
            }
        }

        Log.d(TAG, "setChannel $url")

        val task = HttpAsyncTask(url, "POST")
        task.addHeader("Accept", "application/json")
        task.execute(body, HttpAsyncTask.HttpAsyncTaskListener { result, content ->
            val response = parse(content)
            // HttpAsyncTask already reports 0, 65538 (HTTP status as detail) or 65537 (no answer).
            val networkResult = NetworkResult(result.code,
                    if (result.code == 0) 0 else result.detailCode,
                    result.message,
                    task.httpStatusCode)
            Log.d(TAG, "setChannel $networkResult $response")
            callback(networkResult, response)
        })
    }

    private fun parse(content: String?): JSONObject {
        if (content.isNullOrEmpty()) {
            return JSONObject()
        }
        return try {
            JSONObject(content)
        } catch (e: JSONException) {
            Log.w(TAG, "Unparsable response: $content")
            JSONObject()
        }
    }
}

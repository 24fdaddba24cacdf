package com.zalvovan.uiview.tos

import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONObject

/**
 * The COPPA status API under the coppaUrl constant: GET <coppaUrl>/coppa/status?gameCode&playerId
 * and POST <coppaUrl>/coppa/status {"gameCode","playerId","state"}. Both answer
 * {"resultCode", "resultMessage", "resultData": {"state"}}; the callback gets the body ("" when
 * there is none).
 */
object TosNetwork {
    private const val PATH_STATUS = "/coppa/status"

    fun requestCoppaStatus(url: String?, playerId: String?, gameCode: String, cb: (Result, String) -> Unit) {
        if (url.isNullOrEmpty()) {
            cb(Result(65537, -1, "coppaUrl is empty"), "")
            return
        }
        HttpAsyncTask(url + PATH_STATUS, "GET").execute(
            mapOf("gameCode" to gameCode, "playerId" to (playerId ?: ""))
        ) { result, body -> cb(result, body ?: "") }
    }

    fun registerCoppaStatus(url: String?, playerId: String?, gameCode: String, status: Int, cb: (Result, String) -> Unit) {
        if (url.isNullOrEmpty()) {
            cb(Result(65537, -1, "coppaUrl is empty"), "")
            return
        }
        val body = JSONObject()
            .put("gameCode", gameCode)
            .put("playerId", playerId ?: "")
            .put("state", status)
        HttpAsyncTask(url + PATH_STATUS, "POST").execute(body) { result, text -> cb(result, text ?: "") }
    }
}

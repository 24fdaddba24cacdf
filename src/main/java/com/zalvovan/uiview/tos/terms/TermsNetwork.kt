/*
 * Wraps three HTTP calls to the terms server, reading its base URL from the session on every call.
 * With no URL, each call answers its callback at once with the empty-URL code and makes no
 * request. An empty or malformed body parses to null JSON. The agreement calls turn that into the
 * network error pair; the terms call turns it into the server-failed code with an empty list.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.TermsListener
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The terms API under the termsUrl constant. Every answer is {"resultCode", "resultMessage", ...}:
 *  GET  <termsUrl>/terms?gameCode&countryCode&language  -> "terms": [TermsData json], resultCode -1 = none
 *  GET  <termsUrl>/agreements?gameCode&playerId          -> "agreements": {code: bool}, 30001 = none yet
 *  POST <termsUrl>/agreements {"gameCode","playerId","agreements"}
 * Callbacks run on the main looper.
 */
object TermsNetwork {
    /**
     * Only the numeric parts of these listener pairs are kept here; the network error message is
     * read where a pair is built.
     */
    private val RESULT_NETWORK_ERROR = TermsListener.RESULT_FAILED_NETWORK_ERROR.first
    private val RESULT_SERVER_FAILED = TermsListener.RESULT_FAILED_SERVER_FAILED.first

    /**
     * resultCode is the server's own code or a local fallback; the list holds the parsed terms and
     * can be empty.
     */
    class TermsResult(val resultCode: Int, val json: JSONObject?, private val termsDataList: MutableList<TermsData>) {
        fun getResultData(): MutableList<TermsData> = termsDataList
    }

    private val termsUrl: String?
        get() = SessionImpl.getInstance().getUrl("termsUrl")

    /**
     * An empty termsUrl fails with detailCode RESULT_FAILED_EMPTY_URL.first.
     */
    fun requestTermsList(cb: (Result, TermsResult) -> Unit) {
        val url = termsUrl
        if (url.isNullOrEmpty()) {
            // The Result carries the empty-URL detail code and message, while the TermsResult uses
            // the network error code with no JSON and an empty list.
            cb(Result(65537, TermsListener.RESULT_FAILED_EMPTY_URL.first, TermsListener.RESULT_FAILED_EMPTY_URL.second),
                TermsResult(RESULT_NETWORK_ERROR, null, ArrayList()))
            return
        }
        val params = mapOf(
            "gameCode" to Configuration.getGameCode(),
            "countryCode" to (SessionImpl.getInstance().countryCode ?: ""),
            "language" to Locale.getDefault().toString()
        )
        HttpAsyncTask("$url/terms", "GET").execute(params) { result, body ->
            val json = parse(body)
            val list = ArrayList<TermsData>()
            val terms = json?.optJSONArray("terms")
            if (terms != null) {
                for (i in 0 until terms.length()) {
                    // Entries that are not objects are skipped instead of failing the whole list.
                    terms.optJSONObject(i)?.let { list.add(TermsData.fromJson(it)) }
                }
            }
            // The transport Result is passed on unchanged, so a caller must check both it and
            // resultCode; a missing resultCode counts as server failure.
            cb(result, TermsResult(json?.optInt("resultCode", RESULT_SERVER_FAILED) ?: RESULT_SERVER_FAILED, json, list))
        }
    }

    fun requestAgreementList(cb: (Pair<Int, String>, Map<String, Boolean>?) -> Unit) {
        val url = termsUrl
        if (url.isNullOrEmpty()) {
            cb(TermsListener.RESULT_FAILED_EMPTY_URL, null)
            return
        }
        val params = mapOf(
            "gameCode" to Configuration.getGameCode(),
            "playerId" to (SessionImpl.getInstance().playerID ?: "")
        )
        HttpAsyncTask("$url/agreements", "GET").execute(params) { result, body ->
            val json = parse(body)
            val pair = toPair(result, json)
            // Every nonzero code, 30001 included, ends here with a null map, so the caller can
            // tell no agreements yet from a failure only by the code.
            if (pair.first != 0) {
                cb(pair, null)
                return@execute
            }
            val map = HashMap<String, Boolean>()
            json?.optJSONObject("agreements")?.let { agreements ->
                agreements.keys().forEach { map[it] = agreements.optBoolean(it, false) }
            }
            cb(pair, map)
        }
    }

    fun postAgreementList(map: Map<String, Boolean>, cb: (Pair<Int, String>, Any?) -> Unit) {
        val url = termsUrl
        if (url.isNullOrEmpty()) {
            cb(TermsListener.RESULT_FAILED_EMPTY_URL, null)
            return
        }
        val body = JSONObject()
            .put("gameCode", Configuration.getGameCode())
            .put("playerId", SessionImpl.getInstance().playerID ?: "")
            .put("agreements", JSONObject(map))
        HttpAsyncTask("$url/agreements", "POST").execute(body) { result, text ->
            val json = parse(text)
            // The parsed body, or null, is handed on as the second argument.
            cb(toPair(result, json), json)
        }
    }

    /**
     * A transport failure gives the network error; otherwise the server's resultCode (0 = success).
     */
    private fun toPair(result: Result, json: JSONObject?): Pair<Int, String> {
        // Example: a successful transport whose body is not JSON still gives the network error
        // pair, with the Result's text appended.
        if (!result.isSuccess || json == null) {
            return Pair(RESULT_NETWORK_ERROR, "${TermsListener.RESULT_FAILED_NETWORK_ERROR.second} : $result")
        }
        return Pair(json.optInt("resultCode", RESULT_SERVER_FAILED), json.optString("resultMessage"))
    }

    private fun parse(body: String?): JSONObject? {
        if (body.isNullOrEmpty()) return null
        return try {
            JSONObject(body)
        } catch (e: JSONException) {
            null
        }
    }
}

/*
 * Fetches the forum's official cafe id from the forum server over HttpAsyncTask, using a cookie
 * built from the game code, locale, player id and game token. getCafeId checks the server URL and
 * calls the callback form of send. That listener turns the transport result and the JSON body into
 * a WebViewResult. The lower send attaches the cookie and runs the request. If a credential is
 * missing, the lower send reports it to the same listener with a fixed code and a "{}" body, so it
 * is not thrown. The synchronous getCafeId blocks on the callback form through WebViewUtil.toSync.
 */
package com.zalvovan.uiview.contents.internal.forum

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import java.security.InvalidParameterException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal class ForumNetwork {
    companion object {
        private val TAG = ForumNetwork::class.java.name

        private const val SUCCESS = "SUCCESS"
    }

    /**
     * Every error result built here carries the forum's internal contents code.
     */
    private val resultFactory = WebViewResult.Factory(ForumGlobal.contentsCodeInternal)

    fun getCafeId(onGetCafeId: (webViewResult: WebViewResult) -> Unit) {
        // With no valid server URL configured, the callback gets code 2 at once and no request is
        // made.
        if (ForumConfig.getForumServerUrl().isEmpty()) {
            onGetCafeId(resultFactory.create(2, errorCode = ""))
            return
        }

        send(ForumConfig.getForumServerUrl() + "/cafe/officialCafeId") { webViewResult ->
            onGetCafeId(webViewResult)
        }
    }

    fun getCafeId(): WebViewResult {
        WebViewUtil.toSync<WebViewResult> { cont: Continuation<WebViewResult> ->
            getCafeId { webViewResult -> cont.resume(webViewResult) }
        }.let {
            // A null from toSync becomes a code 13 result, so this overload never returns null.
            return it ?: resultFactory.create(13)
        }
    }

    private fun send(url: String, onReceive: (webViewResult: WebViewResult) -> Unit) {
        send(url, "GET", null, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, data: String?) {
                Log.d(TAG, "result : $data")

                // A failed transport gives code 14 with the transport's own code and message, and
                // the body is not parsed.
                if (!result.isSuccess) {
                    onReceive(
                        resultFactory.create(
                            14,
                            errorCode = result.code,
                            errorMsg = "result not success | ${result.message}"
                        )
                    )
                    return
                }

                val resultJSONObject: JSONObject

                try {
                    // A null body is parsed as an empty string, which fails parsing and ends in
                    // the code 4 branch.
                    resultJSONObject = JSONObject(data ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()

                    onReceive(
                        resultFactory.create(4, errorMsg = data)
                    )
                    return
                }

                // optString yields "" for a missing field, so a body without resultCode takes the
                // failure branch. The case-insensitive compare also accepts "success".
                val resultCode = resultJSONObject.optString("resultCode")

                if (resultCode.equals(SUCCESS, ignoreCase = true)) {
                    // The success result is built directly with code 0 and carries the whole
                    // response object for callers to read fields from.
                    onReceive(WebViewResult(0, "", resultJSONObject))
                } else {
                    val resultMessage = resultJSONObject.optString("resultMessage")

                    // errorCode here is the transport code, since the server's failure details go
                    // only into the message.
                    onReceive(
                        resultFactory.create(
                            14,
                            errorCode = result.code,
                            errorMsg = "resultCode != $SUCCESS | $resultMessage"
                        )
                    )
                }
            }
        })
    }

    private fun send(
        url: String,
        httpMethod: String,
        params: Map<String, String>?,
        httpAsyncTaskListener: HttpAsyncTask.HttpAsyncTaskListener
    ) {
        val httpAsyncTask = HttpAsyncTask(url, httpMethod)

        try {
            // The cookie getter runs inside the try, so a missing credential throws before execute
            // and no request is sent.
            httpAsyncTask.addHeader("Cookie", cookie)

            // The only caller in this class passes null, so the overload without params is the one
            // used here.
            if (params == null || params.isEmpty()) {
                httpAsyncTask.execute(httpAsyncTaskListener)
            } else {
                httpAsyncTask.execute(params, httpAsyncTaskListener)
            }
        } catch (e: InvalidParameterException) {
            e.printStackTrace()
            // InvalidParameterException extends IllegalArgumentException, not
            // IllegalStateException, so the two catches never overlap. Each maps to its own fixed
            // code.
            httpAsyncTaskListener.onReceive(Result(196610, e.message), "{}")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            httpAsyncTaskListener.onReceive(Result(196609, e.message), "{}")
        }
    }

    private val cookie: String
        /**
         * Builds "NMGameCode=…; NMLanguage=…; NMPlayerID=…; NMGameToken=…; callType=0; " in that
         * order. Each field is checked just before it is appended, and the first empty one throws.
         */
        @Throws(InvalidParameterException::class, IllegalStateException::class)
        get() {
            val gameCode = Configuration.getGameCode()
            // Locale.toString gives values such as "ko_KR", and the root locale gives an empty
            // string, which fails the check below.
            val language = Locale.getDefault().toString()
            val playerId = SessionImpl.getInstance().playerID
            val gameToken = SessionImpl.getInstance().gameToken

            val stringBuilder = StringBuilder()

            if (gameCode.isNullOrEmpty()) {
                Log.e(TAG, "Not Authenticated: NMGameCode is null")
                throw InvalidParameterException("NMGameCode is null")
            }

            stringBuilder.append("NMGameCode=").append(gameCode).append("; ")

            if (language.isEmpty()) {
                Log.e(TAG, "Not Authenticated: NMLanguage is null")
                throw InvalidParameterException("NMLanguage is null")
            }

            stringBuilder.append("NMLanguage=").append(Locale.getDefault().toString()).append("; ")

            if (playerId.isNullOrEmpty()) {
                Log.e(TAG, "Not Authenticated: NMPlayerID is null")
                throw InvalidParameterException("NMPlayerID is null")
            }

            stringBuilder.append("NMPlayerID=$playerId; ")

            if (gameToken.isNullOrEmpty()) {
                Log.e(TAG, "Not Authenticated: NMGameToken is null")
                // A missing token throws IllegalStateException, while the other fields throw
                // InvalidParameterException, so send reports the token case with a different code.
                throw IllegalStateException("Not Authenticated: NMGameToken is null")
            }

            stringBuilder.append("NMGameToken=$gameToken; ")
            stringBuilder.append("callType=0; ")

            val cookie = stringBuilder.toString()
            Log.d(TAG, "generate cookie")
            return cookie
        }
}

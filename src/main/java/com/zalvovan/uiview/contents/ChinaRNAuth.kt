/*
 * Handles real-name authentication and the web page it may require. checkAuthentication checks the
 * session token, player ID, game code, a server flag and the country codes. It then POSTs to the
 * judge endpoint and passes a WebViewResult and the resultData object to the listener. A non-empty
 * instructions array means authentication is still needed (code 0), and an empty one means the
 * user is already authenticated (code 1). The caller passes that resultData into the constructor,
 * and onLoadUrl opens the url of its first instruction.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import org.json.JSONException
import org.json.JSONObject

internal class ChinaRNAuth(private val authData: JSONObject?) : Contents() {

    companion object {
        private val TAG: String = ChinaRNAuth::class.java.name

        @JvmStatic
        fun checkAuthentication(onCheckAuthenticationListener: OnCheckAuthenticationListener) {
            val session = SessionImpl.getInstance()
            var result: WebViewResult? = null

            var rnAuthUrl: String? = null
            var userId: String? = null
            var apiKey: String? = null

            // The loop runs only once; it exists so that each failed precondition can break out
            // with its own result, and the final break exits when every check passes.
            while (true) {
                val accessToken = session?.gameToken

                if (accessToken.isNullOrEmpty()) {
                    result = resultFactory.create(1)
                    break
                }

                userId = session?.playerID
                if (userId.isNullOrEmpty()) {
                    result = resultFactory.create(15)
                    break
                }

                apiKey = Configuration.getGameCode()
                if (apiKey.isNullOrEmpty()) {
                    result = resultFactory.create(16)
                    break
                }

                // The feature counts as enabled only when the aos_rnauth entry equals true,
                // ignoring case; a missing entry counts as disabled.
                if (!"true".equals(
                        session?.getUrl("aos_rnauth"),
                        ignoreCase = true
                    )
                ) {
                    result = WebViewResult(
                        3,
                        "RNAuth is disabled",
                        null
                    )
                    break
                }

                // The joined and the current country code must both be CN; if either differs, the
                // check stops with result 2.
                if (!"CN".equals(session?.joinedCountryCode, ignoreCase = true) ||
                    !"CN".equals(session?.countryCode, ignoreCase = true)
                ) {
                    result = WebViewResult(
                        2,
                        "countryCode not CN",
                        null
                    )
                    break
                }

                rnAuthUrl = session?.getUrl("china_rnauth_url")
                if (rnAuthUrl.isNullOrEmpty()) {
                    result = resultFactory.create(2)
                    break
                }

                break
            }

            // A failed precondition is reported at once with null auth data, and no request is
            // sent.
            if (result != null) {
                onCheckAuthenticationListener.onCheckedAuthentication(result, null)
                return
            }

            // The path is appended to rnAuthUrl with no separator handling; for userId 42 it
            // becomes /judge/login/42.
            val endPoint = "/judge/login/$userId"
            val url = "$rnAuthUrl$endPoint"
            val task =
                HttpAsyncTask(url, "POST")
            task.addHeader("Accept", "application/json")
            task.addHeader("DeviceOs", "android")
            task.addHeader("GameCode", apiKey)
            task.addHeader("UserIP", session?.clientIP)

            val body = JSONObject()
            body.put("userType", "user")
            // The callback maps the HTTP outcome to one WebViewResult, and every branch reaches
            // the single listener call at the end.
            task.execute(body, HttpAsyncTask.HttpAsyncTaskListener { result, content ->
                var nmAuth: JSONObject? = null

                val authResult = if (!result.isSuccess) {
                    resultFactory.create(
                        14,
                        null,
                        false,
                        result.code,
                        "result not success | $endPoint | ${result.message}"
                    )
                } else {
                    var body: JSONObject? = null
                    try {
                        // Null content is parsed as an empty string, which throws and leaves body
                        // null, so it falls into the empty-body branch with result 4.
                        body = JSONObject(content ?: "")
                    } catch (e: JSONException) {
                    }

                    if (body == null || body.length() == 0) {
                        resultFactory.create(
                            4,
                            null,
                            false,
                            null,
                            content
                        )
                    } else {
                        // optInt gives 0 when errorCode is absent, so a body without that field is
                        // treated as success.
                        val errorCode = body.optInt("errorCode")
                        if (0 != errorCode) {
                            // Only the code of factory result 4 is used here; the message is the
                            // server errorMessage followed by the raw content, and the server
                            // errorCode is the third argument.
                            val resultCode = resultFactory.create(4).resultCode
                            WebViewResult(
                                resultCode,
                                (body.optString("errorMessage") ?: "") + "\n" + content,
                                errorCode
                            )
                        } else {
                            val resultData = body.optJSONObject("resultData")
                            // nmAuth is assigned before the emptiness check, so the listener
                            // receives resultData even when it is empty; in the earlier error
                            // branches it stays null.
                            nmAuth = resultData
                            if (resultData == null || resultData.length() == 0) {
                                resultFactory.create(
                                    4,
                                    null,
                                    false,
                                    null,
                                    "resultData is empty\n$content"
                                )
                            } else {
                                val length = resultData.optJSONArray("instructions")?.length() ?: 0
                                // For example, two instructions give result 0 carrying the whole
                                // body, while an empty or missing array gives 1, Already
                                // authenticated.
                                if (length > 0) {
                                    WebViewResult(
                                        0,
                                        "",
                                        body
                                    )
                                } else {
                                    WebViewResult(
                                        1,
                                        "Already authenticated",
                                        body
                                    )
                                }
                            }
                        }
                    }
                }
                onCheckAuthenticationListener.onCheckedAuthentication(
                    authResult,
                    nmAuth
                )
            })
        }

        /**
         * The factory is created on first use and shared by the static check and the instance's
         * onLoadUrl.
         */
        private val resultFactory: WebViewResult.Factory by lazy {
            Contents.defaultResultFactoryProvider()
        }
    }

    interface OnCheckAuthenticationListener {
        fun onCheckedAuthentication(
            result: WebViewResult,
            authData: JSONObject?
        )
    }

    override val global: Global
        get() = ChinaRNAuthGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .byGMC2StrokeColor()
        .byGMC2Boolean(
            "commonWebViewFloatingBackButton"
        ) { config, value -> config.useFloatingBackButton(value) }

    override val forcedConfig: WebViewConfig? = WebViewConfig()
        .useTitleBar(true)
        .useDim(false)
        .useFloatingBackButton(false)
        .useControllerBar(false)
        .useProgressBar(true)
        .useNotShowToday(false)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override fun onLoadUrl(context: Context): URLResult {
        // A non-null result from checkSignIn stops loading and is returned unchanged.
        var result = checkSignIn()
        if (result != null) {
            return result
        }

        return if (authData != null) {
            val instructions = authData.optJSONArray("instructions")

            if (instructions != null) {
                // Only the first instruction is used; for instructions [{url: u1}, {url: u2}] this
                // opens u1, and a missing or empty url gives result 2.
                val instruction = instructions.optJSONObject(0)
                if (instruction != null) {
                    val url = instruction.optString("url")
                    if (url.isNullOrEmpty()) {
                        toUrlResult(
                            resultFactory.create(2)
                        )
                    } else {
                        URLResult(
                            url,
                            null
                        )
                    }
                } else {
                    // An empty instructions array ends up here, because optJSONObject(0) returns
                    // null.
                    toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION
                        )
                    )
                }
            } else {
                // instructions is read at the top level of authData, so the constructor expects
                // the resultData object rather than the whole response body.
                toUrlResult(
                    resultFactory.create(
                        WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION
                    )
                )
            }
        } else {
            toUrlResult(
                resultFactory.create(
                    WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA
                )
            )
        }
    }
}

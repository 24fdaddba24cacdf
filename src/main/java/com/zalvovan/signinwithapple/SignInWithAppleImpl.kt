package com.zalvovan.signinwithapple

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.SignInWithApple
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import org.json.JSONException
import org.json.JSONObject

/**
 * Sign in with Apple through its web page: SiwaContents shows the page and closes with the page's
 * result, which becomes a Result. A success keeps the user ID, authorization code and identity
 * token in SiwaDataManager.
 */
class SignInWithAppleImpl private constructor() {
    companion object {
        private const val TAG = "SignInWithAppleImpl"

        /**
         * The version SiwaLog reports; a change is logged once.
         */
        private const val VERSION = "4.6.0.1.1"

        // SiwaContents' codes: the user closed the page, or signInWithAppleViewUrl is missing.
        internal const val CANCELED = -9001002
        internal const val NO_URL = -9001006
        // The page answered something that is not a usable result.
        private const val INVALID_RESPONSE = -9001004
        private const val EMPTY_USER = -9001005

        private val instance = SignInWithAppleImpl()

        @JvmStatic
        fun getInstance(): SignInWithAppleImpl = instance
    }

    /**
     * The user ID of the last successful sign-in; "" before any.
     */
    val userID: String?
        get() = SiwaDataManager.with(ActivityManager.getInstance().applicationContext).connectedChannelID

    fun authenticate(listener: SignInWithApple.AuthenticateListener) {
        sendVersionLog()
        WebView.contents(SiwaContents()).listener(object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Log.d(TAG, "authenticate $state $result")
                // OPENED and REWARDED are steps, not outcomes.
                if (state == WebViewState.CLOSED || state == WebViewState.FAILED) {
                    val apiResult = toResult(result)
                    if (!apiResult.isSuccess && apiResult.detailCode != CANCELED) {
                        SiwaLogger.e(apiResult.message, SiwaLogger.ERROR_AUTHENTICATE,
                                hashMapOf<String, Any?>("resultCode" to apiResult.detailCode))
                    }
                    listener.onAuthenticated(apiResult)
                }
            }
        }).show()
    }

    /**
     * The web view's outcome as a Result: the page's success (its data is the JSON SiwaContents
     * builds from the authenticate link) saves the user; a cancel is 131073, a missing URL 196610 and
     * any other failure 65537, each with the web view's or the page's code as detail code.
     */
    internal fun toResult(result: WebViewResult): Result = when (result.resultCode) {
        0 -> fromPage(result.data?.toString())
        CANCELED -> Result(131073, CANCELED, result.message)
        NO_URL -> Result(196610, NO_URL, result.message)
        else -> Result(65537, result.resultCode, result.message)
    }

    private fun fromPage(data: String?): Result {
        val json = try {
            JSONObject(data ?: "")
        } catch (e: JSONException) {
            return Result(65537, INVALID_RESPONSE, "Invalid response. $data")
        }
        val resultCode = json.optString("resultCode").toIntOrNull()
                ?: return Result(65537, INVALID_RESPONSE, "Invalid response. resultCode : ${json.optString("resultCode")}")
        if (resultCode != 0) {
            return Result(65537, resultCode, json.optString("resultMessage"))
        }
        val user = json.optString("user")
        val token = json.optString("identityToken")
        if (user.isEmpty() || token.isEmpty()) {
            return Result(65537, EMPTY_USER, "user or identityToken is empty.")
        }
        val dataManager = SiwaDataManager.with(ActivityManager.getInstance().applicationContext)
        dataManager.connectedChannelID = user
        dataManager.channelToken = token
        dataManager.authCode = json.optString("authorizationCode")
        return Result(0, "Success")
    }

    /**
     * Sends the version log when this version differs from the stored one, then stores it; without
     * an application context nothing is sent.
     */
    private fun sendVersionLog() {
        val dataManager = SiwaDataManager.with(ActivityManager.getInstance().applicationContext ?: return)
        if (dataManager.sdkVersion != VERSION) {
            dataManager.sdkVersion = VERSION
            SiwaLog.sendNewVersion()
        }
    }
}

/*
 * Holds the notice content's shared state and session hooks: the cached notice count and return
 * code that Notice reads when gating the intro notice, plus a per-player skip count kept in
 * preferences. Session init resets the cache. Sign-in bumps the skip count and refetches the
 * count, update actions 1 and 2 refetch, and actions 3 and 4 raise the skip count.
 * updateNoticeCount posts to the server and stores the parsed values, and a blocking overload is
 * built on its callback form.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil

import org.json.JSONException
import org.json.JSONObject

object NoticeGlobal : Contents.Global() {
    private val TAG = NoticeGlobal::class.java.name

    const val LOCATION_INTRO = 10001
    const val LOCATION_INGAME = 10002

    /**
     * Cleared on session init and by update actions 1 and 2; set only after a successful response,
     * so Notice refetches only while it is false.
     */
    internal var isInitNoticeCount = false

    internal var totalNoticeCount = 0

    /**
     * -99 marks that no parsed response is stored; it is restored on session init.
     */
    internal var returnCode = -99

    override val waitForGMC2Loaded
        get() = true

    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.Notice", "ZalvovanS.NoticeSkipCount")

    override val contentsCode = 1

    override val contentsName = "notice"

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        return when (location) {
            LOCATION_INTRO -> Notice.Intro()
            LOCATION_INGAME -> Notice.InGame()
            else ->  {
                onInvalidLocation(activity, location)
                null
            }
        }
    }

    override fun onInitializedSession() {
        isInitNoticeCount = false
        totalNoticeCount = 0
        returnCode = -99
    }

    override fun onSignedSession() {
        ActivityManager.getInstance().applicationContext.let {
            // Each sign-in adds one to the current player's stored skip count before the count is
            // refetched.
            val skipCount = WebViewPreference.with(it, preferenceConfig).getSkipCount(SessionImpl.getInstance()?.playerID) + 1
            WebViewPreference.with(it, preferenceConfig).setSkipCount(SessionImpl.getInstance()?.playerID, skipCount)
        }

        updateNoticeCount(null)
    }

    override fun onUpdatedSession(actionCode: Int) {
        when (actionCode) {
            1, 2 -> {
                isInitNoticeCount = false
                updateNoticeCount(null)
            }

            3, 4 -> {
                ActivityManager.getInstance().applicationContext.let {
                    // The stored count becomes one above the larger of itself and the GMC2 skip
                    // count: stored 2 with GMC2 5 gives 6, stored 7 with GMC2 5 gives 8, equal
                    // values of 5 give 6.
                    val skipCount = WebViewPreference.with(it, preferenceConfig).getSkipCount(SessionImpl.getInstance().playerID)
                    WebViewPreference.with(it, preferenceConfig).setSkipCount(SessionImpl.getInstance().playerID,
                            if (skipCount > getGmc2SkipCount()) skipCount + 1 else getGmc2SkipCount() + 1)
                }
            }
        }
    }

    // Blocks until the notice count request has answered.
    internal fun updateNoticeCount() = WebViewUtil.toSync<Unit> { cont -> updateNoticeCount { cont.submit(Unit) } }

    internal fun updateNoticeCount(callback: (() -> Unit)?) {
        Log.d(TAG, "Request noticeCount")
        val webViewUrl = SessionImpl.getInstance().getUrl("webviewUrl")
        val gameCode = Configuration.getGameCode()
        val market = Configuration.getMarket()

        // E.g. base W and game code G give W/mobileNotice/G/getNoticeCount, sent with marketType
        // set to the market.
        val url = StringBuffer().append(webViewUrl).append("/mobileNotice/").append(gameCode).append("/getNoticeCount")
            .toString()
        val httpAsyncTask = HttpAsyncTask(url, "POST")

        val map = HashMap<String, String>()
        map["marketType"] = market
        httpAsyncTask.execute(map,
            object: HttpAsyncTask.HttpAsyncTaskListener {
                override fun onReceive(result: Result, body: String?) {
                    // On failure nothing is stored; the callback still runs, so the blocking
                    // overload goes on.
                    if (!result.isSuccess) {
                        callback?.invoke()
                        return
                    }

                    var jsonObject: JSONObject? = null
                    try {
                        // A null body is parsed as an empty string, which throws and leaves
                        // jsonObject null.
                        jsonObject = JSONObject(body?: "")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Keys missing from a parsed body give 0 through optInt; a body that failed to
                    // parse gives 0 for the count and -99 for the code.
                    totalNoticeCount = jsonObject?.optInt("totalCount") ?: 0
                    returnCode = jsonObject?.optInt("rtnCode") ?: -99

                    // Set even when parsing failed, so Notice does not request again until a reset
                    // clears the flag.
                    isInitNoticeCount = true

                    callback?.invoke()
                }
            })
    }
}

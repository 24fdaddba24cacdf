/*
 * Opens a forum web page, either the official cafe or a guild board, and logs what happens while
 * it is open. onLoadUrl checks sign-in and the forum base URL, builds the page URL for the chosen
 * type, applies the do-not-show-today check unless opened from a deep link, and sets a callType
 * cookie. The web view client catches sendlog links raised by the page and forwards them as
 * platform logs. onOpened stores the open time that onClosed later turns into the remainTime of
 * the close log, so onOpened must run first.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumConfig
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.contents.internal.forum.ForumViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so only Official and Guild create instances; type selects the URL
 * branch in onLoadUrl and guildId stays null for Official.
 */
open class Forum private constructor(private val type: Int, private val guildId: String? = null) : Contents() {

    companion object {
        private val TAG = Forum::class.java.name
        private const val LOG_ID: Int = 600
    }

    override val global: Global
        get() = ForumGlobal

    class Official : Forum(ForumGlobal.TYPE_OFFICIAL)
    class Guild(guildId: String?) : Forum(ForumGlobal.TYPE_GUILD, guildId)

    override val defaultConfig: WebViewConfig = WebViewConfig()
    /**
     * Fixed look for the forum: no title or controller bar, a floating back button, a progress
     * bar, dimming and a blue stroke.
     */
    override val forcedConfig : WebViewConfig? =
        WebViewConfig()
            .useTitleBar(false)
            .useControllerBar(false)
            .useDim(true)
            .strokeColor("#006DCD")
            .useFloatingBackButton(true)
            .useNotShowToday(false)
            .useProgressBar(true)
            .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /**
     * Set in onOpened; until then it stays 0.
     */
    private var openedTime : Long = 0
    /**
     * Makes the opened log (detail 6) go out at most once per Forum instance, even if the page
     * reports it again.
     */
    private var isSendOpenedLog = false

    override fun onLoadUrl(context: Context): URLResult {
        // A non-null result from checkSignIn is returned as is, so nothing below runs for a
        // signed-out user.
        checkSignIn()?.also { return it }
        // With an empty forum base URL, no cafe lookup or URL building is done.
        if (ForumConfig.getForumWebViewUrl().isEmpty()) {
            return toUrlResult(
                resultFactory.create(
                    2,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null
                )
            )
        }
        var url: String? = null

        // Every branch that leaves url null sets invalidUrl first, so reading it at the null check
        // never hits an uninitialized lateinit.
        lateinit var invalidUrl : URLResult
        val network = ForumNetwork()
        when (type) {
            ForumGlobal.TYPE_OFFICIAL -> {
                val cafeIdRes = network.getCafeId()
                // A missing data object or a missing cafeId key both give an empty string; e.g.
                // base B with cafeId "123" gives "B/123".
                val cafeId = (cafeIdRes.data as? JSONObject)?.optString("cafeId") ?: ""
                if (cafeId.isNotEmpty()) {
                    url = "${ForumConfig.getForumWebViewUrl()}/$cafeId"
                } else {
                    // The message carries the lookup's own result code and message, e.g. "(5) not
                    // found".
                    invalidUrl = toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST,
                            null,
                            false,
                            null,
                            "(${cafeIdRes.resultCode}) ${cafeIdRes.message}",
                            null,
                            null
                        )
                    )
                }
            }
            ForumGlobal.TYPE_GUILD -> {
                // The guild path joins game code and guild id with an underscore, e.g. game code G
                // and guild 77 give "B/G_77".
                url = "${ForumConfig.getForumWebViewUrl()}/${Configuration.getGameCode()}_$guildId"
            }
            else -> {
                invalidUrl = toUrlResult(
                    resultFactory.create(
                        WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                        null,
                        false,
                        null,
                        type.toString(),
                        null,
                        null
                    )
                )
            }
        }
        if (url == null) {
            return invalidUrl
        }

        // Deep-link opens skip the do-not-show-today check.
        if (!fromDeepLink) {
            checkDoNotShowToday(context, url)?.also { return it }
        }
        // The cookie goes on the base URL, not the built page URL, and carries the same callType 0
        // that sendCloseLog reports.
        CookieUtil.setCookie(ForumConfig.getForumWebViewUrl(), "callType" to "0")
        return URLResult(url, null)
    }

    override fun getViewManager(controller: BaseWebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ForumViewManager(controller, config)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url?:"")
                // Only links whose scheme, host "nmwebview" and path "sendlog" all match are
                // logged; the link still goes on to the default handling in super.
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                    && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                    && WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                    sendLog(uri)
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onOpened(activity: Activity) {
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        sendCloseLog()
        return super.onClosed(activity, eventResult)
    }

    private fun sendCloseLog() {
        val callType = 0
        // Official has no guildId, so it reports 10 and Guild reports 20.
        val forumType = if (guildId == null) 10 else 20
        val datas = HashMap<String, Any?>()
        datas["gameCode"] = ConfigurationImpl.getInstance().gameCode
        datas["forumType"] = forumType
        datas["pid"] = SessionImpl.getInstance().playerID
        datas["callType"] = callType
        // How long the forum was open, in ms.
        datas["remainTime"] = System.currentTimeMillis() - openedTime
        datas["trackingId"] = this.trackingId
        LogImpl.getInstance()
            .sendPlatformLog(LOG_ID, 7, datas)
    }

    /**
     * Reads logId, logDetailId and logDes from the link, defaulting to "0", "0" and "{}". Only id
     * 600 is forwarded; detail 6 gets the trackingId added and is sent once, other details are
     * sent as given. A non-numeric id or malformed JSON is caught and printed, and nothing is
     * sent.
     */
    private fun sendLog(uri: Uri) {
        val rawId: String = uri.getQueryParameter("logId") ?: "0"
        val rawDetailId: String = uri.getQueryParameter("logDetailId") ?: "0"
        val logDes: String = uri.getQueryParameter("logDes") ?: "{}"
        try {
            val id = rawId.toInt()
            val detailId = rawDetailId.toInt()
            val jsonObject = JSONObject(logDes)
            val map: MutableMap<String, Any?> = Utils.toMap(jsonObject)
            if (id == LOG_ID) {
                if (detailId == 6) {
                    if (!isSendOpenedLog) {
                        map["trackingId"] = this.trackingId
                        sendLog(id, detailId, map)
                        isSendOpenedLog = true
                    }
                } else {
                    sendLog(id, detailId, map)
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun sendLog(id: Int, detailId: Int, logDesc: Map<String, Any?>) {
        LogImpl.getInstance()
            .sendPlatformLog(id, detailId, logDesc)
    }
}

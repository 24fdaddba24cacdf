/*
 * Builds the coupon web page. onLoadUrl checks that a coupon URL exists, that the user is signed
 * in and, for opens not from a deep link, the do-not-show-today setting; each check can return an
 * early URLResult. After the checks pass it writes session cookies and returns the events page,
 * and opening the page sends a platform log with the game code.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.util.Utils
import com.zalvovan.uiview.internal.util.CookieUtil
import java.util.Locale

internal class Coupon : Contents() {

    companion object {
        private const val LOG_ID = 102
        private val TAG = Coupon::class.java.name
    }

    override val global: Global
        get() = CouponGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .byGMC2StrokeColor()
        .useFloatingBackButton(true)
        .byGMC2Boolean("couponFloatingBackButton") { config, value -> config.useFloatingBackButton(value) }

    override fun onLoadUrl(context: Context): URLResult {
        val session = SessionImpl.getInstance()
        val couponUrl = session?.getUrl("couponUrl")
        // The coupon URL is checked before sign-in, so a missing URL yields result 2 even for a
        // signed-out user.
        if (couponUrl.isNullOrEmpty()) {
            return toUrlResult(
                resultFactory.create(2)
            )
        }

        checkSignIn()?.also {
            return it
        }

        // Deep-link opens skip the do-not-show-today check, so that setting does not suppress an
        // explicit link.
        if (!fromDeepLink) {
            checkDoNotShowToday(context, couponUrl)?.also {
                return it
            }
        }

        // Cookie
        setCouponCookie(context, couponUrl)

        // The cookies are written before this URL is returned, so they are already in place when
        // the page loads.
        return URLResult("$couponUrl/coupon/events", null)
    }

    // region WebView

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

    // endregion

    // region Cookie

    /**
     * Sets the session and client values read by the coupon page as cookies.
     */
    private fun setCouponCookie(context: Context, couponUrl: String) {
        val session = SessionImpl.getInstance()
        // channelingCode is fixed at 100, reference carries the coupon base URL, and the locale
        // and time zone come from the device.
        val pairs = hashMapOf(
            "marketType" to Configuration.getMarket(),
            "gameCode" to Configuration.getGameCode(),
            "gameToken" to session.gameToken,
            "channelingCode" to "100",
            "userId" to session.playerID,
            "reference" to couponUrl,
            "couponVersion" to Configuration.getSDKVersion(),
            "timeZone" to Utils.getTimeZone(),
            "NS_Lang" to Locale.getDefault().toString(),
            "NS_Region" to session.region,
        )
        CookieUtil.setZalvovanCookies(context, pairs)
    }

    // endregion

    // region Log

    private fun sendOpenedLog() {
        val params: Map<String, String> = hashMapOf("GameCode" to Configuration.getGameCode())
        LogImpl.getInstance().sendPlatformLog(
            LOG_ID,
            6, params
        )
    }

    // endregion
}

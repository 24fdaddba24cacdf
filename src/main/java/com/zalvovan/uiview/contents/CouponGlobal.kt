/*
 * Registers the coupon contents under code 8 with its own preference store. Deep links are mapped
 * by location: 21001 opens a Coupon, and any other location is passed to onInvalidLocation and
 * yields null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object CouponGlobal : Contents.Global() {

    private const val LOCATION_COUPON = 21001

    private val TAG = CouponGlobal::class.java.name

    override val contentsCode: Int
        get() = 8
    override val contentsName: String
        get() = "coupon"
    override val preferenceConfig: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.Coupon")

    // region DeepLink

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        var location = getLocation(showPathUri)
        when (location) {
            LOCATION_COUPON -> {
                return Coupon()
            }
            else -> {
                onInvalidLocation(activity, location)
                return null
            }
        }
    }

    // endregion
}

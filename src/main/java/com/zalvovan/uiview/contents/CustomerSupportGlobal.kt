/*
 * Registers the customer-support content type with its code, name and preference key, and turns a
 * deep-link show path into one of five CustomerSupport screens. getContentsForShowDeepLink reads a
 * location number from the URI and picks the matching screen.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

object CustomerSupportGlobal : Contents.Global() {

    private val TAG = CustomerSupportGlobal::class.java.name

    override var contentsCode = 2
    override var contentsName = "customersupport"

    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.CustomerSupport")

    const val LOCATION_HOME = 12001
    const val LOCATION_FAQ = 12002
    const val LOCATION_INQUIRY = 12003
    const val LOCATION_GUIDE = 12004
    const val LOCATION_INQUIRY_HISTORY = 12005

    /**
     * Location codes mapped to short names; these do not match the constant names, e.g.
     * LOCATION_INQUIRY is "consult" and LOCATION_INQUIRY_HISTORY is "myList".
     */
    internal val LOCATION_NAMES = hashMapOf(
        LOCATION_HOME to "home",
        LOCATION_FAQ to "faq",
        LOCATION_INQUIRY to "consult",
        LOCATION_GUIDE to "guide",
        LOCATION_INQUIRY_HISTORY to "myList"
    )

    override fun getContentsForShowDeepLink(
        activity: Activity,
        showPathUri: Uri
    ): Contents? {
        val location = getLocation(showPathUri)
        return when (location) {
            LOCATION_HOME -> CustomerSupport.Home()
            LOCATION_FAQ -> CustomerSupport.Faq()
            LOCATION_INQUIRY -> CustomerSupport.Inquiry()
            LOCATION_GUIDE -> CustomerSupport.Guide()
            LOCATION_INQUIRY_HISTORY -> CustomerSupport.InquiryHistory()
            else -> {
                // Any number outside 12001–12005 goes to onInvalidLocation, and returning null
                // means no screen is opened.
                onInvalidLocation(activity, location)
                return null
            }
        }
    }
}

/*
 * After a sign-in check, builds the customer-support URL for the chosen location. The URL is the
 * GMC2 base URL, the game code and the location's page name. A missing or empty base URL fails
 * with code 2.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig

/**
 * The customer support pages: GMC2 "customerSupportUrl" + "/<gameCode>/<page>", the page being the
 * location's path name (home, faq, consult, guide, myList).
 */
open class CustomerSupport private constructor(location: Int) : LocationContents(location) {

    class Home : CustomerSupport(CustomerSupportGlobal.LOCATION_HOME)
    class Faq : CustomerSupport(CustomerSupportGlobal.LOCATION_FAQ)
    class Inquiry : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY)
    class InquiryHistory : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY_HISTORY)
    class Guide : CustomerSupport(CustomerSupportGlobal.LOCATION_GUIDE)

    override val global: Global
        get() = CustomerSupportGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()

    override fun onLoadUrl(context: Context): URLResult {
        checkSignIn()?.also { return it }

        val baseUrl = SessionImpl.getInstance()?.getUrl("customerSupportUrl")
        if (baseUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }
        val page = CustomerSupportGlobal.LOCATION_NAMES[location]
        // trimEnd removes every trailing slash, so a base of "cs//" with game code "g" at Faq
        // gives "cs/g/faq".
        return URLResult("${baseUrl.trimEnd('/')}/${Configuration.getGameCode()}/$page", null)
    }
}

package com.zalvovan.core

import android.content.Context
import com.zalvovan.base.PlatformDetails

/**
 * Lets the Java session reach PlatformDetails' internal setters, which keep the signed-in
 * country code, city and client IP in the "ZalvovanS.Auth" preferences.
 */
object SessionDetailsStore {
    @JvmStatic
    fun save(context: Context, countryCode: String?, city: String?, clientIP: String?) {
        PlatformDetails.setCountryCode(context, countryCode)
        PlatformDetails.setCity(context, city)
        PlatformDetails.setClientIP(context, clientIP)
    }
}

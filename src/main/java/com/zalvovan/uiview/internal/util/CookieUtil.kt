/*
 * Writes key/value pairs as session cookies into the WebView CookieManager and then persists them.
 * Every public entry point funnels into setCookie(domain, Map), which writes each entry plus a
 * locale entry through the private per-key writer and then calls sync() once for that domain. The
 * per-key writer strips any scheme, URL-encodes the value and builds the cookie string.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.zalvovan.util.Utils
import java.net.URLEncoder
import java.util.Locale

object CookieUtil {
    private val TAG = CookieUtil::class.java.name

    /**
     * Sets every entry on the fixed domains, with and without a leading dot, and then on each
     * domain in the string array that the "zalvovan.custom.domain" meta-data points to.
     */
    fun setZalvovanCookies(context: Context, values: Map<String, String>) {
        setCookie("zalvovan.net", values)
        setCookie(".zalvovan.net", values)
        setCookie("zalvovan.com", values)
        setCookie(".zalvovan.com", values)
        setCookie("zalvovan.com.cn", values)
        setCookie(".zalvovan.com.cn", values)

        // When the resource id does not resolve to a string array, getStringArray throws
        // NotFoundException, the array becomes empty and only the fixed domains receive cookies.
        val customDomainResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain")
        val customDomainStringArray = (try {
            context.resources.getStringArray(customDomainResId)
        } catch (e: Resources.NotFoundException) {
            null
        }) ?: emptyArray()
        customDomainStringArray.forEach {
            setCookie(it, values)
        }
    }

    fun setCookie(domain: String, values: Map<String, String>) {
        values.forEach {
            setCookie(domain, it.key, it.value)
        }
        // Written after the caller's entries, so a caller-supplied NS_Lang is overwritten by the
        // default locale, such as "en_US".
        setCookie(domain, "NS_Lang",  Locale.getDefault().toString())

        // Runs once per domain, so setZalvovanCookies syncs at least six times.
        sync()
    }

    fun setCookie(domain: String, vararg values: Pair<String, String>) {
        // hashMapOf keeps the last value for a repeated key: ("a" to "1", "a" to "2") sets only
        // a=2.
        setCookie(domain, hashMapOf(*values))
    }

    /**
     * Null values are skipped with a warning rather than written as empty cookies.
     */
    private fun setCookie(domain: String, key: String, value: String?) {
        if (value == null) {
            Log.w(TAG, "$key | value is null")
            return
        }

        // Without "://" the whole string is kept; with it, only the text after the first
        // occurrence becomes the domain.
        val subDomain = domain.substringAfter("://")

        var cookie: String? = null
        try {
            // URLEncoder turns a space into "+", so "a b" is stored as "a+b".
            val encodedValue = URLEncoder.encode(value, "UTF-8")
            cookie = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", key, encodedValue, subDomain)
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}\nkey : $key, value : $value, domain: $subDomain")
        }

        // cookie stays null when encoding threw, so nothing is written for that key.
        cookie?.let {
            CookieManager.getInstance().setCookie(subDomain, it)
        }
    }

    fun sync() {
        // Any exception from either sync call is only printed, so a failed sync never reaches the
        // caller.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync()
            } else {
                CookieManager.getInstance().flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}

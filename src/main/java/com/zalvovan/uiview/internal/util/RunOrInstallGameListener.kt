/*
 * Parses the game-info response body, picks one package name and one store URL, and then either
 * offers to start the game or opens a store page. The package name comes from the first element of
 * the "games" array, keyed by the configured market, and the store URL comes from the same
 * element's "appStores" array. A failed result, a JSON parse error or an empty package name shows
 * an error toast and calls setShowPopup(false). The store-opening branch also ends with
 * setShowPopup(false), even when the intent throws.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.util.DialogUtility
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the game info response: starts the game if it is installed, otherwise opens its store page.
 */
internal class RunOrInstallGameListener(
    private val activity: Activity,
    private val runnable: Runnable?
) : HttpAsyncTask.HttpAsyncTaskListener {

    override fun onReceive(result: Result, body: String?) {
        // The body is only read when the request succeeded.
        if (!result.isSuccess) {
            DialogUtility.showErrorToast(activity)
            DialogUtility.setShowPopup(false)
            return
        }

        try {
            var market = Configuration.getMarket()
            val game = JSONObject(body!!).getJSONArray("games").getJSONObject(0)
            val packageNames = game.getJSONObject("packageName")
            packageNames.apply {
                // The key is the market name plus "Package", so market "abc" reads "abcPackage". A
                // missing key gives null.
                var packageName =
                    when {
                        has(market + "Package") -> getString(market + "Package")
                        else -> null
                    }
                // An empty or missing market entry falls back to "googlePackage". If that key is
                // absent too, getString throws and the outer catch handles it.
                if (TextUtils.isEmpty(packageName))
                    packageName = getString("googlePackage")
                val isInstalled = DialogUtility.isInstalledPackage(activity.applicationContext, packageName!!)
                // app store types use the lowercase form of this market name
                if (!TextUtils.isEmpty(market) && market == "tStore")
                    market = "tstore"
                var url: String? = null
                val appStores = game.getJSONArray("appStores")
                val appStoreCount = appStores.length()
                for (j in 0..<appStoreCount) {
                    val appStore = appStores.getJSONObject(j)
                    val appStoreType = appStore.getString("appStoreType")
                    val appStoreUrl = appStore.getString("appStoreUrl")
                    // Matching is by case-sensitive substring, and the first match wins. For
                    // example, market "abc" matches type "abcMobile" but not "abcWeb".
                    if (appStoreType.contains(market) && appStoreType.contains("Mobile")) {
                        url = appStoreUrl
                        break
                    }
                }

                if (TextUtils.isEmpty(packageName)) {
                    DialogUtility.showErrorToast(activity)
                    DialogUtility.setShowPopup(false)
                } else {
                    if (isInstalled) {
                        DialogUtility.showStartGameDialog(activity, packageName, runnable)
                    } else {
                        if (url.isNullOrEmpty()) {
                            url = "market://details?id=$packageName"
                        }
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        DialogUtility.setShowPopup(false)
                    }
                }
            }
        } catch (e: JSONException) {
            // Any missing field or malformed JSON during parsing ends here.
            e.printStackTrace()
            DialogUtility.showErrorToast(activity)
            DialogUtility.setShowPopup(false)
        }
    }
}

/*
 * Bridges a web page in a WebView to native code: the page calls postMessage with a JSON object
 * naming a method, its param and a callback function. Parsing happens on the calling thread, and
 * the rest of the work is posted to a Handler. Subclasses may claim a method first through
 * onPostMessage; otherwise a built-in method runs. The request object, with any result added, is
 * then passed back by calling the named callback through loadUrl. Logging goes both to the page
 * console and to Logcat.
 */
package com.zalvovan.uiview.internal.webkit

import android.content.Context
import android.os.Handler
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewUtil
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keys of the request object, e.g. {"method":"getSDKValue","param":["a"],"callback":"cb"};
 * "result" is added only on the reply.
 */
private const val KEY_METHOD = "method"
private const val KEY_PARAM = "param"
private const val KEY_CALLBACK = "callback"
private const val KEY_RESULT = "result"
// A callback is run as script, so only a function name (dotted names allowed) is taken.
internal val CALLBACK_NAME = Regex("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")

open class NMJavascriptInterface(private val webView: WebView,
                                 private val controller: BaseWebViewController) {
    // Handler() binds to the Looper of the thread that builds this object, while postMessage runs
    // on a WebView bridge thread, so all WebView work is posted here.
    protected val handler = Handler()

    @JavascriptInterface
    fun postMessage(json: String?) {
        // A null, empty or malformed message yields null, which is only reported later, inside the
        // posted block.
        val jsonObj = try {
            json?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
        } catch (e: JSONException) {
            null
        }

        handler.post {
            log(json.toString())
            if (jsonObj == null) {
                logW("Json parsing failed")
                return@post
            }

            val method = jsonObj.optString(KEY_METHOD)

            var returnValue: String? = null
            // The subclass hook runs first; if it returns true, its second value is used as the
            // result and the built-in methods are skipped.
            val handled = onPostMessage(method, jsonObj)
            if (handled.first) {
                returnValue = handled.second
            } else {
                // "close" and "share" leave returnValue null, so the callback still fires with the
                // request echoed back; an unknown method gets no callback at all.
                when (method) {
                    "getSDKValue" -> returnValue = getSDKValue(jsonObj)
                    "getClientValue" -> returnValue = getClientValue(jsonObj)
                    "close" -> close()
                    "share" -> share(jsonObj)
                    else -> {
                        logW("Not defined method")
                        return@post
                    }
                }
            }

            callback(jsonObj, returnValue)
        }
    }

    protected open fun onPostMessage(method: String, jsonObj: JSONObject): Pair<Boolean, String?> = Pair(false, null)

    private fun callback(param: JSONObject, returnValue: String?) {
        val callback = param.optString(KEY_CALLBACK)

        // optString gives "" for a missing callback, which fails the pattern, so no reply is sent.
        if(!CALLBACK_NAME.matches(callback))
            return

        // A value that parses as a JSON object is nested as an object; any other text stays a
        // string.
        returnValue?.takeIf { it.isNotEmpty() }?.let {
            val result: Any = try {
                JSONObject(it)
            } catch (e: JSONException) { it }

            param.put(KEY_RESULT, result)
        }

        handler.post {
            // The whole object is quoted, so the page gets a single string argument, such as
            // cb("{\"method\":...}"), and must parse it itself.
            webView.loadUrl("javascript:$callback(${JSONObject.quote(param.toString())})")
        }
    }

    private fun getSDKValue(json: JSONObject): String? {
        // The first non-empty value wins, checked in this order: auth data, platform details, game
        // details, then session cookies.
        return getValue(json) { key ->
            getAuthData(key)?.orNull()
                ?: PlatformDetails.get(key)?.orNull()
                ?: GameDetails.get(webView.context, key)?.orNull()
                ?: SessionImpl.getInstance().commonCookies.get(key)?.orNull()
        }
    }

    private fun getClientValue(json: JSONObject): String? {
        return getValue(json) { key -> controller.userData.get(key).orNull() }
    }

    // Returns a JSON object of the keys that were found; for ["a","b"] where only a has a value,
    // the result is {"a":"..."}.
    private fun getValue(json: JSONObject, getData: (String) -> String?): String? {
        val params = mutableListOf<String>()
        when(val param = json.opt(KEY_PARAM)) {
            is JSONArray -> {
                for (i in 0 until param.length())
                    // toString lets non-string array items, such as numbers, serve as keys.
                    params += param[i].toString()
            }
            is String -> params += param
            else -> {
                logW("Invalid param. String or StringArray required")
                return null
            }
        }

        if(json.opt(KEY_CALLBACK) == null) {
            logW("callback is null")
            return null
        }

        val responseJson = JSONObject()
        params.forEach { key ->
            getData(key)?.also { value -> responseJson.put(key, value) }
        }

        return responseJson.toString()
    }

    // Turns empty strings into null so the ?: chains above fall through to the next source.
    private fun String?.orNull() = takeIf { !isNullOrEmpty() }

    // AuthDataManager.get is not accessible from here, so it is called via reflection
    private fun getAuthData(param: String): String? {
        // Any reflection failure yields null, so the lookup moves on to the next source.
        return try {
            val method = AuthDataManager::class.java.getDeclaredMethod("get", Context::class.java, String::class.java)
            method.isAccessible = true
            val field = AuthDataManager::class.java.getDeclaredField("INSTANCE")
            return method(field[null], webView.context, param) as? String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun share(jsonObj: JSONObject) {
        // A non-string param only logs a warning; postMessage still sends the callback.
        val param = jsonObj.opt(KEY_PARAM) as? String
                ?: return logW("param is not string")

        handler.post {
            WebViewUtil.share(webView.context, param)
        }
    }

    private fun close() {
        handler.post {
            WebViewBroadcast.requestClose()
        }
    }

    private fun logW(message: String) {
        log(message, "w")
    }

    // Quoting the message keeps it a single string literal in the script; an unrecognised level
    // logs only to the page console.
    protected fun log(message: String, level: String = "d") {
        handler.post {
            webView.loadUrl("javascript:console.log(${JSONObject.quote(message)})")
            when (level.toLowerCase(Locale.ENGLISH)) {
                "v" -> Log.v(TAG, message)
                "d" -> Log.d(TAG, message)
                "i" -> Log.i(TAG, message)
                "w" -> Log.w(TAG, message)
                "e" -> Log.e(TAG, message)
            }
        }
    }

    companion object {
        private val TAG = NMJavascriptInterface::class.java.name
    }
}

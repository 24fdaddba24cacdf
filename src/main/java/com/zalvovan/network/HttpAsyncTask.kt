package com.zalvovan.network

import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * One HTTP request. The request runs on a background thread and the listener is called on the main
 * looper, never on the thread that called execute, so a worker thread may block until it answers.
 *
 * Results: HTTP 2xx gives Result(0, "Success") with the body; any other HTTP status gives
 * Result(65538, status, ...) with the error body (may be null); no answer at all (connection or I/O
 * failure, bad URL) gives Result(65537, -1, ...) with a null body.
 */
class HttpAsyncTask(private val url: String, private val method: String) {

    fun interface HttpAsyncTaskListener {
        fun onReceive(result: Result, body: String?)
    }

    private val headers = LinkedHashMap<String, String>()

    /**
     * The HTTP status of the answer, or 0 when none arrived. Set before the listener is called.
     */
    @Volatile
    internal var httpStatusCode: Int = 0
        private set

    /**
     * A null value is not sent.
     */
    fun addHeader(name: String, value: String?) {
        if (value == null) {
            headers.remove(name)
        } else {
            headers[name] = value
        }
    }

    /**
     * GET (and other body-less methods) sends the parameters as the query string; POST and PUT send
     * them as a form body.
     */
    fun execute(params: Map<String, String>, listener: HttpAsyncTaskListener) {
        val encoded = encodeParams(params)

        if (hasBody()) {
            start(url, encoded.toByteArray(Charsets.UTF_8), FORM_CONTENT_TYPE, listener)
        } else {
            val target = when {
                encoded.isEmpty() -> url
                url.contains('?') -> "$url&$encoded"
                else -> "$url?$encoded"
            }
            start(target, null, null, listener)
        }
    }

    /**
     * Sends the object as a JSON body.
     */
    fun execute(body: JSONObject, listener: HttpAsyncTaskListener) {
        start(url, body.toString().toByteArray(Charsets.UTF_8), JSON_CONTENT_TYPE, listener)
    }

    fun execute(listener: HttpAsyncTaskListener) {
        start(url, if (hasBody()) ByteArray(0) else null, null, listener)
    }

    private fun hasBody() = method.equals("POST", ignoreCase = true) || method.equals("PUT", ignoreCase = true)

    private fun encodeParams(params: Map<String, String>): String {
        return params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
    }

    private fun start(target: String, body: ByteArray?, contentType: String?, listener: HttpAsyncTaskListener) {
        val requestHeaders = LinkedHashMap(headers)

        executor.execute {
            val (result, responseBody) = request(target, body, contentType, requestHeaders)
            mainHandler.post { listener.onReceive(result, responseBody) }
        }
    }

    private fun request(
        target: String,
        body: ByteArray?,
        contentType: String?,
        requestHeaders: Map<String, String>
    ): Pair<Result, String?> {
        Log.d(TAG, "$method $target")

        var connection: HttpURLConnection? = null
        try {
            val conn = URL(target).openConnection() as HttpURLConnection
            connection = conn
            conn.requestMethod = method.uppercase()
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.useCaches = false
            requestHeaders.forEach { (name, value) -> conn.setRequestProperty(name, value) }

            if (body != null) {
                if (contentType != null && !requestHeaders.keys.any { it.equals("Content-Type", ignoreCase = true) }) {
                    conn.setRequestProperty("Content-Type", contentType)
                }
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }

            val status = conn.responseCode
            httpStatusCode = status

            if (status in 200..299) {
                val text = readText(conn.inputStream)
                Log.d(TAG, "$method $target -> $status")
                return Pair(Result(0, "Success"), text)
            }

            val errorText = readText(conn.errorStream)
            Log.w(TAG, "$method $target -> HTTP $status")
            return Pair(Result(65538, status, "HTTP error $status"), errorText)
        } catch (e: IOException) {
            Log.w(TAG, "$method $target failed: $e")
            return Pair(Result(65537, -1, "Network error: $e"), null)
        } catch (e: RuntimeException) {
            // e.g. a malformed URL host or an unsupported method
            Log.w(TAG, "$method $target failed: $e")
            return Pair(Result(65537, -1, "Network error: $e"), null)
        } finally {
            connection?.disconnect()
        }
    }

    private fun readText(stream: InputStream?): String? {
        return stream?.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    companion object {
        private const val TAG = "HttpAsyncTask"

        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000

        private const val FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8"
        private const val JSON_CONTENT_TYPE = "application/json; charset=UTF-8"

        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "HttpAsyncTask").apply { isDaemon = true }
        }

        private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    }
}

/*
 * Wraps GoogleSignInImpl.authenticate for callers. It logs the call and the result, then posts the
 * listener callback to the main looper, so onAuthenticated always runs on the main thread.
 */
package com.zalvovan

import android.os.Handler
import android.os.Looper
import com.zalvovan.googlesignin.GoogleSignInImpl

object GoogleSignIn {
    private const val TAG = "GoogleSignIn"
    const val CHANNEL_NAME = "GoogleSignIn"

    fun authenticate(listener: AuthenticateListener) {
        val params = "Parameters (listener : ${listener})"
        Log.APICalled("${CHANNEL_NAME}.authenticate()", params)
        Log.d(TAG, params)
        val callbackName = "$CHANNEL_NAME.authenticate()"
        GoogleSignInImpl.authenticate { result ->
            Log.APICallback(callbackName, result.toString())
            Log.d(TAG, "${callbackName}_callback $result")
            // Logging above happens on whatever thread the implementation calls back on; only the
            // listener call is moved to the main thread.
            Handler(Looper.getMainLooper()).post {
                listener.onAuthenticated(result)
            }
        }
    }

    interface AuthenticateListener {
        fun onAuthenticated(result: Result)
    }
}

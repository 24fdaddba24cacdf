/*
 * Wraps the shared SignInWithAppleImpl instance for callers. The result is posted to the main
 * looper, where it is logged and handed to the caller's listener, so both run on the main thread.
 */
package com.zalvovan

import android.os.Handler
import android.os.Looper
import com.zalvovan.signinwithapple.SignInWithAppleImpl
import kotlin.jvm.JvmStatic

object SignInWithApple {
    const val CHANNEL_NAME = "SignInWithApple"

    /**
     * Read from SignInWithAppleImpl.getInstance() on every access, never cached here.
     */
    val userID: String?
        @JvmStatic get() = SignInWithAppleImpl.getInstance().userID

    @JvmStatic
    fun authenticate(listener: AuthenticateListener?) {
        var params = "Parameters"
        params += "\nlistener : $listener"
        Log.APICalled("void SignInWithApple.authenticate()", params)

        SignInWithAppleImpl.getInstance().authenticate(object : AuthenticateListener {
            override fun onAuthenticated(result: Result) {
                Handler(Looper.getMainLooper()).post {
                    Log.APICallback("void SignInWithApple.authenticate()", result.toString())
                    // With a null listener the sign-in still runs and the result is only logged.
                    listener?.onAuthenticated(result)
                }
            }
        })
    }

    interface AuthenticateListener {
        fun onAuthenticated(result: Result)
    }
}

/*
 * Unity bridge for Sign in with Apple: one call starts authentication and returns the Result
 * through NMGUnityPlayer, and another reads the stored user id synchronously.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.SignInWithApple;

public class NMGSignInWithAppleUnity {

    public static final String VERSION = "4.8.0.1.1";
    private static final String TAG = "NMGSignInWithAppleUnity";

    /**
     * A handlerNum of zero passes a null listener, so no reply is sent; any other value is echoed
     * back with the Result.
     */
    public static void nmg_signinwithapple_authenticate(final int handlerNum) {
        Log.i(TAG, "nmg_signinwithapple_authenticate");
        if (handlerNum == 0) {
            SignInWithApple.authenticate(null);
        } else {
            SignInWithApple.authenticate(new SignInWithApple.AuthenticateListener() {
                @Override
                public void onAuthenticated(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    /**
     * Returns the id straight from SignInWithApple and logs it at debug level.
     */
    public static String nmg_signinwithapple_getUserID() {
        Log.i(TAG, "nmg_signinwithapple_getUserID");
        String userID = SignInWithApple.getUserID();
        Log.d(TAG, "userID : " + userID );
        return userID;

    }
}

/*
 * Starts Google sign-in through the shared GoogleSignIn instance and relays its result back to
 * Unity as a message tagged with the caller's handler number.
 */
package com.zalvovan.unity;

import com.zalvovan.GoogleSignIn;
import com.zalvovan.Log;
import com.zalvovan.Result;

public class NMGGoogleSignInUnity {
    private static final String TAG = NMGGoogleSignInUnity.class.getSimpleName();

    public static final String VERSION = "4.6.0.1.1";

    @SuppressWarnings("unused")
    public static void nmg_googleSignIn_authenticate(final int handlerNum) {
        Log.i(TAG, "nmg_googleSignIn_authenticate");

        GoogleSignIn.INSTANCE.authenticate(new GoogleSignIn.AuthenticateListener() {
            @Override
            public void onAuthenticated(Result result) {
                // A handler number of zero sends nothing; any other value, negative included, gets
                // the result.
                if (handlerNum != 0) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            }
        });
    }
}

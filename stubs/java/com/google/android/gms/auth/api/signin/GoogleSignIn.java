// Stand-in for Google Play services (a sign-in service): only what GoogleSignInAuth uses.
// The signed-in account is kept in the app's preferences (file "com.google.android.gms.signin"), as Play services
// keeps it on the device: getLastSignedInAccount reads it, GoogleSignInClient.signOut clears it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String PREFERENCES = "com.google.android.gms.signin";

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The answer the sign-in activity put in its result intent: the account, or an ApiException with the status. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int status = data.getIntExtra(SignInHubActivity.EXTRA_STATUS, 8);
        if (status != 0) {
            return new Task<>(null, new ApiException(status, "Sign-in failed"));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID),
                data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN)), null);
    }

    /** The account of the last sign-in on this device, or null when signed out. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, preferences.getString("idToken", null));
    }
}

// Stand-in for Google Play services (a sign-in service): only what GoogleSignInAuth uses.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final Context context;
    private final GoogleSignInAccount account;

    PlayersClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    /** The games player of the account ("g" + its ID); fails with status 4 (SIGN_IN_REQUIRED) once signed out. */
    public Task<Player> getCurrentPlayer() {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || !signedIn.getId().equals(account.getId())) {
            return new Task<>(null, new ApiException(4, "SIGN_IN_REQUIRED"));
        }
        return new Task<>(new Player("g" + account.getId()), null);
    }
}

// Stand-in for Google Play services (a sign-in service): only what GoogleSignInAuth uses.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {
    GamesClient() {}

    /** Games pop-ups (the welcome banner) would be drawn over view; the stand-in shows none. */
    public Task<Void> setViewForPopups(View view) {
        return new Task<>(null, null);
    }
}

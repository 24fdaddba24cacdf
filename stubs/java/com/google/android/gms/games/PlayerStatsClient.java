// Stand-in for Google Play services (a sign-in service): only what GoogleSignInAuth uses.
package com.google.android.gms.games;

import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;

public class PlayerStatsClient {
    PlayerStatsClient() {}

    /** The stats of a new player (one session, nothing spent). */
    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
        return new Task<>(new AnnotatedData<>(new PlayerStats()), null);
    }
}

// Stand-in for Google Play services (a sign-in service): only what GoogleSignInAuth uses.
package com.google.android.gms.games;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}

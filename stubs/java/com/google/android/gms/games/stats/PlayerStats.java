// Stand-in for Google Play services (a sign-in service): only what GoogleSignInAuth uses.
// The stats of a new player: one session, nothing spent.
package com.google.android.gms.games.stats;

public class PlayerStats {
    public PlayerStats() {}

    public float getAverageSessionLength() {
        return 0f;
    }

    public int getDaysSinceLastPlayed() {
        return 0;
    }

    public float getChurnProbability() {
        return 0f;
    }

    public int getNumberOfPurchases() {
        return 0;
    }

    public int getNumberOfSessions() {
        return 1;
    }

    public float getSessionPercentile() {
        return 0f;
    }

    public float getSpendPercentile() {
        return 0f;
    }

    public float getSpendProbability() {
        return 0f;
    }

    public float getHighSpenderProbability() {
        return 0f;
    }

    public float getTotalSpendNext28Days() {
        return 0f;
    }
}

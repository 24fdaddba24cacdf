/*
 * Wraps Google Sign-In for a games app, building one sign-in client from the games default options
 * plus an account id and an ID token for the given client id. signIn stores a listener and
 * launches the sign-in screen, and the host activity must forward its onActivityResult here for
 * that listener to fire. getGamePlayers, checkPlayerStats and isSignedIn do not launch anything:
 * they work from the account the library has cached from an earlier sign-in. Listeners receive a
 * result code, a pair of detail code and message, and whatever user fields were obtained.
 */
package com.zalvovan.googlesignin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.Games
import com.google.android.gms.games.Player
import com.google.android.gms.games.stats.PlayerStats
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.zalvovan.Log

internal class GoogleSignInAuth(activity: Activity, googleClientId: String) {
  private val TAG = "GoogleSignInAuth"
  /**
   * Tags the launched intent so onActivityResult can ignore results meant for other requests.
   */
  private val signInRequestCode = 9001
  /**
   * Only the most recent signIn listener is kept; if signIn was never called, results reaching
   * onActivityResult are dropped without notice.
   */
  private var signInListener: ((Int, Pair<Int, String>, GoogleSignInUser) -> Unit)? = null
  private val signInClient: GoogleSignInClient

  init {
    // Requesting the ID token with the client id is what makes account.idToken non-null on
    // success.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        .requestId()
        .requestIdToken(googleClientId)
        .build()
    signInClient = GoogleSignIn.getClient(activity, gso)
  }

  /**
   * First listener argument; non-cancel ApiException paths pass the raw status code instead, so
   * listeners can see values outside these three.
   */
  object ResultCode {
    const val SUCCESS = 0
    const val USER_CANCELED = -2
    const val RESPONSE_ERROR = -1
  }

  data class GoogleSignInUser(val googleId: String? = null, val idToken: String? = null, val googlePlayerId: String? = null) {
    /**
     * Checks googleId before idToken and returns only the first failure, or null when both are
     * non-blank; e.g. GoogleSignInUser(googleId = "x") yields 205.
     */
    fun validate(): Pair<Int, String>? = when {
      this.googleId.isNullOrBlank() -> Pair(204, "Google Id is null or empty.")
      this.idToken.isNullOrBlank() -> Pair(205, "idToken is null or empty.")
      else -> null
    }
  }

  fun signIn(activity: Activity, listener: (Int, Pair<Int, String>, GoogleSignInUser) -> Unit) {
    signInListener = listener
    activity.startActivityForResult(signInClient.signInIntent, signInRequestCode)
  }

  /**
   * Must be called from the host's onActivityResult; any other request code is ignored.
   */
  fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
    if (requestCode == signInRequestCode) {
      Log.d(TAG, "onActivityResult requestCode: $requestCode, responseCode: $responseCode, data: $data")
      if(data == null) {
        this.signInListener?.invoke(ResultCode.RESPONSE_ERROR, Pair(101, "Invalid response. Intent is null."), GoogleSignInUser())
        return
      }

      val task = GoogleSignIn.getSignedInAccountFromIntent(data)
      try {
        // getResult throws ApiException when the sign-in task carries a failure status, which the
        // catch below turns into a callback.
        val account = task.getResult(ApiException::class.java)
        if(account == null) {
          this.signInListener?.invoke(ResultCode.RESPONSE_ERROR, Pair(102, "Invalid response. GoogleSignInAccount is null."), GoogleSignInUser())
        } else {
          // googlePlayerId is left null here; only getGamePlayers fills it in.
          this.signInListener?.invoke(ResultCode.SUCCESS, Pair(0, "Success."), GoogleSignInUser(account.id, account.idToken))
        }
      } catch (e: ApiException) {
        Log.d(TAG, "ApiException statusCode: ${e.statusCode}, message: ${e.message}")

        // These two status codes are reported as USER_CANCELED with detail 104; every other status
        // is passed through as the result code with detail 103.
        if(e.statusCode == 16 || e.statusCode == 12501) {
          this.signInListener?.invoke(ResultCode.USER_CANCELED, Pair(104, "User canceled."), GoogleSignInUser())
        } else {
          this.signInListener?.invoke(e.statusCode, Pair(103, e.message.orEmpty()), GoogleSignInUser())
        }
      }
    }
  }

  /**
   * Uses detail codes 201 to 203 so its failures can be told apart from sign-in failures (101 to
   * 104).
   */
  fun getGamePlayers(activity: Activity, listener: (Int, Pair<Int, String>, GoogleSignInUser) -> Unit) {
    val account = GoogleSignIn.getLastSignedInAccount(activity)
    if(account == null) {
      listener(ResultCode.RESPONSE_ERROR, Pair(201, "Invalid response. GoogleSignInAccount is null."), GoogleSignInUser())
      return
    }

    val playersClient = Games.getPlayersClient(activity, account)
    playersClient.currentPlayer.addOnCompleteListener(object : OnCompleteListener<Player?> {
      override fun onComplete(task: Task<Player?>) {
        try {
          val player = task.getResult(ApiException::class.java)
          if(player == null) {
            listener(ResultCode.RESPONSE_ERROR, Pair(202, "Invalid response. Player is null."), GoogleSignInUser())
          } else {
            // The popup view is set before the listener runs, so popups are anchored by the time
            // the caller reacts to success.
            showWelcomePopup(activity, account)
            listener(ResultCode.SUCCESS, Pair(0, "Success."), GoogleSignInUser(account.id, account.idToken, player.playerId))
          }
        } catch (e: ApiException) {
          Log.d(TAG, "ApiException statusCode: ${e.statusCode}, message: ${e.message}")
          listener(e.statusCode, Pair(203, e.message.orEmpty()), GoogleSignInUser())
        }
      }
    })
  }

  /**
   * Anchors Games popups to this activity's decor view so they are drawn over the current screen.
   */
  private fun showWelcomePopup(activity: Activity, account: GoogleSignInAccount) {
    val gamesClient = Games.getGamesClient(activity, account)
    gamesClient.setViewForPopups(activity.window.decorView)
  }

  /**
   * Returns silently, and the listener is never called, when there is no cached account, when the
   * client or task is null, or when the load fails or yields no stats.
   */
  fun checkPlayerStats(activity: Activity, listener: (Map<String, Any>) -> Unit) {
    val account = GoogleSignIn.getLastSignedInAccount(activity) ?: return
    val statsClient = Games.getPlayerStatsClient(activity, account) ?: return
    // false means the stats are not force-reloaded.
    val statsTask = statsClient.loadPlayerStats(false) ?: return
    statsTask.addOnCompleteListener(object : OnCompleteListener<AnnotatedData<PlayerStats>?> {
      override fun onComplete(task: Task<AnnotatedData<PlayerStats>?>) {
        if (task.isSuccessful) {
          val stats = task.result?.get()
          if (stats == null) {
            Log.d(TAG, "stats is null")
            return
          }

          Log.d(TAG, "Player stats loaded ${stats.daysSinceLastPlayed}")

          // Check to see whether this is a dormant player
          if (stats.daysSinceLastPlayed > 7) {
            // Player has not played for over a week
            Log.d(TAG, "It's been longer than a week")
          }

          // Mark your power users!
          if (stats.numberOfSessions > 1000) {
            // Player has over 1000 lifetime sessions
            Log.d(TAG, "Veteran player")
          }

          // Player is at risk of churning
          if (stats.churnProbability == 1f) {
            Log.d(TAG, "Player is at high risk of churn")
          }
          // The listener gets ten entries under fixed string keys, each value a boxed number taken
          // from the stats.
          val playerStatInfo = HashMap<String, Any>()
          playerStatInfo["AverageSessionLength"] = stats.averageSessionLength
          playerStatInfo["DaysSinceLastPlayed"] = stats.daysSinceLastPlayed
          playerStatInfo["ChurnProbability"] = stats.churnProbability
          playerStatInfo["NumberOfPurchases"] = stats.numberOfPurchases
          playerStatInfo["NumberOfSessions"] = stats.numberOfSessions
          playerStatInfo["SessionPercentile"] = stats.sessionPercentile
          playerStatInfo["SpendPercentile"] = stats.spendPercentile
          playerStatInfo["SpendProbability"] = stats.spendProbability
          playerStatInfo["HighSpenderProbability"] = stats.highSpenderProbability
          playerStatInfo["TotalSpendNext28Days"] = stats.totalSpendNext28Days
          listener(playerStatInfo)
        } else {
          Log.d(TAG, "Failed to fetch Stats Data status: ${task.exception}")
        }
      }
    })
  }

  /**
   * Only checks the cached account; no network call and no token check.
   */
  fun isSignedIn(activity: Activity): Boolean = GoogleSignIn.getLastSignedInAccount(activity) != null

  /**
   * The listener runs when the sign-out task completes, whether it succeeded or not;
   * signInListener is left as it was.
   */
  fun signOut(listener: () -> Unit) {
    this.signInClient.signOut().addOnCompleteListener(object : OnCompleteListener<Void> {
      override fun onComplete(task: Task<Void>) {
        Log.d(TAG, "SignOut complete.")
        listener()
      }
    })
  }
}

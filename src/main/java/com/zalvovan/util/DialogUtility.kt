package com.zalvovan.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import com.zalvovan.Log
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.util.RunOrInstallGameListener

/**
 * Run-or-install links of the web views (a notice's run:// link): starts an installed game (after
 * asking) or opens its store page. One popup at a time: a request while one is in progress is
 * dropped; every path clears the flag when it ends.
 */
object DialogUtility {
    private val TAG = DialogUtility::class.java.name

    @Volatile
    private var isShowPopup = false

    fun setShowPopup(show: Boolean) {
        isShowPopup = show
    }

    /**
     * Looks the game up by game code at gameInfoUrl (GET ?gameCode=), then runs or installs it.
     * requestType is not used here.
     */
    fun showRunorInstallGame(activity: Activity, gameInfoUrl: String?, gameCode: String, requestType: Int, runnable: Runnable?) {
        if (isShowPopup) {
            Log.w(TAG, "a run-or-install popup is in progress")
            return
        }
        if (gameInfoUrl.isNullOrEmpty()) {
            showErrorToast(activity)
            return
        }
        isShowPopup = true
        HttpAsyncTask(gameInfoUrl, "GET").execute(mapOf("gameCode" to gameCode), RunOrInstallGameListener(activity, runnable))
    }

    /**
     * Runs the installed package (after asking), or opens its store page. requestType is not used
     * here.
     */
    fun showRunOrInstallGame(activity: Activity, packageName: String, requestType: Int) {
        if (isShowPopup) {
            Log.w(TAG, "a run-or-install popup is in progress")
            return
        }
        isShowPopup = true
        if (isInstalledPackage(activity, packageName)) {
            showStartGameDialog(activity, packageName, null)
        } else {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: Exception) {
                Log.w(TAG, "no store app: $e")
            }
            isShowPopup = false
        }
    }

    fun showErrorToast(activity: Activity) {
        activity.runOnUiThread { Toast.makeText(activity, "The game cannot be found.", Toast.LENGTH_SHORT).show() }
    }

    fun isInstalledPackage(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Asks to start the game; Start launches it and then runs runnable. Either answer clears the
     * popup flag.
     */
    fun showStartGameDialog(activity: Activity, packageName: String, runnable: Runnable?) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setMessage("Start the game?")
                .setPositiveButton("Start") { _, _ ->
                    activity.packageManager.getLaunchIntentForPackage(packageName)?.let { activity.startActivity(it) }
                    runnable?.run()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener { isShowPopup = false }
                .show()
        }
    }
}

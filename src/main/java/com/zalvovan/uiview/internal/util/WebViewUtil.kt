package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.zalvovan.Log

object WebViewUtil {
    private val TAG = WebViewUtil::class.java.name

    private const val SYNC_TIMEOUT_MILLIS = 30_000L

    /**
     * Runs block and waits for the value it hands to its Continuation; null when none came within
     * 30 s. Call it from a worker thread only: the answers it waits for arrive on the main thread.
     */
    fun <T> toSync(block: (Continuation<T>) -> Unit): T? {
        val continuation = Continuation<T>()
        block(continuation)
        return continuation.await(SYNC_TIMEOUT_MILLIS)
    }

    /**
     * A plain alert with the result code; nothing without an activity.
     */
    fun showErrorDialog(activity: Activity?, resultCode: Int) {
        activity ?: return
        showDialog(activity) { builder ->
            builder.setMessage("Error ($resultCode)")
                .setPositiveButton(activity.getString(android.R.string.ok), null)
        }
    }

    fun getLocaleContext(activity: Activity): Context = activity

    fun share(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, null)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.w(TAG, "share failed: $e")
        }
    }

    /**
     * Builds and shows an alert on the UI thread; skipped when the activity is finishing.
     */
    fun showDialog(activity: Activity, build: (AlertDialog.Builder) -> Unit) {
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            val builder = AlertDialog.Builder(activity)
            build(builder)
            builder.show()
        }
    }
}

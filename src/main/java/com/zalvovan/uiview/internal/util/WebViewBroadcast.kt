/*
 * Carries messages for web-view screens over an in-process broadcast channel. Every message is an
 * Intent with one fixed action, and its kind travels as a string under the "action" extra
 * alongside other named extras. Receivers subscribe to that single action, so each registered
 * receiver gets every message and must tell them apart by the extra. All send overloads end in the
 * Bundle-only one, which does the broadcast; the method-name variants take the kind from the
 * caller's method name, and requestClose packs a result into a close message.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.WebViewResult

object WebViewBroadcast {

    private val TAG = WebViewBroadcast::class.java.name

    /**
     * The one action shared by registerReceiver and send; only intents carrying it reach the
     * receivers.
     */
    private const val INTENT_FILTER_ACTION = "com.zalvovan.uiview.webview.ACTION"

    /**
     * Keys for the extras a message Bundle may hold.
     */
    @JvmStatic
    val EXTRA_ACTION = "action"
    @JvmStatic
    val EXTRA_CLOSE_ID = "closeId"
    @JvmStatic
    val EXTRA_ACTION_CODE = "actionCode"
    @JvmStatic
    val EXTRA_REQUEST_CODE = "requestCode"
    @JvmStatic
    val EXTRA_PERMISSIONS = "permissions"
    @JvmStatic
    val EXTRA_GRANT_RESULTS = "grantResults"
    @JvmStatic
    val EXTRA_RESULT_CODE = "resultCode"
    @JvmStatic
    val EXTRA_DATA = "data"
    @JvmStatic
    val EXTRA_EXTRAS = "extras"
    @JvmStatic
    val EXTRA_CLIP_DATA = "clipData"
    @JvmStatic
    val EXTRA_ORIENTATION = "orientation"
    @JvmStatic
    val EXTRA_MESSAGE = "message"

    /**
     * Values stored under EXTRA_ACTION to name the kind of message.
     */
    @JvmStatic
    val ACTION_CALL_ON_CLOSED = "callOnClosed"
    @JvmStatic
    val ACTION_CALL_ON_REWARDED = "callOnRewarded"
    @JvmStatic
    val ACTION_CLOSE = "close"
    @JvmStatic
    val ACTION_ON_RESUME = "onResume"
    @JvmStatic
    val ACTION_ON_PAUSE = "onPause"
    @JvmStatic
    val ACTION_ON_STOP = "onStop"
    @JvmStatic
    val ACTION_ON_DESTROY = "onDestroy"
    @JvmStatic
    val ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChanged"
    @JvmStatic
    val ACTION_ON_ACTIVITY_RESULT = "onActivityResult"
    @JvmStatic
    val ACTION_ON_REQUEST_PERMISSIONS_RESULT = "onRequestPermissionsResult"
    @JvmStatic
    val ACTION_ON_INITIALIZED_SESSION = "onInitializedSession"
    @JvmStatic
    val ACTION_ON_SIGNED_SESSION = "onSignedSession"
    @JvmStatic
    val ACTION_ON_UPDATED_SESSION = "onUpdatedSession"

    @JvmStatic
    fun registerReceiver(activity: Activity, receiver: BroadcastReceiver) {
        // Registration stays until unregisterReceiver is called with the same receiver instance.
        LocalBroadcastManager.getInstance(
            activity
        ).registerReceiver(
            receiver,
            IntentFilter(INTENT_FILTER_ACTION)
        )
    }

    @JvmStatic
    fun unregisterReceiver(activity: Activity, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(
            activity
        ).unregisterReceiver(
            receiver
        )
    }

    @JvmStatic
    fun send(applicationContext: Context?, extras: Bundle) {
        // With no context the message is dropped silently.
        applicationContext ?: return
        val localBroadcastManager =
            LocalBroadcastManager.getInstance(applicationContext)
        val broadcastIntent = Intent(INTENT_FILTER_ACTION)
        broadcastIntent.putExtras(extras)
        localBroadcastManager.sendBroadcast(broadcastIntent)
    }

    @JvmStatic
    fun send(applicationContext: Context?, action: String, extras: Bundle?) {
        // The action goes in first and putAll runs after, so an "action" key inside extras
        // overrides it: send(ctx, "close", bundleOf("action" to "onStop")) arrives as "onStop".
        val bundle = Bundle()
        bundle.putString(EXTRA_ACTION, action)
        if (extras != null) {
            bundle.putAll(extras)
        }
        send(applicationContext, bundle)
    }

    @JvmStatic
    fun send(applicationContext: Context?, action: String) {
        send(applicationContext, action, null)
    }

    @JvmStatic
    fun sendWithMethodName(applicationContext: Context?) {
        // Frame 0 is getMethodName and frame 1 is this method, so depth 1 reads frame 2, the
        // caller: calling this from onPause sends "onPause", matching ACTION_ON_PAUSE.
        send(applicationContext, getMethodName(1), null)
    }

    @JvmStatic
    fun sendWithMethodName(applicationContext: Context?, extras: Bundle?) {
        send(applicationContext, getMethodName(1), extras)
    }

    // Name of the method methodDepth frames above the caller of this function, or "unknown".
    private fun getMethodName(methodDepth: Int): String {
        val stackTraces = Throwable().fillInStackTrace().stackTrace
        // A trace with too few frames yields "unknown" rather than an index error.
        return if (stackTraces.size <= methodDepth + 1) {
            "unknown"
        } else {
            stackTraces[methodDepth + 1].methodName
        }
    }

    @JvmStatic
    fun requestClose(result: WebViewResult?, closeId: String?) {
        val extras = Bundle()
        // Null fields are left out of the Bundle instead of being stored as null.
        if (closeId != null) extras.putString(EXTRA_CLOSE_ID, closeId)
        if (result != null) {
            extras.putInt(EXTRA_RESULT_CODE, result.resultCode)
            extras.putString(EXTRA_MESSAGE, result.message)
            // data is sent as its toString form.
            if (result.data != null) extras.putString(EXTRA_DATA, result.data.toString())
        }
        // If ActivityManager has no application context, send drops the request.
        send(ActivityManager.getInstance().applicationContext,
            ACTION_CLOSE, extras)
    }

    @JvmStatic
    fun requestClose(result: WebViewResult?) {
        requestClose(result, null)
    }

    @JvmStatic
    fun requestClose() {
        // With no arguments, the close request carries RESULT_OK and no closeId.
        requestClose(WebViewResult.RESULT_OK)
    }
}

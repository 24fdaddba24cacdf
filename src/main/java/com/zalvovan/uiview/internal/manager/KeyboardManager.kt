/*
 * Reports whether the soft keyboard is shown for a dialog by watching layout passes on its decor
 * view. Each pass compares the content height with the root view height, and a content height
 * below 85% counts as the keyboard being visible. The callback runs only when the content height
 * differs from the last one reported, or on the first pass after an orientation change. unregister
 * removes the listener stored by register.
 */
package com.zalvovan.uiview.internal.manager

import android.app.Dialog
import android.view.View
import android.view.ViewTreeObserver
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

class KeyboardManager(private val dialog: Dialog) {
    companion object {
        private val TAG = KeyboardManager::class.java.name

        private const val DEBUG = false
    }

    /**
     * Starts at -1, which never matches a real orientation, so the first layout pass clears the
     * stored height.
     */
    private var orientation = -1
    private var latestContentHeight: Int? = null
    private var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    var isKeepImmersiveMode = false
    fun register(onKeyboardVisibilityChangeListener: (Boolean) -> Unit) {
        val window = dialog.window
        if(window == null) {
            Log.w(TAG, "window is null")
            return
        }

        val contentView = dialog.findViewById<View>(android.R.id.content)
        val decorView = window.decorView
        var viewTreeObserver = decorView.viewTreeObserver
        if(viewTreeObserver == null) {
            Log.w(TAG, "viewTreeObserver is null")
        }

        viewTreeObserver?.let {
            onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                Log.d(TAG, "onGlobalLayout")
                // When set, reapplies immersive mode on every layout pass.
                if(isKeepImmersiveMode){
                   ViewUtil.setImmersiveMode(dialog,true)
                }

                val currentOrientation = dialog.context.resources.configuration.orientation
                if (orientation != currentOrientation) {
                    orientation = currentOrientation
                    // Clearing the height makes the next check report even if the new height
                    // matches the old one.
                    latestContentHeight = null
                }

                val rootView = decorView.rootView
                val currentScreenHeight = rootView.height
                val currentContentHeight = ViewUtil.getAdjustResizeContentHeight(dialog.window, contentView)

                // With a screen height of 2000, a content height of 1600 counts as visible, since
                // it is below 1700, and 1800 counts as hidden.
                val isKeyboardVisible = currentContentHeight < currentScreenHeight * 0.85f


                val compareContentHeight = latestContentHeight
                // Repeated passes with the same height do not call the listener again.
                if (compareContentHeight == null || compareContentHeight != currentContentHeight) {
                    onKeyboardVisibilityChangeListener(isKeyboardVisible)

                    latestContentHeight = currentContentHeight
                }
            }

            // Adding a listener to an observer that is no longer alive throws
            // IllegalStateException. It is logged and ignored here.
            try {
                it.addOnGlobalLayoutListener(onGlobalLayoutListener)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    fun unregister() {
        // Does nothing if the dialog has no window.
        val viewTreeObserver = dialog.window?.decorView?.viewTreeObserver
        viewTreeObserver?.let {
            it.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }


}

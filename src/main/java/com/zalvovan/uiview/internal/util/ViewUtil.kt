/*
 * Helpers for dialogs and activities: immersive fullscreen toggled through system UI flags, and a
 * content view kept as tall as the screen area below its top edge while the keyboard shows. The
 * applyForcedAdjust methods register a global layout listener on the content view and return it.
 * The caller must pass that same listener to releaseForcedAdjustSize, which removes it and
 * restores MATCH_PARENT. Heights come from getAdjustResizeContentHeight or
 * getAdjustNothingContentHeight, each being a screen bottom minus the view's on-screen Y.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import com.zalvovan.Log

object ViewUtil {
    internal val TAG = ViewUtil::class.java.name

    /**
     * Pixel을 Dp로 변환한다.
     */
    fun pixelToDp(pixel: Int): Int {
        // The result is truncated: 100 px at density 2.625 gives 38.
        return (pixel / Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * 전체화면 모드를 설정한다.
     */
    fun setImmersiveMode(dialog: Dialog?, activated: Boolean) {
        dialog?.let {
            setImmersiveMode(it.window, activated)
            // Both the dialog window and its owner activity's window are changed; a null owner is
            // skipped.
            setImmersiveMode(it.ownerActivity?.window, activated)
        }
    }

    /**
     * 전체화면 모드를 설정한다.
     */
    fun setImmersiveMode(activity: Activity?, activated: Boolean) {
        activity?.let {
            setImmersiveMode(it.window, activated)
        }
    }

    /**
     * 전체화면 모드를 설정한다.
     */
    private fun setImmersiveMode(window: Window?, activated: Boolean) {
        window?.let {
            if (activated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    it.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                } else {
                    it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Replaces the whole flag set, so flags set elsewhere are cleared too.
                    it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                } else {
                    it.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
    }

    /**
     * 전체화면 모드가 설정 되어 있는지 확인한다.
     */
    fun isImmersiveMode(window: Window?): Boolean {
        // A null window or decor view yields 0 and therefore false.
        val systemUiVisibility = window?.decorView?.systemUiVisibility ?: 0
        return ((systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0)
    }

    /**
     * 키보드가 출력되었을 때, content 높이를 제한하도록 설정한다.
     */
    fun applyForcedAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
        return applyForcedAdjustResize(dialog.window, dialog.findViewById(android.R.id.content))
    }

    /**
     * 키보드가 출력되었을 때, content 높이를 제한하도록 설정한다.
     */
    fun applyForcedAdjustResize(window: Window?, contentView: View?): ViewTreeObserver.OnGlobalLayoutListener? {
        // With no content view, nothing is registered and null is returned, which makes the later
        // release a no-op.
        if (contentView == null) {
            Log.w(TAG, "rootView is null")
            return null
        }

        return ViewTreeObserver.OnGlobalLayoutListener {
            // 레이아웃이 바뀔 때마다 키보드를 제외한 높이로 맞춘다.
            val height = getAdjustResizeContentHeight(window, contentView)
            // Comparing first avoids calling requestLayout on every pass, since each layout fires
            // the listener again.
            if (contentView.layoutParams.height != height) {
                contentView.layoutParams.height = height
                contentView.requestLayout()
            }
        }.also {
            // The returned listener is the only handle for removing it later.
            contentView.viewTreeObserver?.addOnGlobalLayoutListener(it)
        }
    }

    /**
     * 키보드가 출력되었을 떄, 전체 화면 모드 여부에 따라 높이를 복원하도록 설정한다.
     */
    fun applyForcedAdjustNothing(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
        return applyForcedAdjustNothing(dialog.window, dialog.findViewById(android.R.id.content))
    }

    /**
     * 키보드가 출력되었을 떄, 전체 화면 모드 여부에 따라 높이를 복원하도록 설정한다.
     */
    private fun applyForcedAdjustNothing(window: Window?, contentView: View?): ViewTreeObserver.OnGlobalLayoutListener? {
        if (contentView == null) {
            Log.w(TAG, "rootView is null")
            return null
        }

        // The mode is checked once, at call time; switching immersive mode afterwards does not
        // change which listener was chosen.
        if (isImmersiveMode(window)) {
            // 전체화면 모드에서는 등록하지 않는 빈 리스너를 돌려준다.
            return ViewTreeObserver.OnGlobalLayoutListener { }
        } else {
            return ViewTreeObserver.OnGlobalLayoutListener {
                val height = getAdjustNothingContentHeight(window, contentView)
                if (contentView.layoutParams.height != height) {
                    contentView.layoutParams.height = height
                    contentView.requestLayout()
                }
            }.also {
                contentView.viewTreeObserver?.addOnGlobalLayoutListener(it)
            }
        }
    }

    /**
     * 적용됐던 OnGlobalLayoutListener를 제거한다.
     */
    fun releaseForcedAdjustSize(dialog: Dialog, onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener?) {
        releaseForcedAdjustSize(dialog.findViewById(android.R.id.content), onGlobalLayoutListener)
    }

    /**
     * 적용됐던 OnGlobalLayoutListener를 제거한다.
     */
    private fun releaseForcedAdjustSize(contentView: View?, onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener?) {
        Log.d(TAG, "releaseForcedAdjustSize")
        // A null listener returns before the height reset, so the content view keeps whatever
        // height it had.
        if (onGlobalLayoutListener == null) {
            Log.d(TAG, "onGlobalLayoutListener == null")
            return
        }

        contentView?.let {
            it.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            // The height is set to MATCH_PARENT whatever it was before the listener ran.
            it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.requestLayout()
        }
    }

    /**
     * android:windowSoftInputMode="adjustResize"인 상태에서 적용할 contentView 높이
     */
    fun getAdjustResizeContentHeight(window: Window?, contentView: View?): Int {
        // Without a window the height is 0.
        val decorView = window?.decorView ?: return 0

        // 키보드를 제외한 화면 크기
        val displayFrame = Rect().apply {
            decorView.getWindowVisibleDisplayFrame(this)
        }

        // 화면에서 contentView의 Y 좌표
        val contentViewLocation = IntArray(2).apply {
            // A null contentView leaves Y at 0. Example: frame bottom 1200 and content Y 80 give a
            // height of 1120.
            contentView?.getLocationOnScreen(this)
        }

        // contentView에 적용할 height 변경
        return displayFrame.bottom - contentViewLocation[1]
    }

    /**
     * android:windowSoftInputMode="adjustNothing"인 상태에서 적용할 contentView 높이
     */
    internal fun getAdjustNothingContentHeight(window: Window?, contentView: View?): Int {
        // Without a window the height is 0.
        if (window == null) return 0

        // AOSP 9.0 이상 Display Cutout 영역 설정
        val cutoutRect = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // rootWindowInsets is null before the view is attached; in that case, and below API
            // 28, an empty Rect adds nothing.
            val displayCutout = window.decorView.rootWindowInsets?.displayCutout
            displayCutout?.let {
                Rect(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
            }
        } else {
            null
        } ?: Rect())

        // If the window manager or display is null, the metrics keep their default values.
        val displayMetrics = DisplayMetrics().apply {
            window.windowManager?.defaultDisplay?.getMetrics(this)
        }

        // 키보드를 제외한 화면 크기
        val displayHeight = displayMetrics.heightPixels + cutoutRect.top

        // 화면에서 contentView의 Y 좌표
        val contentViewLocation = IntArray(2).apply {
            // Example: heightPixels 2000, cutout top 100 and content Y 50 give 2100 - 50 = 2050.
            contentView?.getLocationOnScreen(this)
        }

        // contentView에 적용할 height 변경
        return displayHeight - contentViewLocation[1]
    }
}
